/*
 * Caps a presenter's lifecycle at the lower of its own state and its parent lifecycle's state,
 * recomputing the cap whenever the parent emits an event or setState changes the presenter's own
 * state.
 */
package app.mvp;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Defines a light-weight lifecycle for the Presenter.
 */
class PresenterLifecycle extends LifecycleRegistry {

    private final Lifecycle parent;
    private Lifecycle.State state;
    private Lifecycle.State currentState;

    public PresenterLifecycle(
            MvpPresenter presenter,
            Lifecycle.State state,
            Lifecycle parent
    ) {
        super(presenter);

        this.parent = parent;
        this.state = state;

        // initialize lifecycle state
        this.currentState = parent.getCurrentState();
        setCurrentState(minState(state, currentState));

        // bind to the parent lifecycle
        this.parent.addObserver((LifecycleEventObserver) this::onLifecycleEvent);
    }

    /**
     * Returns the earlier state in enum order, so STARTED and RESUMED give STARTED; equal inputs
     * return the second.
     */
    private Lifecycle.State minState(Lifecycle.State a, Lifecycle.State b) {
        return (a.compareTo(b) >= 0) ? b : a;
    }

    private void onLifecycleEvent(LifecycleOwner owner, Lifecycle.Event event) {
        currentState = event.getTargetState();
        syncState();
    }

    private void syncState() {
        setCurrentState(minState(state, currentState));
    }

    /**
     * Reads the parent live rather than the cached currentState, so callers see the cap even
     * before an event arrives.
     */
    @Override
    public Lifecycle.State getCurrentState() {
        Lifecycle.State parentState = parent.getCurrentState();
        return minState(state, parentState);
    }

    public void setState(Lifecycle.State state) {
        this.state = state;
        syncState();
    }
}
