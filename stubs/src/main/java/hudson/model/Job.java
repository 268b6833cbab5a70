// Stand-in for Jenkins core, which is not served here: a job and the builds it has run.
package hudson.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {

    private final String name;
    /** Oldest first, so build N sits at index N - 1. */
    final List<RunT> builds = new ArrayList<>();

    /**
     * Builds live only in memory here; Jenkins's job loads them from disk.
     */
    protected Job(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Newest first, as Jenkins lists them. */
    public List<RunT> getBuilds() {
        List<RunT> newestFirst = new ArrayList<>(builds);
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    public RunT getLastBuild() {
        return builds.isEmpty() ? null : builds.get(builds.size() - 1);
    }
}
