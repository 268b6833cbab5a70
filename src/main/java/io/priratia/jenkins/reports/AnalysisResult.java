/*
 * Holds one analyzer's outcome as it is filled in. LlmClient creates it with an id and a name,
 * then sets the score, severity, summary, time and parse flag, and adds findings request by
 * request. The findings list belongs to this object, only grows through addFinding and is handed
 * out as a read-only view.
 */
package io.priratia.jenkins.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One analyzer's verdict on a build: its score, worst severity and findings. The build page, the
 * trend, the SARIF log and the quality gate are all worked out from these.
 */
public class AnalysisResult {

    private final String analyzerId;
    private final String analyzerName;
    /** 0 (worst) to 10 (best), as the analyzer was asked to give it. */
    private int score;
    /**
     * Null until a reply sets it; LlmClient only replaces it with a severity that
     * PriraTiaBuildAction.rank places lower.
     */
    private String severity;
    private String summary;
    /**
     * Milliseconds; LlmClient adds each request's time, so this is the sum over all requests.
     */
    private long durationMs;
    /** Set when the analyzer's reply could not be read as the JSON it was asked for. */
    private boolean parseFailed;
    /** The analyzer's reply as received, for the build log; PriraTiaBuildAction does not keep it. */
    private String rawResponse;
    /**
     * Kept in the order added; the build page's rows keep this order for findings of equal
     * severity.
     */
    private final List<Finding> findings = new ArrayList<>();

    public AnalysisResult(String analyzerId, String analyzerName) {
        this.analyzerId = analyzerId;
        this.analyzerName = analyzerName;
    }

    public String getAnalyzerId() {
        return analyzerId;
    }

    public String getAnalyzerName() {
        return analyzerName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public boolean isParseFailed() {
        return parseFailed;
    }

    public void setParseFailed(boolean parseFailed) {
        this.parseFailed = parseFailed;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /** Read-only: findings are added through addFinding. */
    public List<Finding> getFindings() {
        // The view shows findings added later; it does not copy them.
        return Collections.unmodifiableList(findings);
    }

    public void addFinding(Finding finding) {
        findings.add(finding);
    }

    /** Ignores case, as the build page's ranking does, so "high" counts as HIGH. */
    public long countBySeverity(String wanted) {
        // wanted must not be null, and a finding whose severity is null never counts; findings
        // "high", "HIGH" and null give 2 for "High".
        return findings.stream().filter(f -> wanted.equalsIgnoreCase(f.getSeverity())).count();
    }

    /**
     * One problem an analyzer found. Read-only once made, because copies of a result share their
     * Findings and a stored build record must not change under them.
     */
    public static final class Finding {
        /**
         * Kept as the analyzer gave it; null or an unknown word is allowed here.
         */
        private final String severity;
        private final String title;
        private final String description;
        private final String suggestion;
        /** Workspace-relative path, or null when the finding has no file. */
        private final String file;
        /** 1-based; 0 when the line is not known. */
        private final int line;

        /**
         * No checks are made, so any field but line may be null.
         */
        public Finding(String severity, String title, String description, String suggestion,
                       String file, int line) {
            this.severity = severity;
            this.title = title;
            this.description = description;
            this.suggestion = suggestion;
            this.file = file;
            this.line = line;
        }

        public String getSeverity() {
            return severity;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getSuggestion() {
            return suggestion;
        }

        public String getFile() {
            return file;
        }

        public int getLine() {
            return line;
        }
    }
}
