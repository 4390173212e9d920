package com.mimevel.mvp.screen;

/**
 * Implemented by a presenter to hear the activity pause and resume.
 */
public interface ActivityCallbacks {
    void onActivityPaused();

    void onActivityResumed();
}
