/*
 * An empty final class with no members.
 */
package calc.presenter.hint;

public final class HintConstants {
}
