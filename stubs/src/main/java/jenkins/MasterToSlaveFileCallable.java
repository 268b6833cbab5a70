// Stand-in for Jenkins core, which is not served here: a file callable that may run on an agent.
package jenkins;

import hudson.FilePath;

/**
 * No checkRoles here, unlike Jenkins's, which declares the agent role.
 */
public abstract class MasterToSlaveFileCallable<T> implements FilePath.FileCallable<T> {
}
