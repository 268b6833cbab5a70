package io.priratia.jenkins.reports;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/**
 * Converts PriraTia analyzer results into a SARIF 2.1.0 log.
 */
public final class PriraTiaSarifGenerator {

    public static final String SCHEMA = "https://json.schemastore.org/sarif-2.1.0.json";
    private static final String INFO_URI = "https://plugins.jenkins.io/priratia-pipeline-intelligence/";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private PriraTiaSarifGenerator() {}

    public static String generate(List<AnalysisResult> results) {
        JsonArray rules = new JsonArray();
        JsonArray sarifResults = new JsonArray();

        for (AnalysisResult r : results) {
            String ruleId = "priratia/" + r.getAnalyzerId();

            JsonObject rule = new JsonObject();
            rule.addProperty("id", ruleId);
            rule.addProperty("name", r.getAnalyzerName());
            rule.add("shortDescription", text(r.getAnalyzerName()));
            rule.addProperty("helpUri", INFO_URI);
            rules.add(rule);

            for (AnalysisResult.Finding f : r.getFindings()) {
                String uri = locationUri(r.getAnalyzerId(), f.getFile());
                if (uri == null) {
                    // No safe repo-relative path -> skip the finding instead of fabricating a location.
                    continue;
                }
                JsonObject artifact = new JsonObject();
                artifact.addProperty("uri", uri);
                artifact.addProperty("uriBaseId", "%SRCROOT%");

                JsonObject physical = new JsonObject();
                physical.add("artifactLocation", artifact);
                // A line of zero or less means no known line, so the region is omitted; SARIF
                // startLine is 1-based.
                if (f.getLine() > 0) {
                    JsonObject region = new JsonObject();
                    region.addProperty("startLine", f.getLine());
                    physical.add("region", region);
                }
                JsonObject location = new JsonObject();
                location.add("physicalLocation", physical);

                JsonArray locations = new JsonArray();
                locations.add(location);

                JsonObject properties = new JsonObject();
                // The raw severity is kept because level() folds five severities into three
                // levels.
                properties.addProperty("severity", f.getSeverity());
                properties.addProperty("analyzer", r.getAnalyzerId());

                JsonObject result = new JsonObject();
                result.addProperty("ruleId", ruleId);
                result.addProperty("level", level(f.getSeverity()));
                result.add("message", text(message(f)));
                result.add("locations", locations);
                result.add("properties", properties);
                sarifResults.add(result);
            }
        }

        JsonObject driver = new JsonObject();
        driver.addProperty("name", "PriraTia");
        driver.addProperty("fullName", "PriraTia Pipeline Intelligence");
        driver.addProperty("informationUri", INFO_URI);
        driver.add("rules", rules);

        JsonObject tool = new JsonObject();
        tool.add("driver", driver);

        JsonObject run = new JsonObject();
        run.add("tool", tool);
        run.add("results", sarifResults);

        JsonArray runs = new JsonArray();
        runs.add(run);

        JsonObject sarif = new JsonObject();
        sarif.addProperty("$schema", SCHEMA);
        sarif.addProperty("version", "2.1.0");
        sarif.add("runs", runs);
        return GSON.toJson(sarif);
    }

    /** Count of findings that carry a valid repo-relative location. */
    public static long locatedFindings(List<AnalysisResult> results) {
        // This uses the same locationUri filter as generate, so the count equals the number of
        // results emitted.
        return results.stream()
            .mapToLong(r -> r.getFindings().stream()
                .filter(f -> locationUri(r.getAnalyzerId(), f.getFile()) != null)
                .count())
            .sum();
    }

    static String level(String severity) {
        if (severity == null) {
            return "warning";
        }
        // Matching ignores case, as the build page does, so "high" is an error like HIGH.
        return switch (severity.toUpperCase(Locale.ROOT)) {
            case "CRITICAL", "HIGH" -> "error";
            case "LOW", "INFO" -> "note";
            default -> "warning"; // MEDIUM and anything unknown
        };
    }

    /**
     * Normalises a finding file path to a repo-relative, %SRCROOT%-friendly URI. Returns null
     * (so the finding is left out) when the path is absent or cannot be expressed safely as a
     * repo-relative path (a ".." segment, POSIX/Windows absolute, or a drive/scheme colon).
     * pipeline-advisor findings without a path default to the Jenkinsfile; every other
     * analyzer must supply its own repo-relative path — we never guess a Jenkinsfile for it.
     */
    static String locationUri(String analyzerId, String file) {
        // Backslashes become '/' first so Windows-style paths face the same checks below; e.g. "
        // .\src\A.java " becomes "./src/A.java" and then "src/A.java".
        String path = file == null ? "" : file.strip().replace('\\', '/');
        if (path.isEmpty() && "pipeline-advisor".equals(analyzerId)) {
            path = "Jenkinsfile";
        }
        // Loops so repeated prefixes go too, e.g. "././a" becomes "a". It runs after the
        // Jenkinsfile default and before the empty check, so a bare "./" is rejected.
        while (path.startsWith("./")) {
            path = path.substring(2);
        }
        // A colon rejects drive letters ("C:/x") and schemes ("file:x"). Splitting on '/' catches
        // ".." only as a whole segment, so "a..b" is kept.
        if (path.isEmpty()
            || path.startsWith("/")
            || path.contains(":")
            || List.of(path.split("/")).contains("..")) {
            return null;
        }
        try {
            // Encode the path so reserved characters (e.g. '#' in Jenkinsfile#start) become a
            // literal path character in a URI reference instead of a fragment delimiter.
            return new URI(null, null, path, null).getRawPath();
        } catch (URISyntaxException e) {
            // A null here drops the finding, the same as a rejected path.
            return null;
        }
    }

    private static String message(AnalysisResult.Finding f) {
        // A null title becomes "Finding", and a blank description or suggestion is skipped; e.g.
        // "T: D\nSuggested fix: S".
        StringBuilder sb = new StringBuilder(f.getTitle() == null ? "Finding" : f.getTitle());
        if (f.getDescription() != null && !f.getDescription().isBlank()) {
            sb.append(": ").append(f.getDescription());
        }
        if (f.getSuggestion() != null && !f.getSuggestion().isBlank()) {
            sb.append("\nSuggested fix: ").append(f.getSuggestion());
        }
        return sb.toString();
    }

    private static JsonObject text(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", value);
        return o;
    }
}
