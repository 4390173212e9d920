package app.mvp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class tracking the parent, child and registered presenters.
 */
public abstract class PresenterHost {

    private PresenterHost parent;
    /**
     * Children use a HashSet, so destroyChildren visits them in no particular order.
     */
    private Set<MvpPresenter> children;
    private Set<MvpPresenter> registered;

    private void addChild(MvpPresenter child) {
        if (children == null) {
            children = new HashSet<>();
        }
        children.add(child);
    }

    private void removeChild(MvpPresenter child) {
        children.remove(child);
    }

    public void register(MvpPresenter presenter) {
        if (registered == null) {
            // use linked hash set, so that order of registration is preserved
            registered = new LinkedHashSet<>();
        }
        // Registration is reported up the parent chain, with the host where it happened, so
        // ancestors can observe it.
        registered.add(presenter);
        onRegister(this, presenter);
    }

    public void unregister(MvpPresenter presenter) {
        registered.remove(presenter);
        onUnregister(this, presenter);
    }

    void destroyChildren() {
        if (children != null) {
            Iterator<MvpPresenter> i = children.iterator();
            while (i.hasNext()) {
                MvpPresenter presenter = i.next();
                //  removes the child from collection, so that child presenter
                //  does not need to explicitly call remove.
                i.remove();
                // Destroy runs after the iterator removal. The child's own setParent(null) then
                // removes nothing, so the set isn't changed mid-iteration.
                presenter.destroy();
            }
        }
    }

    /**
     * Get a collection of registered presenters.
     *
     * @return {@link Set} presenter collection, which may change by the time is accessed if new
     * presenters are registered in the meantime
     */
    public final Set<MvpPresenter> getRegistered() {
        // Returns the live set rather than a copy; it is an immutable empty set until the first
        // registration.
        return registered == null ? Collections.emptySet() : registered;
    }

    /**
     * Notify the chain that a new presenter has registered as a child.
     *
     * @param host where registration occurred
     * @param child presenter of the registration
     */
    protected void onRegister(PresenterHost host, MvpPresenter child) {
        if (parent != null) {
            parent.onRegister(host, child);
        }
    }

    /**
     * Notify the chain that a presenter has unregistered as a child.
     *
     * @param host where un-registration occurred
     * @param child presenter of the un-registration
     */
    protected void onUnregister(PresenterHost host, MvpPresenter child) {
        if (parent != null) {
            parent.onUnregister(host, child);
        }
    }

    /**
     * Set the parent host, moving this presenter from the old parent's children to the new one's.
     *
     * @param newParent parent to set
     */
    void setParent(PresenterHost newParent) {
        PresenterHost oldParent = this.parent;

        // update parent (null for no parent)
        this.parent = newParent;

        // remove from old parent
        if (oldParent != null) {
            // Any host given a parent must be an MvpPresenter, or this cast throws
            // ClassCastException.
            oldParent.removeChild((MvpPresenter) this);
        }

        // add to new parent
        if (newParent != null) {
            newParent.addChild((MvpPresenter) this);
        }
    }
}
