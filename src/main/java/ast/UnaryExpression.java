/*
 * Applies one unary operator to a single operand, dispatched to visitUnary.
 */
package ast;

public record UnaryExpression(UnaryOperator operator, Expression operand) implements Expression {
    @Override
    public <R> R accept(ExpressionVisitor<R> visitor) {
        return visitor.visitUnary(this);
    }
}
