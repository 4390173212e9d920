package calc.app;

import android.app.Activity;

/**
 * Runs once per launch, before the main activity starts: the version migration.
 */
class AppLauncher {
    private final Activity activity;

    AppLauncher(Activity activity) {
        this.activity = activity;
    }

    void start() {
        new UpdateHelper(activity).checkUpgrade();
    }
}
