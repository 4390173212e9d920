/*
 * The operators of UnaryExpression; the only constant is UNARY_MINUS.
 */
package ast;

public enum UnaryOperator {
    UNARY_MINUS
}
