package app.mvp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import app.scope.Scope;
import app.util.Injector;
import async.TaskResult;
import async.TaskRunner;
import inject.Inject;

/**
 * MVP Presenter for a view.
 */
abstract public class MvpPresenter extends PresenterHost implements LifecycleOwner {

    private static final Logger logger = LoggerFactory.getLogger("mvp.Presenter");

    private Lifecycle.State lifecycleState = Lifecycle.State.INITIALIZED;
    private PresenterLifecycle lifecycleRegistry;

    private MainThreadHandler handler;
    private TaskRunner taskRunner;

    private AppCompatActivity activity;
    private Bundle args;
    private Location screenKey;
    private Bundle extra;
    Bundle result;

    /**
     * Null and empty bundles are both saved as null. Anything else becomes a shallow copy, so
     * later changes to the presenter's bundle don't alter already-saved state.
     */
    private Bundle copyBundle(Bundle bundle) {
        return bundle == null || bundle.isEmpty() ? null : new Bundle(bundle);
    }

    private TaskRunner getTaskRunner() {
        if (taskRunner == null) {
            taskRunner = new TaskRunner();
        }
        return taskRunner;
    }

    // ---------------------------------
    // Methods available to sub-classes. | PUBLIC
    // ---------------------------------

    /**
     * Run an async task; the result is delivered only while a view is attached.
     */
    protected final <T> Future<T> runAsync(Callable<T> task, Consumer<TaskResult<T>> success) {
        // The attached check runs when the result arrives, not when the task starts. A result that
        // arrives while no view is attached is dropped, not queued.
        Consumer<TaskResult<T>> dispatcher = t -> dispatchIfAttached(success, t);
        return getTaskRunner().run(task, dispatcher);
    }

    /**
     * Message handling method, override to handle target-delivered messages.
     */
    protected void onMessage(Message message) {}

    /**
     * Get the activity associated with the presenter.
     */
    public final AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Get this screen's args bundle, null if the presenter is not created.
     */
    public final Bundle getArgs() {
        return args;
    }

    /**
     * Android context
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Extra bundle, created on first access.
     */
    public final Bundle getExtra() {
        if (extra == null) {
            extra = new Bundle();
        }
        return extra;
    }

