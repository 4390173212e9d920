/*
 * Enumerates the ways an ad request can fail, each constant carrying a fixed human-readable
 * message that toString returns in place of the constant's name.
 */
package app.ads;

import androidx.annotation.RecentlyNonNull;

public enum AdRequestError {
    @RecentlyNonNull INVALID_REQUEST("Invalid Ad request."),
    @RecentlyNonNull NO_FILL("Ad request successful, but no ad returned due to lack of ad inventory."),
    @RecentlyNonNull NETWORK_ERROR("A network error occurred."),
    @RecentlyNonNull INTERNAL_ERROR("There was an internal error.");

    private final String message;

    AdRequestError(String message) {
        this.message = message;
    }

    @RecentlyNonNull
    @Override
    public String toString() {
        return message;
    }
}
