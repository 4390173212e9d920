package app.mvp;

/**
 * A presenter that handles Back itself; ScreenContainer asks it first.
 */
public interface BackHandler {
	boolean onBackPressed();
}
