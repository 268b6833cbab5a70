/*
 * Scratch repository for tests, driven through the git command line: the constructor runs git init
 * on branch main, write() adds files and returns this so calls chain, commit() stages everything
 * and returns the new HEAD id, and git() runs each command, failing on a non-zero exit.
 */
package io.priratia.jenkins.steps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** A temporary git checkout to gather inputs from, made with the real git. */
final class GitWorkspace {

    final Path dir;

    GitWorkspace(Path dir) throws Exception {
        this.dir = dir;
        git("init", "-q", "-b", "main");
    }

    GitWorkspace write(String rel, String content) throws IOException {
        Path file = dir.resolve(rel);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return this;
    }

    /** Commits everything and returns the new commit's id. */
    String commit(String message) throws Exception {
        git("add", "-A");
        // The identity goes in with -c, so commits need no git user configured on the machine.
        git("-c", "user.name=Test", "-c", "user.email=test@example.invalid", "commit", "-q", "-m", message);
        return git("rev-parse", "HEAD").strip();
    }

    String git(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("git"));
        cmd.addAll(List.of(args));
        // Standard error is merged into the output and read before waitFor, so a failing command's
        // message lands in the IOException.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(cmd + ": " + out);
        }
        return out;
    }
}
