package app.connection;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class StatusConverter {
    public static ApiException fromStatus(@RecentlyNonNull Status status) {
        // Wraps the status in ResolvableApiException when it has a resolution, otherwise in ApiException.
        return status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status);
    }
}