    /**
     * Handler for posting message back to this presenter.
     */
    protected final Handler getHandler() {
        // Created lazily on the main looper, so onMessage always runs on the main thread whatever
        // thread posts the message.
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    handler = new MainThreadHandler(this);
                }
            }
        }
        return handler;
    }

    /**
     * Bind data to view.
     */
    protected abstract void onBindView(ViewBinder viewBinder, Bundle savedState);

    /**
     * Called after the view is attached and its layout state is restored.
     */
    protected void onViewStateRestored(Bundle savedState) {}

    /**
     * Called once the presenter is created.
     */
    protected void onAfterCreate() {}

    /**
     * Called after {@link #onAfterCreate()}, before the lifecycle moves to resumed.
     */
    protected void onAfterResume() {}

    /**
     * Called before the presenter is destroyed.
     */
    protected void onBeforeDestroy() {}

    /**
     * Presenter has been destroyed.
     */
    protected void onDestroyed() {}

    /**
     * Do presenter specific view clean up. Called before the presenter is detached from its
     * view and before {@link #onDetached()} is called.
     */
    protected void onBeforeDetach(ViewBinder viewState) {}

    /**
     * Called at the very end of detaching presenter from host view.
     */
    protected void onDetached() {}

    /**
     * Restore presenter specific state saved by {@link #onSaveInstanceState()}.
     */
    protected void onRestoreInstanceState(Bundle bundle) {}

    /**
     * Do presenter specific state save-ment.
     */
    protected Bundle onSaveInstanceState() { return null; }

    /**
     * Get the attached view, or null if no view is attached.
     */
    public final View getView() {
        return layoutState == null ? null : layoutState.getRoot();
    }

    /**
     * Check if a view is currently bound to this presenter.
     */
    public final boolean isAttached() {
        return layoutState != null;
    }

    /**
     * For binding to a lifecycle.
     */
    @Override
    public final Lifecycle getLifecycle() {
        if (lifecycleRegistry == null) {
            // Reads the activity's lifecycle, so this must only be called after createWithResult
            // has set the activity. The registry starts from the current lifecycleState and is
            // updated through setState afterwards.
            lifecycleRegistry = new PresenterLifecycle(this, lifecycleState, activity.getLifecycle());
        }
        return lifecycleRegistry;
    }

    /**
     * The attached view's binder, or null when detached.
     */
    protected ViewBinder getViewState() {
        return layoutState;
    }

    public Location getScreenKey() {
        return screenKey;
    }

    // ---------------------------------------
    // Basic proxy methods to android context
    // ---------------------------------------

    public final Resources getResources() {
        // Returns null when no context is set, unlike the getString and getText proxies, which
        // dereference it.
        return context == null ? null : context.getResources();
    }

    public final String getString(int id) {
        return getContext().getString(id);
    }
    public final String getString(int id, Object... format) {
        return getContext().getString(id, format);
    }

    public final CharSequence getText(int id) {
        return getContext().getText(id);
    }

    /**
     * Holds the saved view hierarchy while detached, and becomes null again once it is applied on
     * attach.
     */
    private SparseArray<Parcelable> viewState;
    @Inject private Context context;
    /**
     * Non-null exactly while a view is attached; isAttached and getView depend on this.
     */
    private ViewBinder layoutState;

    /**
     * When detached, returns the cached hierarchy, which may be null. When attached, takes a fresh
     * snapshot without touching the cache.
     */
    private SparseArray<? extends Parcelable> buildLayoutState() {
        if (layoutState == null) {
            // is unattached, use cached state
            return viewState;
        }

        if (viewState == null) {
            SparseArray<Parcelable> state = new SparseArray<>();
            layoutState.getRoot().saveHierarchyState(state);
            return state;
        }
        throw new IllegalStateException("attached but layoutState != null...!!?!");
    }

    private void dispatchIfAttached(Consumer action, TaskResult response) {
        if (isAttached()) {
            action.accept(response);
        }
    }

    /**
     * The cached state is applied once and then cleared, so a later attach doesn't reapply stale
     * state.
     */
    private void restoreLayoutState() {
        if (viewState != null) {
            layoutState.getRoot().restoreHierarchyState(viewState);
            viewState = null;
        }
    }

    /**
     * Always called while attached; it overwrites any previous cache.
     */
    private void captureLayoutState() {
        viewState = new SparseArray<>();
        layoutState.getRoot().saveHierarchyState(viewState);
    }

    // ---------------------------------------------
    // Methods used by hosts and views.
    // ---------------------------------------------

    /**
     * Attach to the view.
     */
    public final void attach(View view, Bundle bundle) {

        logger.debug("attach({})", screenKey);

        // Both the bundle and its instance entry are read here, so the bundle must be non-null.
        // The instance entry itself may be null.
        layoutState = ViewBinder.of(view);
        layoutState.enabled = true;

        // Binding runs before the hierarchy restore, so the bound views exist to receive their
        // saved state. onViewStateRestored runs after it and sees the restored views.
        onBindView(layoutState, bundle.getBundle(STATE_INSTANCE));

        restoreLayoutState();

        onViewStateRestored(bundle.getBundle(STATE_INSTANCE));
    }

    /**
     * Create this presenter from parent.
     */
    public final void create(
            AppCompatActivity activity, Location screenKey, PresenterHost parent,
            Scope scope, Bundle bundle
    ) {
        createWithResult(activity, screenKey, parent, scope, bundle, null);
    }

    /**
     * Create with result info.
     */
    public final void createWithResult(
            AppCompatActivity activity, Location screenKey, PresenterHost parent,
            Scope scope, Bundle bundle, ResultInfo result
    ) {
        logger.debug("create({})", screenKey);

        // activity, screenKey, parent and bundle are all required; a null bundle fails at the
        // first getBundle.
        this.activity = Objects.requireNonNull(activity);
        this.screenKey = Objects.requireNonNull(screenKey);

        setParent(Objects.requireNonNull(parent));

        Injector.inject(this, scope);

        Bundle screenArgs = bundle.getBundle(STATE_ARGS);
        // Saved args take precedence over the screen key's args. Either way a new Bundle is made,
        // so edits to args don't reach the source.
        this.args = new Bundle(screenArgs == null ? screenKey.getArguments() : screenArgs);
        this.extra = bundle.getBundle(STATE_EXTRA);
        this.result = bundle.getBundle(STATE_RESULT);
        // Layout state restored from the bundle is only applied on the next attach.
        this.viewState = bundle.getSparseParcelableArray(STATE_LAYOUT);

        // restore presenter state before user initializes
        onRestoreInstanceState(bundle.getBundle(STATE_INSTANCE));

        // do any result handling
        if (result != null && this instanceof ResultListener) {
            ((ResultListener) this).onResult(result);
        }

        // user defined creation
        onAfterCreate();

        // user defined resume
        onAfterResume();

        // RESUMED is published only after both callbacks, so lifecycle observers never see resumed
        // before setup finishes.
        this.lifecycleState = Lifecycle.State.RESUMED;
        if (lifecycleRegistry != null) {
            lifecycleRegistry.setState(lifecycleState);
        }
    }

    /**
     * Destroy and dispose this presenter.
     */
    public final void destroy() {
        logger.debug("destroy({})", screenKey);

        // A non-null args marks a created presenter. A call before creation, or a second call
        // after args is cleared below, only logs and returns.
        if (args == null) {
            logger.warn("not created");
            return;
        }

        // detach view if attached
        if (isAttached()) {
            // Detaching first means onBeforeDetach and onDetached run before onBeforeDestroy.
            detach();
        }

        // user defined destruction
        onBeforeDestroy();

        if (taskRunner != null) {
            taskRunner.cancelAll();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        Injector.release(this);

        // clean up data
        this.args = null;

        // destroy children
        destroyChildren();
        // When a parent's destroyChildren triggers this, the child is already out of that set, and
        // this removal finds nothing.
        setParent(null);

        this.lifecycleState = Lifecycle.State.DESTROYED;
        if (lifecycleRegistry != null) {
            lifecycleRegistry.setState(lifecycleState);
        }

        onDestroyed();
    }

    /**
     * Detach from the view, but maintain presenter state.
     */
    public final void detach() {
        logger.debug("detach({})", screenKey);

        if (layoutState == null) {
            logger.warn("not attached");
            return;
        }

        // Captured before onBeforeDetach, so subclass cleanup can't change what is saved.
        captureLayoutState();

        // user defined clean up
        onBeforeDetach(layoutState);

        layoutState.enabled = false;
        layoutState.clearListeners();
        // From here isAttached is false, so pending runAsync results are dropped.
        layoutState = null;

        onDetached();
    }

    public final void saveState(Bundle savedState) {
        logger.debug("saveState({})", screenKey);

        savedState.putBundle(STATE_ARGS, copyBundle(args));
        savedState.putBundle(STATE_EXTRA, copyBundle(extra));
        savedState.putBundle(STATE_RESULT, copyBundle(result));
        // Works whether attached or detached: either a fresh snapshot or the cached hierarchy.
        savedState.putSparseParcelableArray(STATE_LAYOUT, buildLayoutState());
        savedState.putBundle(STATE_INSTANCE, onSaveInstanceState());
    }

    /**
     * These keys are shared by saveState, createWithResult and attach. Renaming one loses that
     * entry when restoring state saved earlier.
     */
    private static final String STATE_ARGS = "p:args";
    private static final String STATE_EXTRA = "p:extra";
    private static final String STATE_RESULT = "p:result";
    private static final String STATE_LAYOUT = "p:layout";
    private static final String STATE_INSTANCE = "p:instance";

    private static final class MainThreadHandler extends Handler {

        // weak reference to the presenter to avoid leaking it.
        private final WeakReference<MvpPresenter> presenterRef;

        protected MainThreadHandler(MvpPresenter presenter) {
            super(Looper.getMainLooper());
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public final void handleMessage(Message msg) {
            // If the presenter has been collected, the message is silently dropped.
            MvpPresenter model = presenterRef.get();
            if (model != null) {
                model.onMessage(msg);
            }
        }
    }
}
