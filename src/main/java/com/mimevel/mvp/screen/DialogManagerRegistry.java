/*
 * Keeps one DialogManager per Location and carries their saved dialog states through a
 * save/restore cycle. saveState stores each manager's non-null Bundle under paired keys "loc<n>"
 * and "ds<n>", with n counting from 0 without gaps. restoreState reads those pairs back until the
 * first missing location. A state whose location has no registered manager yet is parked in
 * pendingStates and handed over when register is later called for an equal Location, so
 * restoreState may run before or after registration.
 */
package com.mimevel.mvp.screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.os.Bundle;

import app.mvp.Location;
import app.navigation.ParcelUtil;

import java.util.HashMap;
import java.util.Map;

class DialogManagerRegistry {
    private static final Logger log = LoggerFactory.getLogger("DialogManagers");

    private final Map<Location, DialogManager> managers = new HashMap<>();
    // States restored for locations whose manager has not registered yet
    private Map<Location, Bundle> pendingStates;

    public void register(DialogManager manager) {
        Location location = manager.getLocation();
        log.debug("register({})", location);

        // Locations are compared by equals and hashCode, so two managers whose locations are equal
        // collide here even if they are different objects.
        if (managers.containsKey(location)) {
            throw new IllegalStateException(
                    "Location " + location + " already has a dialog manager" +
                            " - consider overwriting Location.equals");
        }

        managers.put(location, manager);

        // The parked state is removed once delivered, so a later registration of an equal location
        // does not receive it again.
        if (pendingStates != null && pendingStates.containsKey(location)) {
            Bundle state = pendingStates.remove(location);
            manager.restoreState(state);
        }
    }

    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }

        // Indices must be contiguous; a gap ends the scan and any later pairs are never read.
        int i = 0;
        while (true) {
            Location location = ParcelUtil.fromParcelable(state.getParcelable("loc" + i));
            if (location == null) {
                break;
            }

            Bundle dialogState = state.getBundle("ds" + i);
            DialogManager manager = managers.get(location);

            if (manager == null) {
                if (pendingStates == null) {
                    pendingStates = new HashMap<>();
                }

                pendingStates.put(location, dialogState);
            } else {
                manager.restoreState(dialogState);
            }

            i++;
        }
    }

    public Bundle saveState() {
        int i = 0;
        Bundle state = null;

        for (Map.Entry<Location, DialogManager> entry : managers.entrySet()) {
            DialogManager manager = entry.getValue();
            Bundle dialogState = manager.saveState();

            // Managers returning null are skipped without using up an index, which keeps the keys
            // contiguous for restoreState; e.g. three managers where the second returns null give
            // loc0/ds0 and loc1/ds1.
            if (dialogState != null) {
                if (state == null) {
                    state = new Bundle();
                }

                Location location = entry.getKey();
                state.putParcelable("loc" + i, ParcelUtil.toParcelable(location));
                state.putBundle("ds" + i, dialogState);
                i++;
            }
        }

        // Null when no manager had any state to save.
        return state;
    }

    public void unregister(DialogManager manager) {
        Location location = manager.getLocation();
        log.debug("unregister({})", location);

        // Removal is by location only; any state still parked for that location stays in
        // pendingStates.
        managers.remove(location);
    }
}
