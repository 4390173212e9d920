/*
 * Final class without members, so it carries no state or behavior.
 */
package calc.presenter;

public final class EmptyMarkerL2 {
}
