/*
 * Runs on the node that holds the workspace and returns a text tree of it. invoke starts a
 * depth-first listing at the root and adds a note when the line limit cut the listing short.
 */
package io.priratia.jenkins.steps;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import jenkins.MasterToSlaveFileCallable;

/**
 * Lists the workspace's layout where the workspace is, so that only the listing crosses to the
 * controller. Bounded in depth and lines, so that it stays a small part of a request.
 */
final class DirectoryTreeCallable extends MasterToSlaveFileCallable<String> {

    private static final long serialVersionUID = 1L;
    static final int MAX_DEPTH = 4;
    static final int MAX_LINES = 300;

    @Override
    public String invoke(File root, VirtualChannel channel) throws IOException {
        StringBuilder sb = new StringBuilder();
        // A one-element array, so that every recursive call adds to the same count.
        int[] lines = {0};
        list(root, 0, sb, lines);
        // True only once the 301st entry was counted and left out.
        if (lines[0] > MAX_LINES) {
            sb.append("... (listing truncated)\n");
        }
        return sb.toString();
    }

    /** Folders end in "/" and come sorted with the files; dot-folders such as .git are left out. */
    private static void list(File dir, int depth, StringBuilder sb, int[] lines) {
        File[] children = dir.listFiles();
        // Null for an unreadable folder, which is then shown with no entries and raises no error.
        if (children == null) {
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            boolean folder = child.isDirectory();
            if (folder && child.getName().startsWith(".")) {
                continue;
            }
            // Counted before writing; once the count is over the limit, each level returns at its
            // next entry, so the listing ends.
            if (++lines[0] > MAX_LINES) {
                return;
            }
            sb.append("  ".repeat(depth)).append(child.getName()).append(folder ? "/\n" : "\n");
            // Depths 0 to 3 are written, and a folder at depth 3 is shown but not opened; each
            // depth indents two more spaces.
            if (folder && depth + 1 < MAX_DEPTH) {
                list(child, depth + 1, sb, lines);
            }
        }
    }
}
