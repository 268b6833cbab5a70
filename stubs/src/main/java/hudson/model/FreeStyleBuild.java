// Stand-in for Jenkins core, which is not served here: one build of a freestyle job.
package hudson.model;

public class FreeStyleBuild extends Run<FreeStyleProject, FreeStyleBuild> {

    public FreeStyleBuild(FreeStyleProject project) {
        super(project);
    }
}
