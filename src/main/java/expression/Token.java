package expression;

import ast.BinaryOperator;

/**
 * A number (any value; the parser passes it on to a literal) or a binary operator. A minus
 * where no operand can stand is read by the parser as a unary minus.
 */
public record Token(TokenType type, Object value, BinaryOperator operator) {

    public static Token ofNumber(Object value) {
        return new Token(TokenType.NUMBER_LITERAL, value, null);
    }

    public static Token ofOperator(BinaryOperator operator) {
        return new Token(TokenType.BINARY_OPERATOR, null, operator);
    }
}
