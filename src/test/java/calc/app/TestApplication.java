package calc.app;

/**
 * Robolectric creates this in place of {@link Application} for every test: the app's singletons
 * (database, preferences, billing, consent) start anew with each test's own application.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        try {
            ServicesTest.resetSingletons();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
