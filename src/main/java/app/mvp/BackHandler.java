package app.mvp;

/**
 * Not consulted by ScreenContainer, whose back path checks BackInterceptor.
 */
public interface BackHandler {
	boolean onBackPressed();
}
