/*
 * Applies a BinaryOperator to a left and right operand; accept dispatches to visitBinary.
 */
package ast;

public record BinaryExpression(BinaryOperator operator, Expression left, Expression right) implements Expression {
    @Override
    public <R> R accept(ExpressionVisitor<R> visitor) {
        return visitor.visitBinary(this);
    }
}
