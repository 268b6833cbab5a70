// Stand-in for Jenkins core, which is not served here: a build's outcome, best first.
package hudson.model;

public enum Result {
    /**
     * Only two values here; Jenkins also has UNSTABLE, NOT_BUILT and ABORTED.
     */
    SUCCESS, FAILURE
}
