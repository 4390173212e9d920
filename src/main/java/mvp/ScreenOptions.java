package mvp;

/**
 * Implemented by a screen's presenter to change how ScreenManager shows the screen.
 */
public interface ScreenOptions {
    /**
     * False hides the toolbar title.
     */
    boolean isTitleVisible();
}
