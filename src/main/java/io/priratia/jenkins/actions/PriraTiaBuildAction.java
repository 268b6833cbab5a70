/*
 * Holds one build's analyzer results and turns them into the strings and rows the build page
 * renders. The constructor stores copies of the results with their raw responses dropped, plus the
 * run statistics and gate settings. The composite score is recomputed from those copies on each
 * call and feeds the verdict, band and quality-gate status. Jenkins supplies the owning run
 * through onAttached or onLoad. AnalyzerRow and FindingRow wrap the stored results with null-free
 * getters for the view.
 */
package io.priratia.jenkins.actions;

import hudson.model.Run;

import io.priratia.jenkins.reports.AnalysisResult;
import io.priratia.jenkins.reports.PriraTiaReportGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jenkins.model.RunAction2;

/**
 * Adds a "PriraTia Analysis" item to a build's side panel. Everything is derived
 * from the {@link AnalysisResult}s stored in the action itself.
 *
 * <p>Status is conveyed by word as well as by band, never by colour alone.</p>
 */
public class PriraTiaBuildAction implements RunAction2 {

    /**
     * Also appended to a run's URL by the job trend to link each chart point to this page.
     */
    public static final String URL_NAME = "priratia-analysis";

    /** Side panel icon. */
    static final String ICON = "symbol-flame-outline plugin-ionicons-api";

    /**
     * The position in this list is the severity rank: index 0 is the most severe.
     */
    private static final List<String> SEVERITIES =
            List.of("CRITICAL", "HIGH", "MEDIUM", "LOW", "INFO");

    /**
     * Holds only the stripped copies made in the constructor, never the caller's objects.
     */
    private final List<AnalysisResult> results = new ArrayList<>();
    private final List<String> failedAnalyzers;
    private final String analysisScope;
    private final int filesAnalyzed;
    private final int filesSkipped;
    private final boolean gateEnabled;
    private final int threshold;

    /**
     * Not persisted with the build record, so it stays null after deserialisation until onLoad
     * sets it again.
     */
    private transient Run<?, ?> run;

    public PriraTiaBuildAction(List<AnalysisResult> results, List<String> failedAnalyzers,
                              String analysisScope, int filesAnalyzed, int filesSkipped,
                              boolean gateEnabled, int threshold) {
        for (AnalysisResult r : results) {
            this.results.add(withoutRawResponse(r));
        }
        // Copying the list keeps later changes by the caller out of the stored action.
        this.failedAnalyzers = new ArrayList<>(failedAnalyzers);
        this.analysisScope = analysisScope;
        this.filesAnalyzed = filesAnalyzed;
        this.filesSkipped = filesSkipped;
        this.gateEnabled = gateEnabled;
        this.threshold = threshold;
    }

    /**
     * Copies a result without its raw response, keeping the serialized build
     * record small.
     */
    private static AnalysisResult withoutRawResponse(AnalysisResult r) {
        // Every field except the raw response is carried over, so the score, findings and summary
        // stay available in the UI.
        AnalysisResult copy = new AnalysisResult(r.getAnalyzerId(), r.getAnalyzerName());
        copy.setScore(r.getScore());
        copy.setSeverity(r.getSeverity());
        copy.setSummary(r.getSummary());
        copy.setDurationMs(r.getDurationMs());
        copy.setParseFailed(r.isParseFailed());
        r.getFindings().forEach(copy::addFinding);
        return copy;
    }

    @Override
    public String getIconFileName() {
        return ICON;
    }

    @Override
    public String getDisplayName() {
        return "PriraTia Analysis";
    }

    @Override
    public String getUrlName() {
        return URL_NAME;
    }

    @Override
    public void onAttached(Run<?, ?> r) {
        this.run = r;
    }

    @Override
    public void onLoad(Run<?, ?> r) {
        this.run = r;
    }

    public Run<?, ?> getRun() {
        return run;
    }

    // ---------------------------------------------------------------- state

    /** Whether any analyzer result is stored. */
    public boolean isScored() {
        return !results.isEmpty();
    }


