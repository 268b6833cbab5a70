package io.priratia.jenkins.actions;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Job;
import hudson.model.Run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jenkins.model.TransientActionFactory;

/**
 * Job-level view of the last {@value #MAX_BUILDS} scored builds: a trend chart
 * and the history table.
 *
 * <p>Attached to every job that has a PriraTia build among its most recent
 * builds, via {@link TransientActionFactory}. Chart coordinates are computed
 * server-side.</p>
 */
public class PriraTiaJobAction implements Action {

    public static final String URL_NAME = "priratia-trend";

    /** Maximum scored builds in the trend. */
    static final int MAX_BUILDS = 30;

    /** Upper bound on builds scanned to find enough PriraTia-scored ones. */
    static final int MAX_SCANNED = 100;

    /** How many of the newest builds the relevance check looks at. */
    static final int LOOKBACK = 5;

    private final Job<?, ?> job;

    public PriraTiaJobAction(Job<?, ?> job) {
        this.job = job;
    }

    @Override
    public String getIconFileName() {
        return PriraTiaBuildAction.ICON;
    }

    @Override
    public String getDisplayName() {
        return "PriraTia Trend";
    }

    @Override
    public String getUrlName() {
        return URL_NAME;
    }

    public Job<?, ?> getJob() {
        return job;
    }

    /** Creates the action for a job. */
    public static PriraTiaJobAction of(Job<?, ?> job) {
        return new PriraTiaJobAction(job);
    }

    /**
     * The last {@value #MAX_BUILDS} builds that carry a scored PriraTia result,
     * oldest first (chart order). Builds without an analysis are skipped.
     */
    public List<Point> getTrend() {
        List<Point> points = new ArrayList<>();
        int scanned = 0;
        // Stops at MAX_BUILDS points or after MAX_SCANNED builds. A job where scored builds are
        // sparse can therefore show fewer points even when older scored builds exist.
        for (Run<?, ?> r : job.getBuilds()) { // newest first
            // Pre-increment counts the build being looked at, so build 101 breaks the loop before
            // it is inspected.
            if (points.size() >= MAX_BUILDS || ++scanned > MAX_SCANNED) {
                break;
            }
            PriraTiaBuildAction a = r.getAction(PriraTiaBuildAction.class);
            if (a != null && a.isScored()) {
                points.add(new Point(r, a));
            }
        }
        // Builds were collected newest first. Reversing puts the oldest on the left of the chart.
        Collections.reverse(points);
        return points;
    }

    /** The same builds, newest first, for the history table. */
    public List<Point> getHistory() {
        // getTrend() builds a new list on each call, so reversing it here does not affect other
        // callers. Each call rescans the builds.
        List<Point> points = getTrend();
        Collections.reverse(points);
        return points;
    }

    public Chart getChart() {
        List<Point> trend = getTrend();
        // Only the newest scored build decides the threshold line. It stays null when that build's
        // gate is off.
        Integer threshold = null;
        if (!trend.isEmpty()) {
            PriraTiaBuildAction latest = trend.get(trend.size() - 1).action;
            if (latest.isGateEnabled()) {
                threshold = latest.getThreshold();
            }
        }
        return new Chart(trend, threshold);
    }

    // -------------------------------------------------------------- model

    public static final class Point {
        private final Run<?, ?> run;
        private final PriraTiaBuildAction action;
        /**
         * Set by the Chart constructor and 0 before that.
         */
        private int x;
        private int y;

        Point(Run<?, ?> run, PriraTiaBuildAction action) {
            this.run = run;
            this.action = action;
        }

        public int getNumber() {
            return run.getNumber();
        }

        public String getDisplayName() {
            return run.getDisplayName();
        }

        /** Root-relative URL of the build's PriraTia action page. */
        public String getUrl() {
            // Run.getUrl() is root-relative and ends in "/", e.g. "job/x/12/priratia-analysis/".
            return run.getUrl() + PriraTiaBuildAction.URL_NAME + "/";
        }

        public double getScore() {
            return action.getCompositeScore();
        }

        public String getScoreText() {
            return action.getCompositeScoreText();
        }

        public String getVerdict() {
            return action.getVerdict();
        }

        public String getBand() {
            return action.getVerdictKey();
        }

        public long getFindings() {
            return action.getTotalFindings();
        }

        public long getCritical() {
            return action.getCriticalCount();
        }

        public String getGateStatus() {
            return action.getGateStatus();
        }

