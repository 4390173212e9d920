/*
 * Shows one screen at a time inside a FrameLayout and switches between Locations as the Navigator
 * reports transitions. Each reported transition is queued and drained by runTransitions. For each
 * one, the outgoing presenter's state is saved, the current presenter is destroyed, and a new
 * presenter and view are built in a fresh scope over ContainerFactory. After the loop, only the
 * screen shown before the run gets exit callbacks, only the final one gets enter callbacks, and
 * the views are swapped, animated if a subclass supplies animators. Instance state goes through
 * the ContainerState.
 */
package app.mvp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mimevel.calcudoku.R;

import app.navigation.Direction;
import app.navigation.Navigator;
import app.navigation.ParcelUtil;
import app.navigation.Transition;

import app.scope.ChainedScope;
import app.scope.ContextScope;
import app.scope.Scope;
import app.scope.ScopeBuilder;

import app.util.AnimatorUtil;
import app.util.Injector;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenContainer {
    private static final Logger LOG = LoggerFactory.getLogger("ViewManager");
    protected final FrameLayout container;
    protected final ContainerState stateManager;
    protected final Navigator flow;
    private final Scope serviceProvider;
    private final PresenterHost services;
    protected final AppCompatActivity activity;
    private Location currentLocation;
    private MvpPresenter currentPresenter;
    private View currentView;
    private TransitionListener listener;
    /**
     * True while runTransitions drains the queue; a transition added meanwhile, for example by a
     * presenter during its creation, is left to the running loop instead of starting a nested run.
     */
    private boolean transitionRunning = false;
    /**
     * Holds at most one transition, because addTransition rejects a new one while another still
     * waits.
     */
    private final Deque<Transition> pendingTransitions = new ArrayDeque<>();
    private final TransitionState transitionState = new TransitionState();
    /**
     * Inflated animators keyed by resource id; callers only ever receive clones, so the cached one
     * is never started.
     */
    private final Map<Integer, Animator> animatorCache = new HashMap<>();
    /**
     * Navigator callbacks: a new transition enters the queue, and a save request goes to the
     * current presenter.
     */
    private final Navigator.NavigatorListener callbacks = new Navigator.NavigatorListener() {
        @Override
        public void onNewTransition(Transition transition) {
            addTransition(transition);
        }

        @Override
        public void onSaveEntry(ParcelUtil location, Bundle result) {
            saveLocation((Location) location, result);
        }
    };

    /**
     * Binds the given presenter under scopeKey in a new ContextScope built over that presenter's
     * context.
     */
    public ScreenContainer(AppCompatActivity host, FrameLayout root, MvpPresenter presenter, String scopeKey) {
        this(host, root, presenter, createScope(presenter, scopeKey));
    }

    protected ScreenContainer(final AppCompatActivity host, final FrameLayout root,
                              Scope s, PresenterHost services) {
        this(host, root, services, s);
        // Rejects a root whose context already resolves to a Scope; the check runs only after the
        // private constructor has built the navigator and state holder.
        if (Scope.find(root.getContext()) != null)
            throw new IllegalArgumentException();
    }

    private ScreenContainer(final AppCompatActivity host, final FrameLayout root,
                            PresenterHost services, Scope s) {
        if (host == null)
            throw new IllegalArgumentException();
        if (services == null)
            throw new IllegalArgumentException();
        activity = host;
        this.services = services;
        // Presenter scopes built in showLocation start from this factory, which supplies the
        // navigator, state holder, activity, application and container view.
        this.serviceProvider = new ContainerFactory(s);
        container = root;
        flow = new Navigator(callbacks);
        // Must follow the flow and serviceProvider assignments, because createStateHolder hands
        // the navigator over and injects from the scope.
        stateManager = createStateHolder();
    }

    protected void configureScope(Location loc, ScopeBuilder sb) {
    }

    /**
     * Null means no animation; animateViews uses only the enter animator when moving forward or
     * replacing, and only the exit animator when going back, to decide whether the swap animates.
     */
    protected Animator createEnterAnimator(Location from, Location to, Direction direction) {
        return null;
    }

    protected Animator createExitAnimator(Location from, Location to, Direction direction) {
        return null;
    }

    /**
     * Returns true when the back press was handled, either by the presenter's onBackPressed or by
     * the state holder stepping the navigator back. Calling it can therefore navigate.
     */
    public boolean canGoBack() {
        if (currentPresenter instanceof BackHandler && ((BackHandler) currentPresenter).onBackPressed())
            return true;
        return stateManager.handleBackward(currentLocation);
    }

    public boolean canGoForward() {
        // A ready presenter returns true without navigating; otherwise the state holder may move
        // the navigator up to its parent entry.
        if (currentPresenter instanceof Readiness && ((Readiness) currentPresenter).isReady())
            return true;
        return stateManager.handleForward(currentLocation);
    }

    protected Animator prepareAnimator(Animator animator) {
        AnimatorUtil.prepare(animator);
        return animator;
    }

    public void restoreInstanceState(Parcelable state, ClassLoader loader) {
        if (state == null)
            return;
        stateManager.restoreState(state, loader);
    }

    public Parcelable saveInstanceState() {
        return stateManager.saveState();
    }

    public void setHistory(List<Location> history) {
        flow.setAll(history);
    }

    protected final void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        stateManager.onPermissionResult(requestCode, permissions, grantResults);
    }

    protected void onLocationEntering(Location loc, Direction direction, MvpPresenter presenter, View view) {
        stateManager.onLocationEnter(loc, direction);
    }

    protected void onLocationExiting(Location loc, Direction direction, MvpPresenter presenter, View view) {
        stateManager.onLocationExit(loc, direction);
    }

    protected void onLocationShown(Location loc, Direction direction, MvpPresenter presenter, View view) {
    }

    protected View createView(Location loc) {
        int layoutId = loc.getLayoutId(activity);
        // Inflated with the container as parent, which supplies layout params, but not attached;
        // swapViews adds the view later.
        return LayoutInflater.from(container.getContext()).inflate(layoutId, container, false);
    }

    protected ContainerState createState() {
        return new ContainerState();
    }

    private void openLocation(Location loc, Direction direction, Bundle resultBundle) {
        LOG.debug("openLocation({}, {})", loc, direction);
        // Only a backward move collects the leaving presenter's result, and that result is handed
        // to the screen being returned to.
        ResultInfo resultInfo = popLocation(direction == Direction.BACKWARD);
        showLocation(loc, direction, resultBundle, resultInfo);
    }

    protected MvpPresenter createPresenter(Context lifecycle, Location loc) {
        return loc.createPresenter(lifecycle);
    }

    /**
     * A ResultInfo exists only when the presenter left a non-empty result bundle; it pairs that
     * bundle with the location that produced it.
     */
    private ResultInfo getRestoreState() {
        if (currentPresenter == null)
            return null;
        Bundle result = currentPresenter.result;
        return result != null && !result.isEmpty() ? new ResultInfo(currentLocation, result) : null;
    }

    protected ResultInfo popLocation(boolean restoreOnReturn) {
        Location existing = currentLocation;
        MvpPresenter presenter = currentPresenter;
        View view = currentView;
        if (existing == null) {
            return null;
        }
        // A presenter whose view was never created was never attached, so it is only destroyed.
        if (view != null) {
            presenter.detach();
        }
        presenter.destroy();
        // Read after destroy, so a result set while destroying is included. It must also come
        // before the fields below are cleared, because getRestoreState reads them.
        ResultInfo restore = restoreOnReturn ? getRestoreState() : null;
        currentLocation = null;
        currentPresenter = null;
        currentView = null;
        return restore;
    }

    protected MvpPresenter getPresenter() {
        return currentPresenter;
    }

    public Navigator getFlow() {
        return flow;
    }

    protected final boolean isForward(Direction direction) {
        return direction == Direction.FORWARD ||
                direction == Direction.REPLACE;
    }

    private void showLocation(Location loc, Direction direction, Bundle restore, ResultInfo resultInfo) {
        // Each location gets a fresh scope, and its Direction binding tells the presenter how the
        // screen was reached.
        ScopeBuilder sb = new ScopeBuilder(serviceProvider);
        sb.bind(Direction.class, direction);
        configureScope(loc, sb);
        Context lifecycle = sb.buildContext();
        MvpPresenter presenter = createPresenter(lifecycle, loc);
        if (presenter == null) {
            throw new IllegalStateException("Presenter required for location " + loc);
        }
        // Set before creation so that a save requested while the presenter is being created passes
        // saveLocation's check.
        currentLocation = loc;
        currentPresenter = presenter;
        currentView = null;
        int transitions = pendingTransitions.size();
        presenter.createWithResult(activity, loc, services, sb, restore, resultInfo);
        // The presenter queued another transition while being created, so its layout is never shown
        if (pendingTransitions.size() > transitions) {
            LOG.debug("not creating layout for {}", loc);
            return;
        }
        View view = createView(loc);
        currentView = view;
        notifyViewCreated(loc, direction, presenter, view);
        // attach runs after the listeners have seen the view, with the same restore bundle that
        // was given to createWithResult.
        presenter.attach(view, restore);
    }

    private void notifyViewCreated(Location loc, Direction direction, MvpPresenter presenter, View view) {
        onLocationShown(loc, direction, presenter, view);
        if (listener != null)
            listener.onLocationShown(loc, direction, presenter, view);
    }

    private void performTransition(Transition transition, Direction direction) {
        LOG.debug("performTransition {}", transition);
        // Saving comes before opening because saveLocation accepts only the current location, and
        // openLocation pops it.
        final Location saveLocation = (Location) transition.getSaveLocation();
        // A transition may carry no entry to save, but the location to open is mandatory.
        if (saveLocation != null) {
            saveLocation(saveLocation, transition.consumeSaveBundle());
        }
        final Location openLocation = (Location) transition.getOpenLocation();
        if (openLocation == null)
            throw new IllegalStateException();
        openLocation(openLocation, direction, transition.getOpenBundle());
        LOG.debug("/performTransition {}", transition);
    }

    private void tearDownLocation(Location loc, Direction direction, MvpPresenter presenter, View view) {
        // Nothing was shown before the first transition, so there is nothing to tear down; a
        // location without a presenter throws.
        if (loc == null)
            return;
        if (presenter == null)
            throw new IllegalStateException();
        services.unregister(presenter);
        onLocationExiting(loc, direction, presenter, view);
        if (listener != null)
            listener.onLocationLeft(loc, direction, presenter, view);
    }

    private void bindLocation(Location loc, Direction direction, MvpPresenter presenter, View view) {
        if (loc == null)
            return;
        if (presenter == null)
            throw new IllegalStateException();
        services.register(presenter);
        onLocationEntering(loc, direction, presenter, view);
        if (listener != null)
            listener.onLocationEntered(loc, direction, presenter, view);
    }

    private void saveLocation(Location loc, Bundle bundle) {
        LOG.debug("saveLocation({})", loc);
        // Only the live presenter can save; performTransition arranges for the save to run before
        // the location is popped.
        if (loc != currentLocation) {
            throw new IllegalStateException("Expected: " + currentLocation + ", actual: " + loc);
        }
        currentPresenter.saveState(bundle);
    }

    private ContainerState createStateHolder() {
        ContainerState stateManager = createState();
        // The navigator must be set before injection and onCreate, since either may use it.
        stateManager.flowManager = this.flow;
        Injector.inject(stateManager, this.serviceProvider);
        stateManager.onCreate();
        return stateManager;
    }

    private void addTransition(Transition transition) {
        LOG.debug("addTransition({})", transition);
        // The loop removes each transition before performing it, so one nested addition per step
        // is allowed and a second one throws.
        if (pendingTransitions.size() > 0) {
            throw new IllegalStateException();
        }
        pendingTransitions.addLast(transition);
        if (!transitionRunning) {
            runTransitions();
        }
        LOG.debug("/addTransition({})", transition);
    }

    private void runTransitions() {
        transitionRunning = true;
        // The screen shown before this run; screens created and destroyed inside the loop never
        // get register, unregister, enter or exit calls.
        Location originalLocation = currentLocation;
        MvpPresenter originalPresenter = currentPresenter;
        View originalView = currentView;
        // Directions accumulate across the whole run, so FORWARD then BACKWARD gives depth 1 then
        // 0, which reads as REPLACE.
        transitionState.reset();
        while (!pendingTransitions.isEmpty()) {
            Transition transition = pendingTransitions.removeFirst();
            List<Direction> directions = transition.getDirections();
            transitionState.applyAll(directions);
            Direction direction = transitionState.getDirection();
            performTransition(transition, direction);
        }
        Direction direction = transitionState.getDirection();
        tearDownLocation(originalLocation, direction, originalPresenter, originalView);
        bindLocation(currentLocation, direction, currentPresenter, currentView);
        swapViews(originalView, originalLocation, currentView, currentLocation, direction);
        // Skips drawable state animations on the new view so it appears in its final state.
        currentView.jumpDrawablesToCurrentState();
        transitionRunning = false;
    }

    private void swapViews(View oldView, Location oldLocation, View newView, Location newLocation, Direction direction) {
        // Removes every child and cancels its running animator, so views left over from an
        // interrupted swap are cleared first.
        clearViews();
        if (oldView == null) {
            container.addView(newView);
        } else {
            // The old view was just detached by clearViews; it is added again below only when an
            // animation needs it.
            cancelAnimation(oldView);
            animateViews(oldView, oldLocation, newView, newLocation, direction);
        }
    }

    private void cancelAnimation(View v) {
        Animator animator = (Animator) v.getTag(R.id.tag_animator);
        if (animator != null) {
            v.setTag(R.id.tag_animator, null);
            animator.cancel();
            animator.removeAllListeners();
        }
    }

    private void clearViews() {
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = container.getChildAt(i);
            cancelAnimation(v);
        }
        container.removeAllViews();
    }

    private void animateViews(View oldView, Location oldLocation, View newView, Location newLocation, Direction direction) {
        boolean forward = isForward(direction);
        final Animator enterAnim = createEnterAnimator(oldLocation, newLocation, direction);
        final Animator exitAnim = createExitAnimator(oldLocation, newLocation, direction);
        // Forward and replace moves put the new view on top and play its enter animator; backward
        // moves keep the old view on top for its exit animator. If the chosen animator is null,
        // the swap is immediate even when the other one exists.
        final Animator anim = forward ? enterAnim : exitAnim;
        if (anim == null) {
            container.addView(newView);
        } else {
            if (forward) {
                container.addView(oldView);
                container.addView(newView);
                // With a start delay, the new view stays hidden until the listener below makes it
                // visible at the animation's start.
                if (anim.getStartDelay() > 0) {
                    newView.setVisibility(View.GONE);
                }
            } else {
                container.addView(newView);
                container.addView(oldView);
            }
            runAnimator(enterAnim, newView);
            runAnimator(exitAnim, oldView);
            final Animator finalAnim = anim;
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    newView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The old view is removed only when the animation ends; after a cancel it
                    // stays until the next clearViews.
                    container.removeView(oldView);
                    finalAnim.removeAllListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    finalAnim.removeAllListeners();
                }
            });
        }
    }

    private void runAnimator(Animator animator, View view) {
        // Without an animator, the view's x and y are reset to 0, which clears offsets a previous
        // animation may have left.
        if (animator == null) {
            if (view != null) {
                view.setX(0);
                view.setY(0);
            }
            return;
        }
        // A still-running animator is ended before it is restarted; the tag lets cancelAnimation
        // find it later.
        if (animator.isRunning()) {
            animator.end();
        }
        animator.setTarget(view);
        animator.start();
        view.setTag(R.id.tag_animator, animator);
    }

    protected <P extends Scope> P getService() {
        // The factory's parent scope, cast unchecked to whatever type the caller expects.
        return (P) serviceProvider.getParent();
    }

    protected PresenterHost getStore() {
        return services;
    }

    protected final Animator loadAnimator(int animatorId) {
        // Each id is inflated and prepared once; every call returns a clone, so several views can
        // run the same animation.
        return animatorCache.computeIfAbsent(animatorId, this::inflateAnimator).clone();
    }

    private Animator inflateAnimator(Integer animatorId) {
        return prepareAnimator(AnimatorInflater.loadAnimator(activity, animatorId));
    }

    private static ContextScope createScope(MvpPresenter presenter, String scopeKey) {
        ContextScope myScope = new ContextScope(presenter.getContext());
        myScope.bind(scopeKey, MvpPresenter.class, presenter);
        return myScope;
    }

    private class ContainerFactory extends ChainedScope {
        public ContainerFactory(Scope p) {
            super(p);
        }

        @Override
        protected Object provide(Scope s, Object key, Class<?> cls) {
            // Checked in order: the navigator by exact class, the state holder for any type it is
            // an instance of, then the activity or application. Null means this scope does not
            // provide the type.
            if (cls == Navigator.class) {
                return flow;
            }
            if (cls.isInstance(stateManager)) {
                return stateManager;
            }
            if (Activity.class.isAssignableFrom(cls)) {
                if (cls.isInstance(activity)) {
                    return activity;
                }
            } else if (Application.class.isAssignableFrom(cls)) {
                Application app = activity.getApplication();
                if (cls.isInstance(app)) {
                    return app;
                }
            }
            return null;
        }

        @Override
        protected Object provideNamed(Scope s, Object key, Class<?> cls, String name) {
            // The container is offered only for the ViewGroup type under this exact name.
            if (cls == ViewGroup.class && "vm:containerView".equals(name)) {
                return container;
            }
            return null;
        }
    }

    // Folds the directions of the queued transitions into one effective direction
    private static final class TransitionState {
        /**
         * depth counts net forward steps; replaced and restored are sticky flags, and once either
         * is set, later steps no longer change depth.
         */
        private int depth = 0;
        private boolean replaced = false;
        private boolean restored = false;

        private void decrement() {
            if (replaced || restored)
                return;
            depth--;
        }

        private void increment() {
            if (replaced || restored)
                return;
            // A forward step after going below zero makes the run a replacement: BACKWARD then
            // FORWARD gives depth -1, then REPLACE.
            if (depth < 0) {
                replaced = true;
                return;
            }
            depth++;
        }

        private void markReplace() {
            if (restored)
                return;
            // A replace after net forward steps keeps the FORWARD result; at depth 0 or below it
            // marks a replacement, so BACKWARD then REPLACE yields REPLACE.
            if (depth > 0)
                return;
            replaced = true;
        }

        private void markRestore() {
            restored = true;
        }

        private void applyTransition(Direction direction) {
            switch (direction) {
                case FORWARD:
                    increment();
                    break;
                case BACKWARD:
                    decrement();
                    break;
                case REPLACE:
                    markReplace();
                    break;
                case RESTORE:
                    markRestore();
                    break;
                default:
                    throw new IllegalStateException();
            }
        }

        public Direction getDirection() {
            if (restored)
                return Direction.RESTORE;
            else if (replaced)
                return Direction.REPLACE;
            else if (depth == 0)
                return Direction.REPLACE;
            else if (depth < 0)
                return Direction.BACKWARD;
            else
                return Direction.FORWARD;
        }

        public void reset() {
            depth = 0;
            replaced = false;
            restored = false;
        }

        public void applyAll(List<Direction> directions) {
            for(Direction direction : directions) {
                applyTransition(direction);
            }
        }
    }
}
