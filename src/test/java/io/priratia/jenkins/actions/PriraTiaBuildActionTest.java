/*
 * Checks PriraTiaBuildAction's composite score, verdict, quality gate and finding rows on
 * hand-built results; the static helpers are also used by the job action test.
 */
package io.priratia.jenkins.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.priratia.jenkins.reports.AnalysisResult;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PriraTiaBuildActionTest {

    /**
     * The analyzer id is the name in lowercase.
     */
    static AnalysisResult result(String name, int score, AnalysisResult.Finding... findings) {
        AnalysisResult r = new AnalysisResult(name.toLowerCase(), name);
        r.setScore(score);
        for (AnalysisResult.Finding f : findings) {
            r.addFinding(f);
        }
        return r;
    }

    static AnalysisResult.Finding finding(String severity, String title) {
        return new AnalysisResult.Finding(severity, title, null, null, "A.java", 3);
    }

    static PriraTiaBuildAction action(List<String> failed, boolean gate, int threshold, AnalysisResult... results) {
        // Scope "all", one file included and none skipped; only the results, the failures and the
        // gate settings vary.
        return new PriraTiaBuildAction(List.of(results), failed, "all", 1, 0, gate, threshold);
    }

    @Test
    void compositeVerdictAndCopy() {
        AnalysisResult review = result("Review", 7, finding("high", "h"));
        PriraTiaBuildAction a = action(List.of(), false, 7, review, result("Deps", 8));
        // Added after the action was built, so the expected count of one finding shows that the
        // action keeps the findings it had when it was made.
        review.addFinding(finding("CRITICAL", "added later"));

        // 7.5 is the mean of 7 and 8 and falls in the CAUTION band.
        assertEquals("7.5", a.getCompositeScoreText());
        assertEquals("CAUTION", a.getVerdict());
        assertEquals(1, a.getTotalFindings());
        assertEquals(1, a.getHighCount());
        // With no results and no failed analyzers, the gate stays OFF even though it was turned
        // on.
        PriraTiaBuildAction empty = action(List.of(), true, 7);
        assertFalse(empty.isScored());
        assertEquals("NO RESULT", empty.getVerdict());
        assertEquals("OFF", empty.getGateStatus());
    }

    @Test
    void gateChecksInOrder() {
        // A gate that is off reports OFF whatever the scores or failures.
        assertEquals("OFF", action(List.of("Code Review"), false, 7, result("R", 2)).getGateStatus());
        // The failed-analyzer check comes first, so even a perfect 10 fails.
        PriraTiaBuildAction failedAnalyzer = action(List.of("Code Review"), true, 7, result("R", 10));
        assertEquals("FAILED", failedAnalyzer.getGateStatus());
        assertEquals("Quality gate failed: not every analyzer produced a result", failedAnalyzer.getGateText());
        // Scores 7 and 8 give 7.5, below the threshold of 8.
        PriraTiaBuildAction below = action(List.of(), true, 8, result("R", 7), result("S", 8));
        assertEquals("Quality gate failed: score below 8", below.getGateText());
        // A score equal to the threshold passes.
        assertEquals("PASSED", action(List.of(), true, 7, result("R", 7)).getGateStatus());
    }

    @Test
    void findingRowsSortBySeverityStably() {
        PriraTiaBuildAction a = action(List.of(), false, 7,
                result("One", 5, finding("low", "1"), finding(null, "2"), finding("Critical", "3")),
                result("Two", 5, finding("LOW", "4"), finding("weird", "5"), finding("CRITICAL", "6")));
        String order = a.getFindingRows().stream()
                .map(r -> r.getTitle() + r.getSeverityKey()).collect(Collectors.joining(" "));
        // Critical comes before low and low before info, with null and unknown severities shown as
        // info; equal severities keep their input order across results, and the keys are
        // lowercase.
        assertEquals("3critical 6critical 1low 4low 2info 5info", order);
        assertEquals("A.java:3", a.getFindingRows().get(0).getLocation());
    }
}
