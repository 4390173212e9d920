package ui.pager;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.mvp.Location;
import app.mvp.MvpPresenter;
import app.navigation.ParcelUtil;

/**
 * Pages are an ordered list of locations. The list is created on first use, so it is empty rather
 * than null before then.
 */
public class LocationPagerAdapter extends PresenterPagerAdapter {

    private List<Location> locations;

    public LocationPagerAdapter(Context context, MvpPresenter parent) {
        super(context, parent);
    }

    private List<Location> getLocations() {
        if (this.locations == null)
            this.locations = new ArrayList<>();
        return this.locations;
    }

    /**
     * Appends, then calls notifyDataSetChanged(), which also prunes saved bundles. Adding a location equal to an
     * existing one makes instantiateItem throw once both pages are live.
     */
    public void addLocations(Location... locations) {
        this.getLocations().addAll(Arrays.asList(locations));
        notifyDataSetChanged();
    }

    public int getLocationCount() {
        return getLocations().size();
    }

    @Override
    protected Location getLocation(int position) {
        return this.getLocations().get(position);
    }

    @Override
    public int getCount() {
        return this.getLocations().size();
    }

    @Override
    protected void restoreAdapterState(Parcelable parcelable, ClassLoader classLoader) {
        Bundle bundle = (Bundle) parcelable;

        // Set before reading so the Location parcelables can be resolved. Replaces the whole
        // list, then calls notifyDataSetChanged().
        bundle.setClassLoader(classLoader);

        this.locations = ParcelUtil.fromParcelableList(
                bundle.getParcelableArrayList("pages"));
        notifyDataSetChanged();
    }

    @Override
    protected Parcelable saveAdapterState() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("pages",
                ParcelUtil.toParcelableList(this.locations));
        return bundle;
    }
}
