/*
 * Reads the do-not-disturb state from NotificationManager and lets an activity run code each time
 * that state changes. Both need API level 23 or higher: below it the check returns false and no
 * receiver is registered.
 */
package com.mimevel.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class SystemUtil {
    public static boolean isDoNotDisturbActive(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
        // ALL means every notification may interrupt and UNKNOWN means the filter could not be
        // read, so any other filter, such as priority-only, alarms-only or none, counts as active.
        return interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    public static void runOnInterruptionFilterChange(AppCompatActivity activity, Runnable runnable) {
        // Each call registers its own receiver, so calling this twice runs the runnable twice per
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            registerInterruptionFilterReceiver(activity, runnable);
    }

    // The receiver is unregistered again when the activity's lifecycle ends
    private static void registerInterruptionFilterReceiver(AppCompatActivity activity, Runnable runnable) {
        Lifecycle lifecycle = activity.getLifecycle();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive after the lifecycle has dropped below CREATED, as it does
                // when destroyed, are ignored.
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED))
                    runnable.run();
            }
        };

        activity.registerReceiver(receiver, new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));

        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                // Pairs with the registerReceiver call above, so the receiver does not outlive the
                // activity.
                activity.unregisterReceiver(receiver);
            }
        });
    }

}
