/*
 * Checks the job-level trend: which builds are charted, how scores map to chart points and history
 * links, and how far back the factory looks.
 */
package io.priratia.jenkins.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PriraTiaJobActionTest {

    private static FreeStyleBuild build(FreeStyleProject job, int score, boolean gate) {
        FreeStyleBuild b = new FreeStyleBuild(job);
        // Every build here has threshold 6; the gate flag decides whether it applies.
        b.addAction(PriraTiaBuildActionTest.action(List.of(), gate, 6, PriraTiaBuildActionTest.result("R", score)));
        return b;
    }

    @Test
    void trendSkipsUnscoredBuildsAndChartsOldestFirst() {
        FreeStyleProject job = new FreeStyleProject("app");
        build(job, 4, false);
        // Build #2 has no PriraTia action, so it is left out of both the chart and the history.
        new FreeStyleBuild(job);
        build(job, 10, false);
        build(job, 7, true);
        PriraTiaJobAction action = new PriraTiaJobAction(job);

        PriraTiaJobAction.Chart chart = action.getChart();
        // The points for #1, #3 and #4 are spaced evenly from x 30 to x 508, and the top score,
        // 10, has the smallest y.
        assertEquals("30,98 269,12 508,55", chart.getPolyline());
        assertEquals("#1", chart.getFirstLabel());
        assertEquals("#4", chart.getLastLabel());
        assertTrue(chart.isHasThreshold());
        // The newest charted build has the gate on with threshold 6.
        assertEquals(70, chart.getThresholdY());
        assertEquals("Composite score of the last 3 build(s); latest 7.0/10 in #4.", chart.getSummary());
        // History lists the scored builds newest first.
        assertEquals("4 3 1", action.getHistory().stream()
                .map(p -> String.valueOf(p.getNumber())).collect(Collectors.joining(" ")));
        assertEquals("job/app/4/priratia-analysis/", action.getHistory().get(0).getUrl());
    }

    @Test
    void chartOfOneAndOfNone() {
        FreeStyleProject job = new FreeStyleProject("app");
        assertTrue(new PriraTiaJobAction(job).getChart().isEmpty());
        assertEquals("No PriraTia scores yet.", new PriraTiaJobAction(job).getChart().getSummary());
        build(job, 5, false);
        PriraTiaJobAction.Chart one = new PriraTiaJobAction(job).getChart();
        // A single point sits at the middle x, 269, and has no last label.
        assertEquals("269,84", one.getPolyline());
        assertEquals("", one.getLastLabel());
        // The only build has the gate off.
        assertEquals(false, one.isHasThreshold());
    }

    @Test
    void factoryLooksAtTheNewestBuildsOnly() {
        FreeStyleProject job = new FreeStyleProject("app");
        PriraTiaJobAction.Factory factory = new PriraTiaJobAction.Factory();
        assertEquals(List.of(), factory.createFor(job));
        build(job, 5, false);
        for (int i = 0; i < 4; i++) {
            new FreeStyleBuild(job);
        }
        // #1 is still among the five newest builds, #1 to #5.
        assertEquals(1, factory.createFor(job).size());
        new FreeStyleBuild(job);
        // #6 pushes #1 out of the five newest builds, so no action is offered.
        assertEquals(List.of(), factory.createFor(job));
    }
}
