/*
 * Re-exports one string resource id from R under a neutral name.
 */
package app.playservices;

import com.mimevel.calcudoku.R;

public final class ErrorStrings {
    public static final int errorStringId = R.string.common_google_play_services_error_notification_requested_by_msg;
}
