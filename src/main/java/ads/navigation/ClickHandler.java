package ads.navigation;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.internal.ads.vh0;
import com.google.android.gms.internal.ads.wk0;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import p3.g2_2;

/**
 * Forwards click navigation to a delegate or to the configured fallback URLs.
 */
@ParametersAreNonnullByDefault
public final class ClickHandler {

  private final Context context;
  private final vh0 fallbackConfig;
  private final wk0 delegate;
  private boolean handled;

  public ClickHandler(Context context, wk0 delegate, vh0 fallbackConfig) {
    this.context = context;
    this.delegate = delegate;
    this.fallbackConfig = fallbackConfig;
  }

  /** Navigates to the destination, or opens the fallback URLs with the destination substituted. */
  public final void navigate(String dest) {
    // When navigation isn't allowed, the call does nothing at all.
    if (!canNavigate()) {
      return;
    }

    if (dest == null) {
      // A null destination is treated as empty, so each fallback URL gets an empty substitution.
      dest = "";
    }

    wk0 delegate = this.delegate;
    if (delegate != null) {
      // The delegate takes precedence; fallback URLs are used only when there is no delegate.
      delegate.a(dest, null, 3);
    } else {
      final vh0 fallbackConfig = this.fallbackConfig;
      if (fallbackConfig.f) {
        List<String> fallbackUrls = fallbackConfig.g;
        if (fallbackUrls != null) {
          for (String fallbackUrl : fallbackUrls) {
            if (!TextUtils.isEmpty(fallbackUrl)) {
              // The destination is URI-encoded before substitution, and every occurrence of the
              // placeholder is replaced. Empty fallback entries are skipped.
              String processedUrl = fallbackUrl.replace("{NAVIGATION_URL}", Uri.encode(dest));
              AdServices.getUtil();
              g2_2.o(context, "", processedUrl);
            }
          }
        }
      }
    }
  }

  /** Returns whether navigation is allowed through {@link #navigate}. */
  private final boolean canNavigate() {
    // Allowed when a delegate is present and permits it, or when the fallback config is enabled.
    return (delegate != null && delegate.zza().k) || fallbackConfig.f;
  }

  /** Records that the click was handled. */
  public final void setHandled() {
    handled = true;
  }

  /** Returns {@code true} if navigation is not allowed or the click has been handled. */
  public final boolean isHandled() {
    // A click counts as handled whenever navigation isn't allowed, even if setHandled was never
    // called.
    return !canNavigate() || handled;
  }
}
