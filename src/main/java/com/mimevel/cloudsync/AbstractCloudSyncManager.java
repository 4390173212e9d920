/*
 * Supplies one shared logger named CloudSyncManager to classes in the package through getLog, plus
 * a static hook that hands an activity to a manager.
 */
package com.mimevel.cloudsync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.Activity;


public abstract class AbstractCloudSyncManager {

    private static final Logger log = LoggerFactory.getLogger("CloudSyncManager");

    static void setActivity(AbstractCloudSyncManager manager, Activity activity) {
    }

    static Logger getLog() {
        return log;
    }
}
