package io.priratia.jenkins.steps;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Gathers analyzer inputs from the build workspace on the (possibly remote) agent.
 *
 * Everything in here either runs {@code git} in the workspace (argument-vector execution — no shell)
 * or walks the workspace through {@link FilePath}, so it behaves the same on local and remote agents.
 */
final class WorkspaceInputs {

    /**
     * What to send the analyzers for one source-derived check: the included files split into
     * request-size chunks, how many files made it in, and how many were over budget.
     */
    record Sources(List<String> chunks, int filesIncluded, int filesSkipped) {}

    private static final String[] MANIFEST_GLOBS = {
        "**/pom.xml", "**/build.gradle", "**/build.gradle.kts",
        "**/package.json", "**/requirements.txt", "**/Pipfile",
        "**/go.mod", "**/Cargo.toml", "**/Gemfile", "**/composer.json"
    };

    /** Git-ref check: no whitespace and no leading '-' (rejects option tricks). */
    private static final Pattern SAFE_REF = Pattern.compile("[^\\s-]\\S*");

    private final FilePath workspace;
    private final Launcher launcher;
    private final EnvVars env;
    private final PrintStream log;

    WorkspaceInputs(FilePath workspace, Launcher launcher, EnvVars env, PrintStream log) {
        this.workspace = workspace;
        this.launcher = launcher;
        this.env = env;
        this.log = log;
    }

    /**
     * Ordered candidates for the commit the change is measured against. An explicit {@code baseRef}
     * wins; otherwise the pull-request target and, optionally, the previous build's commits are offered
     * in turn (each verified later, in {@link #resolveChangeBase}).
     */
    List<String> changeBaseCandidates(String explicitBaseRef, boolean includePreviousBuild) {
        List<String> candidates = new ArrayList<>();
        if (notBlank(explicitBaseRef)) {
            // An explicit ref is the only candidate; if it does not resolve, no other base is
            // tried.
            candidates.add(explicitBaseRef.strip());
            return candidates;
        }
        String target = env.get("CHANGE_TARGET");          // PR target branch (multibranch pipelines)
        if (notBlank(target)) {
            // The remote-tracking name is tried before the bare branch name.
            candidates.add("origin/" + target.strip());
            candidates.add(target.strip());
        }
        if (includePreviousBuild) {
            for (String envName : List.of("GIT_PREVIOUS_SUCCESSFUL_COMMIT", "GIT_PREVIOUS_COMMIT")) {
                String sha = env.get(envName);
                if (notBlank(sha)) {
                    candidates.add(sha.strip());
                }
            }
        }
        return candidates;
    }

