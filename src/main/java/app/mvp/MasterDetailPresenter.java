package app.mvp;

import android.os.Bundle;
import android.widget.FrameLayout;

import app.navigation.Navigator;

/**
 * A presenter whose view holds a frame of its own screens (the detail), with their own back
 * stack in {@link #screens}. Detail presenters find this one under "md:masterPresenter". The
 * detail's back stack is saved with this presenter's state.
 */
public abstract class MasterDetailPresenter extends MvpPresenter {
    private static final String STATE_DETAIL = "md:detail";

    private ScreenContainer detail;
    /**
     * The detail's back stack; set while a view is attached.
     */
    protected Navigator screens;

    /**
     * The frame the detail screens are shown in.
     */
    protected abstract FrameLayout getControllerFrame(ViewBinder binder);

    /**
     * Binds this presenter's own views; with a null state the detail is empty and waits for a
     * first screen.
     */
    protected void onAttachMaster(ViewBinder binder, Bundle state) {}

    /**
     * Called once the detail is shown.
     */
    protected void onAttached(ViewBinder binder, Bundle state) {}

    /**
     * This presenter's own state, saved with the detail's.
     */
    protected Bundle onSaveState() {
        return null;
    }

    @Override
    protected final void onBindView(ViewBinder binder, Bundle state) {
        detail = new ScreenContainer(getActivity(), getControllerFrame(binder), this, "md:masterPresenter");
        screens = detail.getFlow();
        onAttachMaster(binder, state);
        if (state != null)
            detail.restoreInstanceState(state.getParcelable(STATE_DETAIL), getClass().getClassLoader());
        onAttached(binder, state);
    }

    @Override
    protected final Bundle onSaveInstanceState() {
        Bundle state = onSaveState();
        if (detail == null)
            return state;
        if (state == null)
            state = new Bundle();
        state.putParcelable(STATE_DETAIL, detail.saveInstanceState());
        return state;
    }

    @Override
    protected void onDetached() {
        if (detail != null)
            detail.popLocation(false);
        detail = null;
        screens = null;
    }
}
