package ui.pager;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.navigation.ParcelUtil;
import calc.presenter.PuzzleTutorialPresenter;
import app.scope.ContextScope;
import app.scope.Scope;

/**
 * Pager adapter whose pages are presenters keyed by Location. Each location gets its own bundle
 * of presenter state in savedState. That bundle outlives the page being destroyed, so a page that
 * is instantiated again gets its previous state back.
 */
public abstract class PresenterPagerAdapter extends PagerAdapter {

    private final MvpPresenter parentPresenter;
    private final Context context;
    private final Scope presenterScope;
    private final AppCompatActivity activity;
    private MvpPresenter currentPresenter;
    private PresenterPagerAdapter.SavedState savedState =
            new PresenterPagerAdapter.SavedState();

    /**
     * presenters and presenterLocations are the two directions of one mapping. Every put and
     * remove must touch both, or getItemPosition and destroyItem stop agreeing. Location is a HashMap key
     * here, so its equals and hashCode decide page identity.
     */
    private final Map<Location, MvpPresenter> presenters =
            new HashMap<>();
    private final Map<MvpPresenter, Location> presenterLocations =
            new HashMap<>();

    /**
     * Throws IllegalArgumentException when parent is null. It also throws when the context chain
     * ends before an AppCompatActivity is found.
     */
    protected PresenterPagerAdapter(Context context, MvpPresenter parent) {
        if (parent == null)
            throw new IllegalArgumentException();

        ContextScope scope = new ContextScope(context);
        // Every page presenter receives presenterScope in create, so the parent is reachable from
        // each page.
        scope.bind("ppa:adapterParent", MvpPresenter.class, parent);

        this.parentPresenter = parent;
        this.presenterScope = scope;
        this.context = this.presenterScope.getContext();

        // Find the activity, which may be several levels up in the context-wrapper chain
        Context current = context;
        // Walks getBaseContext through the wrapper chain. A base context that is null, or is not a
        // ContextWrapper, ends the walk with IllegalArgumentException.
        while (!(current instanceof AppCompatActivity)) {
            if (current instanceof ContextWrapper) {
                current = ((ContextWrapper) current).getBaseContext();
            } else {
                throw new IllegalArgumentException();
            }
        }
        this.activity = (AppCompatActivity) current;
    }

    /**
     * Ignores position by default. Returning null here makes instantiateItem throw.
     */
    protected MvpPresenter createPresenter(Location location, int position) {
        return location.createPresenter(this.context);
    }

    /**
     * Must return an equal Location for the same page on every call. Lookups, duplicate checks
     * and saved bundles all rely on equals.
     */
    protected abstract Location getLocation(int position);

    private List<Location> buildLocationList() {
        List<Location> locations = new ArrayList<>();

        final int count = getCount();
        for (int i = 0; i < count; i++) {
            locations.add(getLocation(i));
        }

        return locations;
    }

    /**
     * Drops bundles for locations no longer at any position. If such a location is added back
     * later, it starts with an empty bundle.
     */
    private void pruneSavedState() {
        List<Location> locations = buildLocationList();
        this.savedState.retainLocations(locations);
    }

    /**
     * getBundle creates the bundle when absent. The presenter fills it in place, and the same
     * object is later handed to create and attach.
     */
    private void savePresenterState(Location location, MvpPresenter presenter) {
        // Create a container bundle in savedState for the presenter's saved state
        Bundle bundle = this.savedState.getBundle(location);
        presenter.saveState(bundle);
    }

