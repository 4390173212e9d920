/*
 * Tests ExpressionParser on token lists built from a string with one character per token. A
 * visitor writes the parsed tree back as a fully parenthesised string, so the tree's shape can be
 * compared as text. Other checks make sure that incomplete or ill-formed token sequences raise
 * ParseException.
 */
package expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ast.BinaryExpression;
import ast.BinaryOperator;
import ast.Expression;
import ast.ExpressionVisitor;
import ast.FunctionExpression;
import ast.LiteralExpression;
import ast.ReferenceExpression;
import ast.UnaryExpression;

public class ExpressionParserTest {

    /** Tokens from a compact form: digits are numbers, + - * / operators. */
    private static List<Token> tokens(String s) {
        // Any character that is not an operator becomes a number token of c - '0', so only single
        // digits can be written; '7' gives 7.
        var list = new ArrayList<Token>();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '+' -> list.add(Token.ofOperator(BinaryOperator.ADD));
                case '-' -> list.add(Token.ofOperator(BinaryOperator.SUBTRACT));
                case '*' -> list.add(Token.ofOperator(BinaryOperator.MULTIPLY));
                case '/' -> list.add(Token.ofOperator(BinaryOperator.DIVIDE));
                default -> list.add(Token.ofNumber(c - '0'));
            }
        }
        return list;
    }

    /** The tree written back fully parenthesised, with "~" for unary minus. */
    private static String shape(String s) throws ParseException {
        Expression exp = ExpressionParser.parse(tokens(s));
        // Reference and function nodes cannot come from these tokens, so meeting one fails the
        // test.
        return exp.accept(new ExpressionVisitor<String>() {
            public String visitLiteral(LiteralExpression e) { return e.value().toString(); }
            public String visitReference(ReferenceExpression e) { throw new AssertionError(); }
            public String visitFunction(FunctionExpression e) { throw new AssertionError(); }
            public String visitUnary(UnaryExpression e) { return "~" + e.operand().accept(this); }
            public String visitBinary(BinaryExpression e) {
                // Picks the symbol by the operator's ordinal, so the string's order has to match
                // BinaryOperator's first four constants; ordinal 2 gives "*".
                String op = "+-*/".substring(e.operator().ordinal(), e.operator().ordinal() + 1);
                return "(" + e.left().accept(this) + op + e.right().accept(this) + ")";
            }
        });
    }

    @Test
    public void associativityAndUnaryMinus() throws ParseException {
        // precedence and × ÷ order are checked through the calculator (DialogsTest)
        assertEquals("((9-4)-2)", shape("9-4-2"));
        // A leading minus and a minus right after * are unary and attach to the next digit before
        // * applies; the final -1 is binary.
        assertEquals("((~6*~2)-1)", shape("-6*-2-1"));
        assertEquals("7", shape("7"));
    }

    @Test
    public void incompleteExpressionsAreRejected() {
        // "56" is two numbers with no operator between them. The rest are empty, end on an
        // operator, start with a binary operator, or put two binary operators side by side.
        for (String s : new String[] {"", "5+", "5*-", "*5", "-", "5+*2", "56"}) {
            assertThrows(s, ParseException.class, () -> ExpressionParser.parse(tokens(s)));
        }
    }
}
