/*
 * Keeps the screen back stack and turns each navigation call (push, replace, set, back, up,
 * restore) into a Transition, which it hands to the listener. The Transition records the entry to
 * open and, for push only, the entry to save. Dispatching is allowed only on the thread that
 * created the navigator. Between beginDeferring and endDeferring, transitions are collected and
 * delivered as one merged transition. saveState lets the listener write the top entry's bundle
 * before the stack is copied. restoreState swaps in a saved stack and dispatches a restore
 * transition.
 */
package app.navigation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Bundle;
import android.os.Parcelable;


import java.util.ArrayList;
import java.util.List;

public class Navigator {

    /**
     * Captured in the constructor. ensureOwnerThread compares against it on every dispatch and at
     * endDeferring.
     */
    private final Thread ownerThread;
    private final NavigatorListener listener;

    private static final Logger LOG = LoggerFactory.getLogger("FlowManager");

    private boolean deferring = false;
    private final List<Transition> deferredTransitions = new ArrayList<>();

    /**
     * Not final because restoreState replaces the whole stack.
     */
    private BackStack backStack = new BackStack();

    public interface NavigatorListener {
        void onNewTransition(Transition transition);
        void onSaveEntry(ParcelUtil location, Bundle bundle);
    }

    public Navigator(NavigatorListener listener) {
        this.listener = listener;
        ownerThread = Thread.currentThread();
    }

    private void ensureOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the entry, other than the top, whose location equals the top location's parent,
     * taking the first match in BackStack iteration order. It returns null when the stack is
     * empty, when the top is not a HasParent, when the parent is null, or when no entry matches.
     */
    private BackStack.BackStackEntry findParentEntry() {
        BackStack.BackStackEntry topEntry = backStack.top();
        if (topEntry == null) {
            return null;
        }
        final ParcelUtil topLocation = topEntry.getLocation();
        if (!(topLocation instanceof HasParent)) {
            return null;
        }
        final ParcelUtil parentLocation = ((HasParent) topLocation).getParent();
        if (parentLocation == null) {
            return null;
        }
        // Scan for an entry having the parent location.
        for (BackStack.BackStackEntry entry : backStack) {
            // Skipping the top means a location that names itself as its parent is never treated
            // as having one.
            if (entry == topEntry) {
                continue;
            }
            if (parentLocation.equals(entry.getLocation())) {
                return entry;
            }
        }
        // Not found.
        return null;
    }

    // While deferring, transitions are collected and delivered merged by endDeferring().
    private void dispatch(Transition transition) {
        // Every transition must have a location to open, so one built on an empty stack is
        // rejected here before it can reach the listener.
        if (transition.getOpenLocation() == null) {
            throw new IllegalStateException();
        }
        // The stack has already been changed by the caller when this check runs. A wrong-thread
        // call therefore throws after the stack is modified.
        ensureOwnerThread();
        if (deferring) {
            deferredTransitions.add(transition);
        } else {
            listener.onNewTransition(transition);
        }
    }

    public void beginDeferring() {
        // Together these checks stop deferring periods from nesting: a second beginDeferring
        // without endDeferring throws.
        if (deferring) {
            throw new IllegalStateException();
        }
        if (!deferredTransitions.isEmpty()) {
            throw new IllegalStateException();
        }
        deferring = true;
    }

    public boolean canGoBack() {
        return canGoBackBy(1);
    }

    /**
     * Requires more than n entries, so at least one remains to open after removing n. With 3
     * entries, n=2 is allowed but n=3 is not.
     */
    public boolean canGoBackBy(int n) {
        return backStack.size() > n;
    }

    public boolean canPop() {
        return canGoBack();
    }

    public void pop() {
        goBack();
    }

    public boolean hasParentEntry() {
        return findParentEntry() != null;
    }

    public boolean hasEntries() {
        return backStack.size() > 0;
    }

    public void endDeferring() {
        if (!deferring) {
            throw new IllegalStateException();
        }
        // The flag is reset and the list cleared before the listener is called, so navigation
        // triggered from inside the listener dispatches at once instead of being deferred.
        final Transition transition = Transition.merge(deferredTransitions);
        deferring = false;
        deferredTransitions.clear();
        ensureOwnerThread();
        // Merge returns null when nothing was dispatched while deferring, and then the listener is
        // not called.
        if (transition != null) {
            listener.onNewTransition(transition);
        }
    }

    public ParcelUtil getCurrentScreen() {
        final BackStack.BackStackEntry top = backStack.top();
        return top == null ? null : top.getLocation();
    }

