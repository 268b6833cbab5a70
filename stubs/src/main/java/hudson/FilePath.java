// Stand-in for Jenkins core, which is not served here: a file or folder in a workspace. Jenkins
// may place it on an agent; this stand-in always has it on this machine.
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class FilePath {

    private final File file;

    public FilePath(File localPath) {
        this.file = localPath;
    }

    public FilePath(FilePath base, String rel) {
        this.file = new File(base.file, rel);
    }

    public String getRemote() {
        return file.getPath();
    }

    public long length() throws IOException, InterruptedException {
        return file.length();
    }

    public boolean exists() throws IOException, InterruptedException {
        return file.exists();
    }

    public String readToString() throws IOException, InterruptedException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void write(String content, String encoding) throws IOException, InterruptedException {
        Files.writeString(file.toPath(), content, Charset.forName(encoding));
    }

    /** Runs the callable where the file is; for this stand-in, right here. */
    public <T> T act(FileCallable<T> callable) throws IOException, InterruptedException {
        // The callable always gets a null channel here; Jenkins passes its local channel for a
        // local file and sends the callable to the agent otherwise.
        return callable.invoke(file, null);
    }

    /**
     * The files below this folder that match an Ant pattern, in path order. As in Jenkins,
     * {@code **}{@code /} also matches no folder at all, and anything under .git is left out.
     */
    public FilePath[] list(String includes) throws IOException, InterruptedException {
        // This stub takes one pattern and leaves out only .git, whereas Jenkins splits includes on
        // commas and applies Ant's default excludes, which also drop .svn, CVS and others.
        Pattern pattern = antPattern(includes);
        Path root = file.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(rel -> !List.of(rel.split("/")).contains(".git"))
                    .filter(rel -> pattern.matcher(rel).matches())
                    .sorted()
                    .map(rel -> new FilePath(this, rel))
                    .toArray(FilePath[]::new);
        }
    }

    private static Pattern antPattern(String glob) {
        String g = glob.strip().replace('\\', '/');
        if (g.endsWith("/")) {
            g += "**";
        }
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < g.length(); i++) {
            if (g.startsWith("**/", i)) {
                re.append("(?:.*/)?");
                i += 2;
            } else if (g.startsWith("**", i)) {
                re.append(".*");
                i++;
            } else if (g.charAt(i) == '*') {
                re.append("[^/]*");
            } else if (g.charAt(i) == '?') {
                re.append("[^/]");
            } else {
                re.append(Pattern.quote(String.valueOf(g.charAt(i))));
            }
        }
        return Pattern.compile(re.toString());
    }

    /** Work done on the file where it lies. */
    public interface FileCallable<T> extends Serializable {
        T invoke(File f, VirtualChannel channel) throws IOException, InterruptedException;
    }
}
