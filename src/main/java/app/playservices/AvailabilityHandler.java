/*
 * Handles messages on a Looper. Message 1 re-checks Play services availability and posts an error
 * notification through the owning GoogleApiAvailability when the status is user-resolvable. Any
 * other message is only logged.
 */
package app.playservices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.base.zap;

@SuppressLint("HandlerLeak")
final class AvailabilityHandler extends zap {
    final GoogleApiAvailability owner;
    private final Context appContext;

    public AvailabilityHandler(GoogleApiAvailability resolver, Context context) {
        // Uses the calling thread's Looper, or the main Looper when the thread has none.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.owner = resolver;
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            default: {
                Log.w("GoogleApiAvailability",
                    new StringBuilder(50).append("Don't know how to handle this message: ") .append(msg.what).toString());
                return;
            }
            // Java still matches this case although it is listed after default, and as the last
            // case it needs no break.
            case 1: {
                final int status = owner.isGooglePlayServicesAvailable(appContext);
                if (owner.isUserResolvableError(status)) {
                    owner.showErrorNotification(appContext, status);
                }
            }
        }
    }
}