    /**
     * Covers only live pages. Pages already destroyed saved their state in destroyItem.
     */
    private void saveAllPresenters() {
        for (Map.Entry<Location, MvpPresenter> entry: presenters.entrySet()) {
            savePresenterState(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Calls super.notifyDataSetChanged() first, then prunes saved state to the current locations.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        pruneSavedState();
    }

    /**
     * Scans every position, so each call costs getCount() calls to getLocation. The first equal location
     * wins. Returns POSITION_NONE for an unknown presenter or a location that is gone.
     */
    @Override
    public final int getItemPosition(Object object) {
        MvpPresenter presenter = (MvpPresenter) object;
        Location location = presenterLocations.get(presenter);

        if (location == null)
            return POSITION_NONE;

        final int count = getCount();
        for (int i=0; i<count; i++) {
            if (location.equals(getLocation(i))) {
                return i;
            }
        }

        // Must not be attached
        return POSITION_NONE;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        Location location = getLocation(position);
        // Two positions with equal locations cannot be live at once.
        if (this.presenters.containsKey(location)) {
            throw new IllegalStateException(
                    "Location " + location + " has already been instantiated. " +
                            "Consider overriding Location.equals().");
        }

        MvpPresenter presenter = this.createPresenter(location, position);
        if (presenter == null) {
            throw new IllegalStateException("Presenter required for location " + location);
        }

        this.presenters.put(location, presenter);
        this.presenterLocations.put(presenter, location);

        // Inflate the view as a child of the container
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflates with attachToRoot false so the container only supplies layout params. The view
        // is then added explicitly.
        View itemView = inflater.inflate(location.getLayoutId(activity), container, false);
        container.addView(itemView);

        // Attach the presenter to the view
        Bundle bundle = this.savedState.getBundle(location);
        presenter.create(activity, location, this.parentPresenter, this.presenterScope, bundle);
        presenter.attach(itemView, bundle);
        return presenter;
    }

    /**
     * Does nothing unless the primary presenter changes. The old presenter is deactivated and
     * unregistered before the new one is set. The new one is activated and registered only after
     * onPrimaryPresenterSet runs. A null object leaves nothing registered.
     */
    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        MvpPresenter presenter = (MvpPresenter) object;
        if (presenter == this.currentPresenter)
            return;

        if (this.currentPresenter instanceof PuzzleTutorialPresenter)
            ((PuzzleTutorialPresenter) this.currentPresenter).setActive(false);

        if (this.currentPresenter != null)
            this.parentPresenter.unregister(this.currentPresenter);

        this.currentPresenter = presenter;
        this.onPrimaryPresenterSet(container, position, presenter);

        if (this.currentPresenter instanceof PuzzleTutorialPresenter)
            ((PuzzleTutorialPresenter) this.currentPresenter).setActive(true);

        if (this.currentPresenter != null)
            this.parentPresenter.register(this.currentPresenter);
    }

    @Override
    public final void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    /**
     * Runs with currentPresenter already updated, before it is activated or registered.
     */
    protected void onPrimaryPresenterSet(ViewGroup container, int position, MvpPresenter presenter) {
    }

    /**
     * Throws IllegalStateException for a presenter this adapter does not track. State is saved
     * before detach and destroy. If getView is null, the view steps are skipped, but the maps
     * are still cleared.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        MvpPresenter presenter = (MvpPresenter) object;
        Location location = this.presenterLocations.get(presenter);

        if (location == null)
            throw new IllegalStateException();

        // Save presenter state.
        savePresenterState(location, presenter);

        // Unattach the presenter from the view.
        View itemView = presenter.getView();
        if (itemView != null) {
            presenter.detach();
            presenter.destroy();
            container.removeView(itemView);
        }

        this.presenters.remove(location);
        this.presenterLocations.remove(presenter);
    }

    @Override
    public final void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        MvpPresenter presenter = (MvpPresenter) object;
        // Identity comparison against the presenter's own view.
        return view == presenter.getView();
    }

    /**
     * Returns null when the page at position is not instantiated, or when getLocation returns
     * null.
     */
    public MvpPresenter getPresenter(int position) {
        Location location = getLocation(position);
        return (location == null) ? null : this.presenters.get(location);
    }

    protected abstract void restoreAdapterState(Parcelable parcelable, ClassLoader classLoader);

    protected abstract Parcelable saveAdapterState();

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        // Expects the object returned by saveState(); anything else fails the cast. Replaces all bundles,
        // and pages instantiated afterwards read from them.
        this.savedState = (SavedState) state;
        Parcelable adapterState = SavedState.getAdapterState(savedState);
        restoreAdapterState(adapterState, loader);
    }

    @Override
    public final Parcelable saveState() {
        saveAllPresenters();

        Parcelable adapterState = saveAdapterState();
        SavedState.setAdapterState(savedState, adapterState);

        return savedState;
    }

    // Holds a bundle per location for presenter state, plus the subclass's own state.
    private static final class SavedState implements Parcelable {
        private Parcelable adapterState;

        private final Map<Location, Bundle> bundles = new HashMap<>();

        private SavedState() {
        }

        /**
         * The location is unused; this signature only fits computeIfAbsent.
         */
        private static Bundle createBundle(Location location) {
            return new Bundle();
        }

        public Bundle getBundle(Location location) {
            return bundles.computeIfAbsent(location, SavedState::createBundle);
        }

        public void retainLocations(List<Location> locations) {
            bundles.keySet().retainAll(locations);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Layout is count, then a location and a bundle per entry, then adapterState. The parcel
         * constructor must read in exactly this order.
         */
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(bundles.size());
            for (Map.Entry<Location, Bundle> entry: bundles.entrySet()) {
                parcel.writeParcelable(ParcelUtil.toParcelable(entry.getKey()), 0);
                parcel.writeBundle(entry.getValue());
            }
            parcel.writeParcelable(adapterState, 0);
        }

        static Parcelable getAdapterState(PresenterPagerAdapter.SavedState savedState) {
            return savedState.adapterState;
        }

        static void setAdapterState(PresenterPagerAdapter.SavedState savedState, Parcelable parcelable) {
            savedState.adapterState = parcelable;
        }

        /**
         * The class loader is null when the one-argument createFromParcel is used.
         */
        SavedState(Parcel parcel, ClassLoader classLoader) {
            final int size = parcel.readInt();
            for (int i = 0; i < size; i++) {
                Parcelable parcelable = parcel.readParcelable(classLoader);
                Location location = (Location) ParcelUtil.fromParcelable(parcelable);
                Bundle bundle = parcel.readBundle(classLoader);
                this.bundles.put(location, bundle);
            }
            this.adapterState = parcel.readParcelable(classLoader);
        }

        public static final Parcelable.Creator<PresenterPagerAdapter.SavedState> CREATOR =
                new Parcelable.ClassLoaderCreator<PresenterPagerAdapter.SavedState>() {

                    @Override
                    public PresenterPagerAdapter.SavedState createFromParcel(Parcel parcel) {
                        return new PresenterPagerAdapter.SavedState(parcel, null);
                    }

                    @Override
                    public PresenterPagerAdapter.SavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
                        return new PresenterPagerAdapter.SavedState(parcel, classLoader);
                    }

                    @Override
                    public PresenterPagerAdapter.SavedState[] newArray(int i) {
                        return new PresenterPagerAdapter.SavedState[i];
                    }
                };
    }
}
