/*
 * Tests WorkspaceInputs directly on a temp folder that is also a git repository. It covers packing
 * source files into size-limited chunks, reading manifests and the directory tree, and picking a
 * git base for change-only analysis along with the changed files and commit history against that
 * base. A captured log stream lets the test check which files were reported as skipped.
 */
package io.priratia.jenkins.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkspaceInputsTest {

    @TempDir
    Path dir;

    /**
     * Collects what WorkspaceInputs logs, so the message naming skipped files can be asserted.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private WorkspaceInputs inputs(Map<String, String> env) {
        return new WorkspaceInputs(new FilePath(dir.toFile()), new Launcher.LocalLauncher(() -> System.out),
                new EnvVars(env), new PrintStream(log, true));
    }

    @Test
    void collectPacksWholeFilesIntoChunksAndSkipsWhatDoesNotFit() throws Exception {
        new GitWorkspace(dir).write("a/A.java", "a".repeat(60)).write("B.java", "b".repeat(60))
                .write("C.java", "c".repeat(60)).write("D.java", "d".repeat(10))
                .write("Big.java", "x".repeat(500)).write("pom.xml", "<project/>");
        WorkspaceInputs in = inputs(Map.of());

        // A 120-character chunk holds one 60-character file with its header, and D.java beside it.
        WorkspaceInputs.Sources s = in.collect(new String[] {"*.java", "**/*.java", " "}, null, 120, 2, "source");
        // Files are taken in path order: B, Big, C, D, a/A. B.java with its 22-character header
        // takes 82 of the 120, and Big.java fits in no chunk. C.java needs a second chunk, and
        // D.java (32) fits beside it for 114. a/A.java would need a third chunk, past the limit of
        // 2. The overlapping patterns must not count a file twice, and the blank pattern adds
        // nothing.
        assertEquals(2, s.chunks().size());
        assertEquals(3, s.filesIncluded());
        assertEquals(2, s.filesSkipped());
        assertTrue(s.chunks().get(0).startsWith("\n=== FILE: B.java ===\n"));
        assertTrue(s.chunks().get(1).contains("=== FILE: D.java ==="));
        assertTrue(log.toString().contains("NOT analyzed: Big.java, a/A.java."));

        // Restricted to a/A.java, the file fits within 100: a 24-character header plus 60.
        assertEquals(1, in.collect(new String[] {"**/*.java"}, Set.of("a/A.java"), 100, 2, "source").filesIncluded());
        assertTrue(in.manifests().startsWith("\n=== FILE: pom.xml ===\n<project/>"));
        String tree = in.directoryTree();
        // Tree entries are sorted, folders end in / with their contents indented two spaces, and
        // .git is left out.
        assertTrue(tree.startsWith("B.java\nBig.java\nC.java\nD.java\na/\n  A.java\n"), tree);
        assertFalse(tree.contains(".git"));
    }

    @Test
    void changedFilesAndHistoryAgainstAResolvedBase() throws Exception {
        GitWorkspace git = new GitWorkspace(dir);
        String base = git.write("A.java", "a").write("B.java", "b").commit("first");
        git.write("B.java", "b2").write("src/C.java", "c").commit("second");
        WorkspaceInputs in = inputs(Map.of("GIT_PREVIOUS_SUCCESSFUL_COMMIT", base, "CHANGE_TARGET", "nope"));

        // With the configured ref blank, the expected candidates are CHANGE_TARGET with origin/ in
        // front, then CHANGE_TARGET itself, then the previous successful commit. A non-blank ref,
        // once stripped, replaces them all.
        List<String> candidates = in.changeBaseCandidates(" ", true);
        assertEquals(List.of("origin/nope", "nope", base), candidates);
        assertEquals(List.of("-x"), in.changeBaseCandidates(" -x ", true));
        // Neither an option-like ref nor one containing a space is expected to resolve, so null
        // comes back.
        assertNull(in.resolveChangeBase(List.of("--all", "HEAD~1 x")));
        String resolved = in.resolveChangeBase(candidates);
        // origin/nope and nope do not exist, so base is the first candidate that resolves.
        assertEquals(base, resolved);
        // B.java was modified and src/C.java added since base; an unknown ref gives null, not an
        // empty set.
        assertEquals(Set.of("B.java", "src/C.java"), in.changedFiles(resolved));
        assertNull(in.changedFiles("unknown-ref"));
        assertTrue(in.commitHistory(resolved).startsWith("=== COMMITS SINCE " + base));
        // With no base, the history is expected to hold the head commit's diff.
        assertTrue(in.commitHistory(null).contains("=== DIFF OF HEAD COMMIT ===\n"));
    }
}
