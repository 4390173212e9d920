package ast;

/**
 * A node of a parsed arithmetic expression.
 */
public interface Expression {
    <R> R accept(ExpressionVisitor<R> visitor);
}
