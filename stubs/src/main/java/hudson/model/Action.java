// Stand-in for Jenkins core, which is not served here: an item on a build's or job's side panel.
package hudson.model;

public interface Action {

    String getIconFileName();

    String getDisplayName();

    String getUrlName();
}
