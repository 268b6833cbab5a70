// Stand-in for Jenkins core, which is not served here: one build of a job, with its actions.
package hudson.model;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.RunAction2;

public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {

    private final JobT job;
    private final int number;
    private final List<Action> actions = new ArrayList<>();
    private Result result;

    /** Numbers the build after the job's last one, as Jenkins does when it schedules a build. */
    @SuppressWarnings("unchecked")
    protected Run(JobT job) {
        this.job = job;
        // Jenkins's constructor only takes the next build number, and the job adds the build to
        // its list itself.
        job.builds.add((RunT) this);
        this.number = job.builds.size();
    }

    public int getNumber() {
        return number;
    }

    public String getDisplayName() {
        return "#" + number;
    }

    /** Root-relative and ending in "/", like Jenkins's. */
    public String getUrl() {
        return "job/" + job.getName() + "/" + number + "/";
    }

    public RunT getPreviousBuild() {
        return number > 1 ? job.builds.get(number - 2) : null;
    }

    public void addAction(Action a) {
        actions.add(a);
        if (a instanceof RunAction2) {
            ((RunAction2) a).onAttached(this);
        }
    }

    public <T extends Action> T getAction(Class<T> type) {
        for (Action a : actions) {
            if (type.isInstance(a)) {
                return type.cast(a);
            }
        }
        return null;
    }

    public Result getResult() {
        return result;
    }

    /** As in Jenkins, a result can only get worse: FAILURE is never turned back into SUCCESS. */
    public void setResult(Result r) {
        if (result == null || r.compareTo(result) > 0) {
            result = r;
        }
    }
}
