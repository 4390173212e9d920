package expression;

import java.util.List;

import ast.BinaryExpression;
import ast.BinaryOperator;
import ast.Expression;
import ast.LiteralExpression;
import ast.UnaryExpression;
import ast.UnaryOperator;

/**
 * Infix parser: × and ÷ bind tighter than + and −, both levels left to right, and a minus
 * before an operand is a unary minus.
 * <pre>
 * sum     := product (('+' | '−') product)*
 * product := unary (('×' | '÷') unary)*
 * unary   := '−' unary | number
 * </pre>
 */
public final class ExpressionParser {

    private final List<Token> tokens;
    private int pos;

    private ExpressionParser(List<Token> tokens) {
        this.tokens = tokens;
    }

    public static Expression parse(List<Token> tokens) throws ParseException {
        var parser = new ExpressionParser(tokens);
        Expression exp = parser.sum();
        if (parser.pos < tokens.size()) {
            throw new ParseException("unexpected token at " + parser.pos);
        }
        return exp;
    }

    private Expression sum() throws ParseException {
        Expression exp = product();
        BinaryOperator op;
        while ((op = nextOperator(BinaryOperator.ADD, BinaryOperator.SUBTRACT)) != null) {
            exp = new BinaryExpression(op, exp, product());
        }
        return exp;
    }

    private Expression product() throws ParseException {
        Expression exp = unary();
        BinaryOperator op;
        while ((op = nextOperator(BinaryOperator.MULTIPLY, BinaryOperator.DIVIDE)) != null) {
            exp = new BinaryExpression(op, exp, unary());
        }
        return exp;
    }

    private Expression unary() throws ParseException {
        if (pos >= tokens.size()) {
            throw new ParseException("operand expected at end");
        }
        Token t = tokens.get(pos++);
        if (t.type() == TokenType.NUMBER_LITERAL) {
            return new LiteralExpression(t.value());
        }
        if (t.operator() == BinaryOperator.SUBTRACT) {
            return new UnaryExpression(UnaryOperator.UNARY_MINUS, unary());
        }
        throw new ParseException("operand expected at " + (pos - 1));
    }

    // Consumes and returns the next token's operator when it is one of the two given, else null.
    private BinaryOperator nextOperator(BinaryOperator a, BinaryOperator b) {
        if (pos < tokens.size()) {
            Token t = tokens.get(pos);
            if (t.type() == TokenType.BINARY_OPERATOR && (t.operator() == a || t.operator() == b)) {
                pos++;
                return t.operator();
            }
        }
        return null;
    }
}
