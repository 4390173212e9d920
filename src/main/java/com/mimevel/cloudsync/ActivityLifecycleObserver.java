/*
 * Logs the owner's resume, start and stop. On start and stop it also passes the owner, or null, to
 * AbstractCloudSyncManager.setActivity for the manager held in the manager field.
 */
package com.mimevel.cloudsync;

import android.app.Activity;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

class ActivityLifecycleObserver implements DefaultLifecycleObserver {
    AbstractCloudSyncManager manager;

    @Override
    public void onResume(LifecycleOwner owner) {
        AbstractCloudSyncManager.getLog().debug("onResume(owner={})", owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        AbstractCloudSyncManager.getLog().debug("onStart(owner={})", owner);
        // The cast requires the observed owner to be an Activity; any other LifecycleOwner throws
        // ClassCastException here.
        AbstractCloudSyncManager.setActivity(manager, (Activity) owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        AbstractCloudSyncManager.getLog().debug("onStop(owner={})", owner);
        AbstractCloudSyncManager.setActivity(manager, null);
    }
}
