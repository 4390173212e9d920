/*
 * Loads a font resource synchronously through ResourcesCompat.getFont, which throws
 * Resources.NotFoundException if the id names no resource.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/**
 * Loads a font resource (res/font).
 */
public final class TypefaceLoader {

    private TypefaceLoader() {}

    public static Typeface load(Context context, int fontResId) {
        return ResourcesCompat.getFont(context, fontResId);
    }
}
