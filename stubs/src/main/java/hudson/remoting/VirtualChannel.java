// Stand-in for Jenkins remoting, which is not served here: the channel to the agent a callable runs on.
package hudson.remoting;

/**
 * Empty here; Jenkins's declares call, callAsync and close.
 */
public interface VirtualChannel {
}
