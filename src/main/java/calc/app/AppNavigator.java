package calc.app;

/**
 * What the congrats screen asks of the app's navigator ({@link Navigator}).
 */
public interface AppNavigator {
    void closeCongrats();

    void closeHint2();
}
