package app.tooltip;

import android.view.View;

/**
 * Supplies the view a tooltip points at, or null while it is not there yet.
 */
public interface AnchorProvider {
    View getAnchor();
}