    public double getCompositeScore() {
        // Plain unweighted mean of the integer scores: scores 7, 8 and 6 give 7.0. With no results
        // it gives 0.0, so callers check isScored first.
        return results.stream().mapToInt(AnalysisResult::getScore).average().orElse(0.0);
    }

    /** Composite score with one decimal. */
    public String getCompositeScoreText() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale is, so 6.666
        // renders as "6.7".
        return isScored()
                ? String.format(Locale.ROOT, "%.1f", getCompositeScore())
                : "\u2013"; // – (en dash) for "no score yet"
    }

    /** Human verdict word for the composite, from {@link PriraTiaReportGenerator#verdict}. */
    public String getVerdict() {
        return isScored() ? PriraTiaReportGenerator.verdict(getCompositeScore()) : "NO RESULT";
    }

    /** Verdict band for CSS styling: ship | caution | hold | block | none. */
    public String getVerdictKey() {
        return isScored() ? band(getCompositeScore()) : "none";
    }

    /** Verdict band for a score. */
    public static String band(double score) {
        // Lower bounds are inclusive: 8.0 is ship, 7.99 is caution, 5.5 is hold and 3.9 is block.
        // Anything below 4, including negative values, falls through to block.
        if (score >= 8.0) {
            return "ship";
        }
        if (score >= 6.0) {
            return "caution";
        }
        if (score >= 4.0) {
            return "hold";
        }
        return "block";
    }

    public long getTotalFindings() {
        // Counts every finding of every analyzer, whatever its severity.
        return results.stream().mapToLong(r -> r.getFindings().size()).sum();
    }

    public long getCriticalCount() {
        return results.stream().mapToLong(r -> r.countBySeverity("CRITICAL")).sum();
    }

    public long getHighCount() {
        return results.stream().mapToLong(r -> r.countBySeverity("HIGH")).sum();
    }

    public List<AnalysisResult> getResults() {
        return Collections.unmodifiableList(results);
    }

    public List<String> getFailedAnalyzers() {
        return Collections.unmodifiableList(failedAnalyzers);
    }

    public String getFailedAnalyzersText() {
        return String.join(", ", failedAnalyzers);
    }

    public String getAnalysisScope() {
        return analysisScope;
    }

    public int getFilesAnalyzed() {
        return filesAnalyzed;
    }

    public int getFilesSkipped() {
        return filesSkipped;
    }

    public boolean isGateEnabled() {
        return gateEnabled;
    }

    public int getThreshold() {
        return threshold;
    }

    /** One-line description of what was analyzed. */
    public String getScopeText() {
        // For 12 analysed and 3 skipped files with a scope other than "changes", the result reads
        // "All matching files: 12 source file(s) analyzed, 3 did not fit". A null scope also reads
        // as all matching files.
        String files = filesAnalyzed + " source file(s) analyzed";
        if (filesSkipped > 0) {
            files += ", " + filesSkipped + " did not fit";
        }
        return ("changes".equals(analysisScope) ? "Changed files only: " : "All matching files: ")
                + files;
    }

    /** Quality gate outcome for styling: PASSED | FAILED | OFF. */
    public String getGateStatus() {
        // Order matters here. A disabled gate is OFF even if analyzers failed. Failed analyzers
        // make the gate FAILED before any score is considered. With no results and no failures it
        // is OFF.
        if (!gateEnabled) {
            return "OFF";
        }
        if (!failedAnalyzers.isEmpty()) {
            return "FAILED";
        }
        if (!isScored()) {
            return "OFF";
        }
        // The double mean is compared with the integer threshold, so 6.9 against 7 fails and 7.0
        // passes.
        return getCompositeScore() < threshold ? "FAILED" : "PASSED";
    }

    /** Human wording for the gate. */
    public String getGateText() {
        switch (getGateStatus()) {
            case "PASSED":
                return "Quality gate passed (threshold " + threshold + ")";
            case "FAILED":
                // Checks failedAnalyzers again to tell the two FAILED causes apart, matching the
                // order used in getGateStatus.
                return failedAnalyzers.isEmpty()
                        ? "Quality gate failed: score below " + threshold
                        : "Quality gate failed: not every analyzer produced a result";
            default:
                return "Quality gate off";
        }
    }

    // ------------------------------------------------------------ view rows

    public List<AnalyzerRow> getAnalyzerRows() {
        // Builds a fresh list on each call. Every row wraps a stored result rather than a copy.
        List<AnalyzerRow> rows = new ArrayList<>();
        for (AnalysisResult r : results) {
            rows.add(new AnalyzerRow(r));
        }
        return rows;
    }

    public List<FindingRow> getFindingRows() {
        List<FindingRow> rows = new ArrayList<>();
        for (AnalysisResult r : results) {
            for (AnalysisResult.Finding f : r.getFindings()) {
                rows.add(new FindingRow(r.getAnalyzerName(), f));
            }
        }
        // List.sort is stable, so findings of equal severity keep analyzer order, then each
        // analyzer's finding order. CRITICAL rows come first and unknown severities come last.
        rows.sort(Comparator.comparingInt(row -> rank(row.getSeverity())));
        return rows;
    }

    /** Unknown severities sort after INFO rather than throwing. */
    public static int rank(String severity) {
        // The match ignores case, so "high" ranks 1. A null or unrecognised value misses the list
        // and ranks 5, one past INFO.
        int i = SEVERITIES.indexOf(severity == null ? "" : severity.toUpperCase(Locale.ROOT));
        return i < 0 ? SEVERITIES.size() : i;
    }

    /** CSS class suffix for a severity, e.g. {@code critical}. */
    static String severityKey(String severity) {
        int i = rank(severity);
        // Any severity that ranks past the list is styled as info.
        return i < SEVERITIES.size() ? SEVERITIES.get(i).toLowerCase(Locale.ROOT) : "info";
    }

    // -------------------------------------------------------------- rows

    public static final class AnalyzerRow {
        private final AnalysisResult r;

        AnalyzerRow(AnalysisResult r) {
            this.r = r;
        }

        public String getName() {
            return r.getAnalyzerName();
        }

        public int getScore() {
            return r.getScore();
        }

        /** Score bar length in px on a 100px track. */
        public int getBarWidth() {
            // Ten pixels per score point, so a score of 7 draws a 70px bar.
            return r.getScore() * 10;
        }

        public String getBand() {
            return PriraTiaBuildAction.band(r.getScore());
        }

        public String getSeverity() {
            // A missing severity is shown as INFO, consistent with severityKey mapping null to the
            // info style.
            return r.getSeverity() == null ? "INFO" : r.getSeverity();
        }

        public String getSeverityKey() {
            return severityKey(r.getSeverity());
        }

        public int getFindingCount() {
            return r.getFindings().size();
        }

        public String getSummary() {
            return r.getSummary() == null ? "" : r.getSummary();
        }

        public boolean isParseFailed() {
            return r.isParseFailed();
        }
    }

    public static final class FindingRow {
        private final String analyzerName;
        private final AnalysisResult.Finding f;

        FindingRow(String analyzerName, AnalysisResult.Finding f) {
            this.analyzerName = analyzerName;
            this.f = f;
        }

        public String getAnalyzerName() {
            return analyzerName;
        }

        public String getSeverity() {
            // Upper-casing makes the displayed word match the list used for ranking and styling.
            return f.getSeverity() == null ? "INFO" : f.getSeverity().toUpperCase(Locale.ROOT);
        }

        public String getSeverityKey() {
            return severityKey(f.getSeverity());
        }

        public String getTitle() {
            return f.getTitle() == null ? "" : f.getTitle();
        }

        public String getDescription() {
            return f.getDescription() == null ? "" : f.getDescription();
        }

        public String getSuggestion() {
            return f.getSuggestion() == null ? "" : f.getSuggestion();
        }

        public String getLocation() {
            String file = f.getFile();
            if (file == null || file.isBlank()) {
                return "";
            }
            // Gives "Foo.java:42" when a positive line is known, or just "Foo.java" when the line
            // is zero or negative. A blank file yields an empty location even if a line is set.
            return f.getLine() > 0 ? file + ":" + f.getLine() : file;
        }
    }
}
