/*
 * Runs PriraTiaStep outside Jenkins by building the objects Jenkins would hand it. The step is
 * configured once and then performed for each workspace, each time with a new build of one shared
 * job, and its log goes to standard output. After each build, the build's PriraTiaBuildAction is
 * rendered through its index view to build-N.html. After the last build, the actions the job
 * factory offers are rendered to trend.html.
 */
package example;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Action;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Result;
import hudson.model.TaskListener;

import io.priratia.jenkins.actions.PriraTiaBuildAction;
import io.priratia.jenkins.actions.PriraTiaJobAction;
import io.priratia.jenkins.steps.PriraTiaStep;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.kohsuke.stapler.jelly.JellyViews;

/**
 * Plays Jenkins's part, and no more, since Jenkins cannot run here: one freestyle job with the
 * PriraTia step, one build of it per workspace named, in order, then the pages Jenkins would show
 * for each build and for the job.
 *
 * <p>Arguments: ENDPOINT MODEL OUT_DIR WORKSPACE... The step's other settings come from -D system
 * properties named after its setters (-DanalysisScope=changes), each only when given.</p>
 */
public final class ExampleJenkins {

    private ExampleJenkins() {}

    public static void main(String[] args) throws Exception {
        // Three fixed arguments plus at least one workspace; with only three, no build would run.
        if (args.length < 4) {
            throw new IllegalArgumentException("Arguments: ENDPOINT MODEL OUT_DIR WORKSPACE...");
        }
        PriraTiaStep step = new PriraTiaStep(args[0], args[1]);
        setIfGiven("sourceGlob", step::setSourceGlob);
        setIfGiven("analysisScope", step::setAnalysisScope);
        setIfGiven("baseRef", step::setBaseRef);
        // Boolean.parseBoolean gives false for any text but "true" in any case, while
        // Integer.parseInt throws on a non-number before any build starts.
        setIfGiven("includePreviousBuild", v -> step.setIncludePreviousBuild(Boolean.parseBoolean(v)));
        setIfGiven("maxSourceChunks", v -> step.setMaxSourceChunks(Integer.parseInt(v)));
        setIfGiven("gateEnabled", v -> step.setGateEnabled(Boolean.parseBoolean(v)));
        setIfGiven("threshold", v -> step.setThreshold(Integer.parseInt(v)));

        Path out = Files.createDirectories(Path.of(args[2]));
        FreeStyleProject job = new FreeStyleProject("example");
        // The listener's log is standard output, so every line the step logs is printed there.
        TaskListener listener = () -> System.out;
        for (int i = 3; i < args.length; i++) {
            FreeStyleBuild build = new FreeStyleBuild(job);
            System.out.println("[PriraTia] Build " + build.getDisplayName() + " in " + args[i]);
            // getAbsoluteFile resolves a relative workspace path against the current directory.
            step.perform(build, new FilePath(new File(args[i]).getAbsoluteFile()), new EnvVars(System.getenv()),
                    new Launcher.LocalLauncher(listener), listener);
            // As Jenkins does when a build ends; a FAILURE set by the gate stays.
            build.setResult(Result.SUCCESS);
            System.out.println("[PriraTia] Build " + build.getDisplayName() + ": " + build.getResult());
            // Named by build number, so the first workspace of a new job gives build-1.html.
            Files.writeString(out.resolve("build-" + build.getNumber() + ".html"),
                    JellyViews.render(build.getAction(PriraTiaBuildAction.class), "index", ""));
        }
        // As Jenkins does when it shows the job.
        for (Action action : new PriraTiaJobAction.Factory().createFor(job)) {
            // Each action rewrites trend.html; when the factory offers none, no trend page is
            // written.
            Files.writeString(out.resolve("trend.html"), JellyViews.render(action, "index", ""));
        }
        System.out.println("[PriraTia] Pages written to " + out.toAbsolutePath());
    }

    /**
     * An absent property leaves the step's default in place; a property set to an empty string
     * still counts as given and is passed on.
     */
    private static void setIfGiven(String property, Consumer<String> setter) {
        String value = System.getProperty(property);
        if (value != null) {
            setter.accept(value);
        }
    }
}
