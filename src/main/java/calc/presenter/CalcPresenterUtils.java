/*
 * Declares a final class with no fields or methods.
 */
package calc.presenter;

public final class CalcPresenterUtils {}
