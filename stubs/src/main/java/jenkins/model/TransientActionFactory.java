// Stand-in for Jenkins core, which is not served here: adds actions to objects when they are shown.
package jenkins.model;

import hudson.model.Action;

import java.util.Collection;

public abstract class TransientActionFactory<T> {

    public abstract Class<T> type();

    public abstract Collection<? extends Action> createFor(T target);
}
