/*
 * Declares an empty public final class that has no members of its own.
 */
package calc.presenter;

final public class Placeholder {
}
