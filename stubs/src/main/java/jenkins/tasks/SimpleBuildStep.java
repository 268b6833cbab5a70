// Stand-in for Jenkins core, which is not served here: a build step that freestyle jobs and
// Pipeline's step() both run.
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;

public interface SimpleBuildStep {

    void perform(Run<?, ?> run, FilePath workspace, EnvVars env, Launcher launcher,
                 TaskListener listener) throws InterruptedException, IOException;
}
