package app.connection;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;

public class StatusConverter {
    public static d4.b_2 fromStatus(@RecentlyNonNull Status status) {
        // Wraps the status in d4.i_2 when status.e() is true, otherwise in d4.b_2.
        return status.e() ? new d4.i_2(status) : new d4.b_2(status);
    }
}
