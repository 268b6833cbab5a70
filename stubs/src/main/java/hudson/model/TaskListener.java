// Stand-in for Jenkins core, which is not served here: where a build step writes its log.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {

    PrintStream getLogger();
}
