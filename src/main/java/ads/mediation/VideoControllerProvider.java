/*
 * An interface with a single method that returns a vy instance.
 */
package ads.mediation;

import com.google.android.gms.internal.ads.vy;

public interface VideoControllerProvider {

  vy getVideoController();
}
