package ast;

/**
 * A named value. The parser never builds one; the visitor has a case for it.
 */
public record ReferenceExpression(String name) implements Expression {
    @Override
    public <R> R accept(ExpressionVisitor<R> visitor) {
        return visitor.visitReference(this);
    }
}
