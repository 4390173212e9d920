package ast;

import java.util.List;

/**
 * A function call. The parser never builds one; the visitor has a case for it.
 */
public record FunctionExpression(String name, List<Expression> arguments) implements Expression {
    @Override
    public <R> R accept(ExpressionVisitor<R> visitor) {
        return visitor.visitFunction(this);
    }
}
