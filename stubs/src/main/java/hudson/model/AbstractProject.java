// Stand-in for Jenkins core, which is not served here: the job types a build step can be added to.
package hudson.model;

public abstract class AbstractProject<P extends AbstractProject<P, R>, R extends Run<P, R>>
        extends Job<P, R> {

    /**
     * Takes only a name; Jenkins's constructor also takes the parent item group.
     */
    protected AbstractProject(String name) {
        super(name);
    }
}