    /** The first candidate that resolves in this checkout, or null when none does (no git, bad ref, …). */
    String resolveChangeBase(List<String> candidates) throws InterruptedException {
        for (String ref : candidates) {
            // Skipping refs that start with '-' keeps a candidate from being read as a git option.
            if (!SAFE_REF.matcher(ref).matches()) {
                continue;
            }
            if (runGit("rev-parse", "--verify", "--quiet", ref) != null) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Files changed between {@code base} and HEAD (added/copied/modified/renamed). Tries the
     * merge-base (...) form first, then the direct range. Null when git cannot answer (not a checkout,
     * unknown ref).
     */
    Set<String> changedFiles(String base) throws InterruptedException {
        // Three-dot diffs from the merge base, so target-branch commits made after branching are
        // not counted. If git rejects it, the direct two-ref diff is tried next. -z gives raw
        // NUL-separated paths, and --relative makes them workspace-relative like relativePath.
        String out = runGit("diff", "--name-only", "--relative", "--diff-filter=ACMR", "-z", base + "...HEAD");
        if (out == null) {
            out = runGit("diff", "--name-only", "--relative", "--diff-filter=ACMR", "-z", base, "HEAD");
        }
        if (out == null) {
            return null;
        }
        Set<String> files = new LinkedHashSet<>();
        // split drops the trailing empty field after the last NUL; the blank filter covers the
        // rest. An empty diff gives an empty set, not null.
        for (String path : out.split("\0")) {
            if (!path.isBlank()) {
                files.add(path);
            }
        }
        return files;
    }

    /**
     * Walks {@code patterns} (ordered, deduplicated — first match wins), reads each file as text, and
     * packs the files into request-size chunks of at most {@code budget} characters, up to
     * {@code maxChunks} chunks. A file goes into a new chunk rather than being split, and one that
     * cannot fit in a single chunk is skipped and logged, as are files beyond the last chunk's budget.
     * {@code only} restricts the walk to those relative paths (null = the whole workspace).
     */
    Sources collect(String[] patterns, Set<String> only, int budget, int maxChunks, String kind)
            throws IOException, InterruptedException {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        Set<String> seen = new HashSet<>();
        List<String> skipped = new ArrayList<>();
        int included = 0;
        for (String g : patterns) {
            String pattern = g.strip();
            if (pattern.isEmpty()) {
                continue;
            }
            for (FilePath file : workspace.list(pattern)) {
                // Dedup is by absolute agent path across all patterns, so a file keeps the
                // position of the first pattern that matched it.
                if (!seen.add(file.getRemote())) {
                    continue;
                }
                String rel = relativePath(file);
                if (only != null && !only.contains(rel)) {
                    continue;            // not a changed file (change-scoped run)
                }
                String header = "\n=== FILE: " + rel + " ===\n";
                // file.length() is a byte count taken before reading, so size is an estimate of
                // the characters the file will add.
                long size = header.length() + file.length();
                // A file larger than one chunk is skipped even when chunks remain; it is never
                // split.
                if (size > budget) {
                    skipped.add(rel);    // too big for any single chunk — never split a file
                    continue;
                }
                if (current.length() + size > budget) {
                    // Overflow check. The full current chunk is flushed and a new one opened, so
                    // that needs two slots: with maxChunks 3 and one chunk stored, 1+1 < 3 allows
                    // a third; with two stored it skips. The loop continues rather than stopping,
                    // so a later smaller file can still fill the open chunk.
                    if (chunks.size() + 1 >= maxChunks) {
                        skipped.add(rel);    // maxChunks exhausted — logged below
                        continue;
                    }
                    chunks.add(current.toString());
                    current.setLength(0);
                }
                current.append(header).append(file.readToString());
                included++;
            }
        }
        // Flushes the last open chunk. An empty walk returns no chunks.
        if (current.length() > 0) {
            chunks.add(current.toString());
        }
        log.println("[PriraTia] Included " + included + " " + kind + " file(s) in the analysis"
                + (chunks.size() > 1 ? ", split across " + chunks.size() + " requests per analyzer." : "."));
        if (!skipped.isEmpty()) {
            log.println("[PriraTia] WARNING: " + skipped.size() + " " + kind
                    + " file(s) did not fit in the analysis budget (" + maxChunks + " x " + budget
                    + " characters) and were NOT analyzed: "
                    + String.join(", ", skipped.subList(0, Math.min(10, skipped.size())))
                    + (skipped.size() > 10 ? ", ..." : "")
                    + ". Narrow the glob, analyze only changes, or raise Max Source Chunks.");
        }
        return new Sources(chunks, included, skipped.size());
    }

    String manifests() throws IOException, InterruptedException {
        // Single chunk of at most 40,000 characters.
        Sources manifests = collect(MANIFEST_GLOBS, null, 40_000, 1, "manifest");
        // Only one chunk can exist here. The list is empty when no manifest matched or every match
        // was over budget.
        return manifests.chunks().isEmpty() ? "(No dependency manifests found)" : manifests.chunks().get(0);
    }

    String jenkinsfile() {
        try {
            FilePath jf = new FilePath(workspace, "Jenkinsfile");
            if (!jf.exists()) {
                jf = new FilePath(workspace, ".jenkins/Jenkinsfile");
            }
            if (!jf.exists()) {
                return "(Jenkinsfile not found in workspace)";
            }
            return jf.readToString();
        } catch (IOException | InterruptedException e) {
            log.println("[PriraTia] Could not read Jenkinsfile: " + e.getMessage());
            return "(Jenkinsfile not found in workspace)";
        }
    }

    /** View of the repository layout, computed on the agent. */
    String directoryTree() {
        try {
            // Any I/O or interruption falls back to a placeholder string, so callers never get an
            // exception.
            return workspace.act(new DirectoryTreeCallable());
        } catch (IOException | InterruptedException e) {
            return "(could not list)";
        }
    }

    /**
     * History context: commit metadata plus the diff — against {@code base} when it has commits since,
     * otherwise the most recent commits and the HEAD commit's diff. Returns null only when git yields
     * no commits at all.
     */
    String commitHistory(String base) throws InterruptedException {
        String commits = null;
        String diff = null;
        boolean sinceBase = false;
        if (base != null) {
            // Two-dot log lists only commits on HEAD that are not in base. An empty result, for
            // example when base is HEAD, falls back to recent history.
            commits = runGit("log", "-n", "50", "--stat", "--no-color", base + "..HEAD");
            if (commits != null && !commits.isBlank()) {
                sinceBase = true;
                diff = runGit("diff", "--no-color", base + "...HEAD");
            }
        }
        if (!sinceBase) {
            commits = runGit("log", "-n", "20", "--stat", "--no-color");
            if (commits == null || commits.isBlank()) {
                return null;
            }
            // An empty --format drops the commit header, leaving only HEAD's patch.
            diff = runGit("show", "--no-color", "--format=", "HEAD");
        }
        String diffTitle = sinceBase ? "DIFF AGAINST " + base : "DIFF OF HEAD COMMIT";
        StringBuilder sb = new StringBuilder(
                sinceBase ? "=== COMMITS SINCE " + base + " ===\n" : "=== RECENT COMMITS ===\n")
                .append(commits.strip());
        if (diff != null && !diff.isBlank()) {
            // The 100 characters are set aside for the diff heading and the truncation marker.
            // With a 30,000-character commit log, room is 9,900. With 39,950 characters it is
            // negative, and the diff is left out entirely.
            int room = 40_000 - sb.length() - 100;           // diff is truncated to fit in 40,000 characters
            if (room > 0) {
                String d = diff.strip();
                sb.append("\n\n=== ").append(diffTitle).append(" ===\n")
                        .append(d.length() > room ? d.substring(0, room) + "\n... [diff truncated]" : d);
            }
        }
        return sb.toString();
    }

    /** Runs {@code git args...} in the workspace; null on any failure (not a checkout, git absent, bad ref). */
    private String runGit(String... args) throws InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add("git");
        cmd.addAll(Arrays.asList(args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Git gets the build's environment, and quiet(true) keeps the command line out of the
            // build log. stderr is discarded, so a failure shows only as a nonzero exit code.
            int rc = launcher.launch().cmds(cmd).envs(env).pwd(workspace).quiet(true)
                    .stdout(out).stderr(OutputStream.nullOutputStream()).join();
            return rc == 0 ? out.toString(StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;                     // could not launch git — degrade, never fail
        }
    }

    /** Workspace-relative path with forward slashes — the form {@code git diff --name-only} uses. */
    private String relativePath(FilePath file) {
        String ws = workspace.getRemote();
        String path = file.getRemote();
        // Leading slashes and backslashes left after the prefix are stripped. A path outside the
        // workspace stays absolute and so never matches a changed-file set.
        String rel = path.startsWith(ws) ? path.substring(ws.length()).replaceFirst("^[/\\\\]+", "") : path;
        return rel.replace('\\', '/');
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