    public void goBack() {
        goBackBy(1);
    }

    /**
     * With stack [A, B, C] and n=2, the call removes C and B, then opens A in one BACKWARD
     * transition. Nothing is saved on the way back.
     */
    public void goBackBy(int n) {
        LOG.debug("goBack(n={})", n);
        // n must be at least 1, and the stack must keep at least one entry after the removal.
        if (n < 1) {
            throw new IllegalArgumentException();
        }
        if (!canGoBackBy(n)) {
            throw new IllegalStateException("Cannot go back; back stack: " + backStack);
        }
        final Transition transition = new Transition(Direction.BACKWARD);
        for (int i = 0; i < n; i++) {
            backStack.removeTop();
        }
        transition.open(backStack.top());
        dispatch(transition);
    }

    public void goUp() {
        LOG.debug("goUp()");
        final BackStack.BackStackEntry parentEntry = findParentEntry();
        if (parentEntry == null) {
            throw new IllegalStateException("Cannot go up; back stack: " + backStack);
        }
        final Transition transition = new Transition(Direction.BACKWARD);
        // The parent is known to be in the stack below the top, so this loop stops before the
        // stack empties.
        while (backStack.top() != parentEntry) {
            backStack.removeTop();
        }
        transition.open(backStack.top());
        dispatch(transition);
    }

    public void push(ParcelUtil screen) {
        LOG.debug("push({})", screen);
        final Transition transition = new Transition(Direction.FORWARD);
        // On an empty stack there is no top, and save leaves the save fields null. Only push
        // records an entry to save.
        transition.save(backStack.top());
        backStack.pushLocation(screen);
        transition.open(backStack.top());
        dispatch(transition);
    }

    public void replaceTop(ParcelUtil screen) {
        LOG.debug("replaceTop({})", screen);
        // Requires an entry to remove. The new screen takes the old top's place with a REPLACE
        // direction and keeps the entries below it.
        if (!hasEntries()) {
            throw new IllegalStateException("Cannot replace top; back stack: " + backStack);
        }
        final Transition transition = new Transition(Direction.REPLACE);
        backStack.removeTop();
        backStack.pushLocation(screen);
        transition.open(backStack.top());
        dispatch(transition);
    }

    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
        LOG.debug("restoreState()");

        // Anything other than a BackStack throws ClassCastException. A null argument keeps the
        // current stack and dispatches nothing.
        final BackStack newBackStack = (BackStack) parcelable;
        if (newBackStack != null) {
            backStack = newBackStack;
            LOG.debug("Restored back stack: {}", newBackStack);

            // An empty restored stack has no top to open, so no transition is sent.
            if (!newBackStack.isEmpty()) {
                final Transition transition = new Transition(Direction.RESTORE);
                transition.open(newBackStack.top());
                dispatch(transition);
            }
        }
    }

    public Parcelable saveState() {
        LOG.debug("saveState()");

        // The listener fills the top entry's bundle before the copy is taken, so the saved state
        // includes it.
        final BackStack.BackStackEntry currentEntry = backStack.top();
        if (currentEntry != null) {
            listener.onSaveEntry(currentEntry.getLocation(), currentEntry.getBundle());
        }

        final BackStack backStackCopy = new BackStack(backStack);
        LOG.debug("Saved back stack: {}", backStackCopy);
        return backStackCopy;
    }

    public void set(ParcelUtil screen) {
        LOG.debug("set({})", screen);
        // FORWARD when the stack was empty, REPLACE otherwise. Either way the whole stack is
        // cleared and the screen becomes the only entry.
        final Direction direction = backStack.size() == 0 ? Direction.FORWARD : Direction.REPLACE;
        final Transition transition = new Transition(direction);
        backStack.clear();
        backStack.pushLocation(screen);
        transition.open(backStack.top());
        dispatch(transition);
    }

    public void setAll(List<? extends ParcelUtil> replacement) {
        LOG.debug("set({})", replacement);
        // An empty list would leave no top to open, so it is rejected before the stack is cleared.
        if (replacement.isEmpty()) {
            throw new IllegalArgumentException();
        }
        final Direction direction = backStack.size() == 0 ? Direction.FORWARD : Direction.REPLACE;
        final Transition transition = new Transition(direction);
        backStack.clear();
        // Locations are pushed in list order, so the last element becomes the top and is the one
        // opened.
        for (ParcelUtil entry : replacement) {
            backStack.pushLocation(entry);
        }
        transition.open(backStack.top());
        dispatch(transition);
    }

}
