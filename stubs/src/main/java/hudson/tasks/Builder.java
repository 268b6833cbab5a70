// Stand-in for Jenkins core, which is not served here: a build step of a freestyle job.
package hudson.tasks;

/**
 * No members here, unlike Jenkins's, which is a describable build step.
 */
public abstract class Builder {
}
