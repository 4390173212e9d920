/*
 * Each expression record's accept calls its own method here, so one visitor computes an R for any
 * node kind.
 */
package ast;

public interface ExpressionVisitor<R> {
    R visitLiteral(LiteralExpression literalExpression);

    R visitReference(ReferenceExpression referenceExpression);

    R visitBinary(BinaryExpression binaryExpression);

    R visitUnary(UnaryExpression unaryExpression);

    R visitFunction(FunctionExpression functionExpression);
}
