/*
 * Declares no members, and being final it cannot be subclassed.
 */
package calc.presenter;

public final class PresenterConstants {
}
