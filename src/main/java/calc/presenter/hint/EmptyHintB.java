/*
 * Holds no members, so it adds nothing to the hint code.
 */
package calc.presenter.hint;

public final class EmptyHintB {
}
