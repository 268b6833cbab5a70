// Stand-in for Jenkins core, which is not served here: a freestyle job.
package hudson.model;

public class FreeStyleProject extends AbstractProject<FreeStyleProject, FreeStyleBuild> {

    /**
     * Jenkins's constructor also takes a parent item group.
     */
    public FreeStyleProject(String name) {
        super(name);
    }
}
