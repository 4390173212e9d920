/*
 * A leaf holding a constant of any type, dispatched to visitLiteral.
 */
package ast;

public record LiteralExpression(Object value) implements Expression {
    @Override
    public <R> R accept(ExpressionVisitor<R> visitor) {
        return visitor.visitLiteral(this);
    }
}
