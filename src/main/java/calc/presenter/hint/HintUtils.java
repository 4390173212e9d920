/*
 * Declares a final class with no members of its own.
 */
package calc.presenter.hint;

public final class HintUtils {}
