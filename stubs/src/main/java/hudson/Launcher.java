// Stand-in for Jenkins core, which is not served here: starts processes for a build.
package hudson;

import hudson.model.TaskListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

public abstract class Launcher {

    private final TaskListener listener;

    protected Launcher(TaskListener listener) {
        this.listener = listener;
    }

    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** Starts processes on this machine. */
    public static class LocalLauncher extends Launcher {
        public LocalLauncher(TaskListener listener) {
            super(listener);
        }
    }

    /** One command to run, set up step by step and started by join(). */
    public final class ProcStarter {
        private List<String> cmds;
        private Map<String, String> envs = Map.of();
        private FilePath pwd;
        private boolean quiet;
        private OutputStream stdout = OutputStream.nullOutputStream();
        private OutputStream stderr = OutputStream.nullOutputStream();

        public ProcStarter cmds(List<String> args) {
            this.cmds = args;
            return this;
        }

        /** Laid over this process's own environment, so PATH and the like stay. */
        public ProcStarter envs(Map<String, String> overrides) {
            this.envs = overrides;
            return this;
        }

        public ProcStarter pwd(FilePath dir) {
            this.pwd = dir;
            return this;
        }

        /** When false, the command line is echoed to the build log first. */
        public ProcStarter quiet(boolean quiet) {
            this.quiet = quiet;
            return this;
        }

        public ProcStarter stdout(OutputStream out) {
            this.stdout = out;
            return this;
        }

        public ProcStarter stderr(OutputStream err) {
            this.stderr = err;
            return this;
        }

        /** Runs the command to its end and returns its exit code. */
        public int join() throws IOException, InterruptedException {
            if (!quiet) {
                listener.getLogger().println("$ " + String.join(" ", cmds));
            }
            ProcessBuilder pb = new ProcessBuilder(cmds);
            pb.environment().putAll(envs);
            if (pwd != null) {
                pb.directory(new File(pwd.getRemote()));
            }
            Process p = pb.start();
            // stderr is drained on its own thread so that neither pipe can fill up and stall git.
            Thread errors = new Thread(() -> copy(p.getErrorStream(), stderr));
            errors.start();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(stdout);
            }
            errors.join();
            return p.waitFor();
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        try (in) {
            in.transferTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
