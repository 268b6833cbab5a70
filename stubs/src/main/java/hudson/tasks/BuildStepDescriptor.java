// Stand-in for Jenkins core, which is not served here: how Jenkins offers a build step in a job's
// configuration.
package hudson.tasks;

import hudson.model.AbstractProject;

public abstract class BuildStepDescriptor<T> {

    @SuppressWarnings("rawtypes")
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);

    /**
     * Abstract here, whereas Jenkins's Descriptor defaults it to the class's simple name.
     */
    public abstract String getDisplayName();
}
