package com.mimevel.cloudsync;

import android.app.Activity;

import i7.b_2;
import i7.c_2;

public abstract class AbstractCloudSyncManager {

    private static final b_2 log = c_2.i("CloudSyncManager");

    static void setActivity(AbstractCloudSyncManager manager, Activity activity) {
    }

    /**
     * Package-private accessor so ActivityLifecycleObserver in this package writes through the
     * same log object.
     */
    static b_2 getLog() {
        return log;
    }
}
