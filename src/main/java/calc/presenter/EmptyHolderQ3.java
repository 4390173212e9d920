/*
 * Declares a public final class with no fields, constructors or methods.
 */
package calc.presenter;

public final class EmptyHolderQ3 {}
