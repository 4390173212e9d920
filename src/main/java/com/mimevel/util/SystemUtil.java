package com.mimevel.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.h_2;

public class SystemUtil {
    public static boolean isDoNotDisturbActive(Context context) {
        // Interruption filters exist only from API 23, so on older systems Do Not Disturb always
        // reads as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
        // Every filter except ALL (nothing filtered) and UNKNOWN counts as active, for example
        // PRIORITY, ALARMS or NONE.
        return interruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
                interruptionFilter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    public static void runOnInterruptionFilterChange(androidx.appcompat.app.c_2 activity, Runnable runnable) {
        // Below API 23 no receiver is registered and the runnable never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            registerInterruptionFilterReceiver(activity, runnable);
    }

    // The receiver is unregistered again when the activity's lifecycle ends
    private static void registerInterruptionFilterReceiver(androidx.appcompat.app.c_2 activity, Runnable runnable) {
        h_2 lifecycle = activity.a();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (lifecycle.b().b(h_2.c_2.CREATED))
                    runnable.run();
            }
        };

        // The receiver is registered on the activity, so it must be unregistered through that same
        // activity, as the observer below does.
        activity.registerReceiver(receiver, new IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));

        lifecycle.a(new androidx.lifecycle.c_2() {
            @Override
            public void b(androidx.lifecycle.o_2 owner) {
                activity.unregisterReceiver(receiver);
            }

            @Override
            public void a(androidx.lifecycle.o_2 owner) {
                androidx.lifecycle.b_2.d(this, owner);
            }

            @Override
            public void c(androidx.lifecycle.o_2 owner) {
                androidx.lifecycle.b_2.a(this, owner);
            }

            @Override
            public void e(androidx.lifecycle.o_2 owner) {
                androidx.lifecycle.b_2.c(this, owner);
            }

            @Override
            public void f(androidx.lifecycle.o_2 owner) {
                androidx.lifecycle.b_2.e(this, owner);
            }

            @Override
            public void g(androidx.lifecycle.o_2 owner) {
                androidx.lifecycle.b_2.f(this, owner);
            }
        });
    }

}
