/*
 * Holds one static method that takes a hint and does nothing with it.
 */
package calc.presenter.hint;

public final class HintStubs {

    public static void doNothing(Hint hint) {
        // no-op
    }

}
