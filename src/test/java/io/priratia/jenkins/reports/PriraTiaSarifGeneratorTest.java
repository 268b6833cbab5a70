/*
 * Checks the SARIF output: which findings get a location and so appear, how a finding's text and
 * severity become a result, and how file paths are turned into URIs or refused.
 */
package io.priratia.jenkins.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.Test;

class PriraTiaSarifGeneratorTest {

    @Test
    void generateEmitsLocatedFindingsOnly() {
        AnalysisResult review = new AnalysisResult("code-review", "Code Review");
        review.addFinding(new AnalysisResult.Finding("high", "Leak", "D", "S", "./src/A.java", 12));
        // Leads out of the workspace with "..", so it is dropped.
        review.addFinding(new AnalysisResult.Finding("LOW", "Outside", null, null, "../etc/passwd", 1));
        // Has no file at all, so it is also dropped.
        review.addFinding(new AnalysisResult.Finding("LOW", "No file", null, null, null, 0));
        AnalysisResult pipeline = new AnalysisResult("pipeline-advisor", "Pipeline Advisor");
        // An empty file from the pipeline advisor is placed on Jenkinsfile, with no region because
        // the line is 0.
        pipeline.addFinding(new AnalysisResult.Finding("MEDIUM", "Unpinned", null, null, "", 0));
        List<AnalysisResult> results = List.of(review, pipeline);

        JsonObject run = JsonParser.parseString(PriraTiaSarifGenerator.generate(results))
                .getAsJsonObject().getAsJsonArray("runs").get(0).getAsJsonObject();
        JsonArray out = run.getAsJsonArray("results");

        assertEquals(2, run.getAsJsonObject("tool").getAsJsonObject("driver").getAsJsonArray("rules").size());
        assertEquals(2, out.size());
        assertEquals(2, PriraTiaSarifGenerator.locatedFindings(results));
        JsonObject first = out.get(0).getAsJsonObject();
        JsonObject physical = first.getAsJsonArray("locations").get(0).getAsJsonObject()
                .getAsJsonObject("physicalLocation");
        assertEquals("error", first.get("level").getAsString());
        // The message is the title, a colon and the description, then the suggestion on its own
        // line.
        assertEquals("Leak: D\nSuggested fix: S", first.getAsJsonObject("message").get("text").getAsString());
        // The leading "./" is removed.
        assertEquals("src/A.java", physical.getAsJsonObject("artifactLocation").get("uri").getAsString());
        assertEquals(12, physical.getAsJsonObject("region").get("startLine").getAsInt());
        JsonObject second = out.get(1).getAsJsonObject().getAsJsonArray("locations").get(0).getAsJsonObject()
                .getAsJsonObject("physicalLocation");
        assertEquals("Jenkinsfile", second.getAsJsonObject("artifactLocation").get("uri").getAsString());
        assertNull(second.get("region"));
    }

    @Test
    void pathRulesAndLevels() {
        // Backslashes become slashes and the surrounding spaces are removed.
        assertEquals("src/A.java", PriraTiaSarifGenerator.locationUri("code-review", " .\\src\\A.java "));
        // ".." inside a name is kept; only a whole ".." segment is refused.
        assertEquals("a..b/c", PriraTiaSarifGenerator.locationUri("code-review", "././a..b/c"));
        // "#" is percent-encoded rather than read as a fragment.
        assertEquals("Jenkinsfile%23start", PriraTiaSarifGenerator.locationUri("code-review", "Jenkinsfile#start"));
        // Absolute paths, drive letters, ".." segments and paths left empty after trimming all
        // give null.
        for (String unsafe : new String[] {"/etc/x", "C:/x", "a/../b", "./", ""}) {
            assertNull(PriraTiaSarifGenerator.locationUri("code-review", unsafe), unsafe);
        }
        // Unlike the pipeline advisor, change risk gets no default file.
        assertNull(PriraTiaSarifGenerator.locationUri("change-risk", null));

        assertEquals("error", PriraTiaSarifGenerator.level("Critical"));
        assertEquals("note", PriraTiaSarifGenerator.level("info"));
        // Unknown and null severities both map to warning.
        assertEquals("warning", PriraTiaSarifGenerator.level("odd"));
        assertEquals("warning", PriraTiaSarifGenerator.level(null));
    }
}