        public String getScope() {
            return "changes".equals(action.getAnalysisScope()) ? "Changed files" : "All files";
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    public static final class Chart {

        public static final int WIDTH = 520;
        public static final int HEIGHT = 180;
        public static final int LEFT = 30;
        public static final int RIGHT = WIDTH - 12;
        public static final int TOP = 12;
        public static final int BOTTOM = HEIGHT - 24;

        private final List<Point> points;
        private final Integer threshold;

        Chart(List<Point> points, Integer threshold) {
            this.points = points;
            this.threshold = threshold;
            int n = points.size();
            for (int i = 0; i < n; i++) {
                Point p = points.get(i);
                // A single point is centred at (30 + 508) / 2 = 269. Otherwise points spread
                // evenly from LEFT to RIGHT, e.g. with n = 3 the middle one is at 30 + round(478 ×
                // 0.5) = 269.
                p.x = n == 1
                        ? (LEFT + RIGHT) / 2
                        : LEFT + (int) Math.round((RIGHT - LEFT) * (double) i / (n - 1));
                p.y = y(p.getScore());
            }
        }

        /** Score (0–10) mapped to a y pixel: 10 at the top, 0 at the bottom. */
        static int y(double score) {
            // Out-of-range scores are clamped. A score of 10 gives 156 − 144 = 12 (TOP), 5 gives
            // 84 and 0 gives BOTTOM.
            double clamped = Math.max(0, Math.min(10, score));
            return BOTTOM - (int) Math.round((BOTTOM - TOP) * clamped / 10);
        }

        /** Chart geometry. */
        public int getWidth() {
            return WIDTH;
        }

        public int getHeight() {
            return HEIGHT;
        }

        public int getLeft() {
            return LEFT;
        }

        public int getRight() {
            return RIGHT;
        }

        public int getBottom() {
            return BOTTOM;
        }

        public List<Point> getPoints() {
            return points;
        }

        public boolean isEmpty() {
            return points.isEmpty();
        }

        /** SVG polyline {@code points} attribute: {@code "x,y x,y …"}. */
        public String getPolyline() {
            StringBuilder sb = new StringBuilder();
            for (Point p : points) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(p.x).append(',').append(p.y);
            }
            return sb.toString();
        }

        public List<Grid> getGrid() {
            List<Grid> grid = new ArrayList<>();
            // Six gridlines, at 0, 2, 4, 6, 8 and 10.
            for (int s = 0; s <= 10; s += 2) {
                grid.add(new Grid(y(s), String.valueOf(s)));
            }
            return grid;
        }

        public boolean isHasThreshold() {
            // No line is drawn on an empty chart, even if a threshold was passed in.
            return threshold != null && !points.isEmpty();
        }

        public int getThresholdY() {
            // BOTTOM is only a fallback. Views should check isHasThreshold() first.
            return threshold == null ? BOTTOM : y(threshold);
        }

        public String getThresholdLabel() {
            return threshold == null ? "" : "gate " + threshold;
        }

        public String getFirstLabel() {
            return points.isEmpty() ? "" : "#" + points.get(0).getNumber();
        }

        public String getLastLabel() {
            // Empty for a single point so that the same build number is not printed twice.
            return points.size() < 2 ? "" : "#" + points.get(points.size() - 1).getNumber();
        }

        /** Text summary of the trend. */
        public String getSummary() {
            if (points.isEmpty()) {
                return "No PriraTia scores yet.";
            }
            Point last = points.get(points.size() - 1);
            return String.format(Locale.ROOT,
                    "Composite score of the last %d build(s); latest %s/10 in #%d.",
                    points.size(), last.getScoreText(), last.getNumber());
        }
    }

    public static final class Grid {
        private final int y;
        private final String label;

        Grid(int y, String label) {
            this.y = y;
            this.label = label;
        }

        public int getY() {
            return y;
        }

        /** Baseline for the SVG {@code <text>} label, just under the gridline. */
        public int getLabelY() {
            // Three pixels below the gridline.
            return y + 3;
        }

        public String getLabel() {
            return label;
        }
    }

    // ---------------------------------------------------------------- factory

    /**
     * Attaches {@link PriraTiaJobAction} instances to jobs that have a PriraTia
     * build among the most recent {@value PriraTiaJobAction#LOOKBACK} builds,
     * cheap enough to check for every job.
     */
    @Extension
    public static final class Factory extends TransientActionFactory<Job> {

        @Override
        public Class<Job> type() {
            return Job.class;
        }

        @Override
        @NonNull
        public Collection<? extends Action> createFor(@NonNull Job target) {
            int seen = 0;
            // Looks at no more than LOOKBACK of the newest builds, because this runs for every
            // job. Any PriraTia action counts, scored or not. A job whose PriraTia builds are all
            // older than that gets no trend action.
            for (Run<?, ?> r = target.getLastBuild(); r != null && seen < LOOKBACK;
                    r = r.getPreviousBuild(), seen++) {
                if (r.getAction(PriraTiaBuildAction.class) != null) {
                    return List.of(new PriraTiaJobAction(target));
                }
            }
            return List.of();
        }
    }
}
