/*
 * Static helpers that resolve colors from theme attributes, named attributes or a view's theme,
 * and blend an overlay color onto a base color.
 */
package ui.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {
  public static int resolveThemeAttr(Context context, int attr, int defaultValue) {
    TypedValue typedValue = MaterialAttributes.resolve(context, attr);
    if (typedValue != null) {
      // An attribute that points to a resource is loaded as a color from that resource; otherwise
      // its raw data is returned. An unresolved attribute returns defaultValue.
      if (typedValue.resourceId != 0) {
        return ContextCompat.getColor(context, typedValue.resourceId);
      }
      return typedValue.data;
    }
    return defaultValue;
  }

  public static int resolveNamedColor(Context context, int fallbackRes, String attributeName) {
    return MaterialColors.getColor(context, fallbackRes, attributeName);
  }

  public static int resolveViewColor(View view, int fallbackRes) {
    return MaterialColors.getColor(view, fallbackRes);
  }

  public static int resolveViewThemeAttr(View view, int attr, int defaultValue) {
    return resolveThemeAttr(view.getContext(), attr, defaultValue);
  }

  public static int withAlpha(int color, int alpha) {
    // alpha is composited as the foreground over color as the background.
    return ColorUtils.compositeColors(alpha, color);
  }

  public static int overlayColor(int baseColor, int overlayColor, float overlayRatio) {
    // The overlay's own alpha is scaled by the ratio before compositing: alpha 255 with ratio 0.5
    // gives round(127.5) = 128.
    int overlayAlpha = Math.round(Color.alpha(overlayColor) * overlayRatio);
    return withAlpha(baseColor, ColorUtils.setAlphaComponent(overlayColor, overlayAlpha));
  }

  public static int resolveOverlayColor(View view, int baseColorRes, int overlayColorRes, float overlayRatio) {
    int baseColor = resolveViewColor(view, baseColorRes);
    int overlayColor = resolveViewColor(view, overlayColorRes);
    return overlayColor(baseColor, overlayColor, overlayRatio);
  }
}
