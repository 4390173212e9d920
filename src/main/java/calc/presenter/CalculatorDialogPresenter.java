/*
 * Runs a small four-function calculator inside a dialog whose layout provides a display and a
 * keypad. Each button calls CalculatorDisplay, which applies a 20-character input limit, updates
 * the buffer and then redraws both the display and the clear-button label. ExpressionBuffer keeps
 * the input as number and operator tokens with a status of entering, result or error, and
 * evaluates the tokens exactly with Fraction through the expression parser. State survives
 * recreation as a Bundle of serialized tokens and status. onRestoreInstanceState stores that
 * Bundle, and onDialogShown applies it once the views exist.
 */
package calc.presenter;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mimevel.calcudoku.R;
import com.mimevel.mvp.screen.DialogScreen;

import calc.app.FeedbackSounds;
import expression.ExpressionParser;
import expression.ParseException;
import expression.Token;
import expression.TokenType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import ast.BinaryExpression;
import ast.BinaryOperator;
import ast.Expression;
import ast.ExpressionVisitor;
import ast.FunctionExpression;
import ast.LiteralExpression;
import ast.ReferenceExpression;
import ast.UnaryExpression;

class CalculatorDialogPresenter extends DialogScreen {

    private static final Logger LOG = LoggerFactory.getLogger("CalculatorDialogPresenter");

    private CalculatorDisplay calculator;

    /**
     * Held from onRestoreInstanceState until the views exist in onDialogShown, where it is
     * applied.
     */
    private Bundle savedState;

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        this.savedState = savedState;
    }

    @Override
    protected Bundle onSaveInstanceState() {
        // Null when the dialog was never shown, because the calculator is only created in
        // onDialogShown.
        return calculator == null ? null : calculator.saveState();
    }

    @Override
    public Dialog createDialog() {
        return new AlertDialog.Builder(getContext())
                .setView(R.layout.calculator)
                .create();
    }

    @Override
    protected void onDialogShown(Dialog dialog) {
        var display = (TextView) dialog.findViewById(R.id.calc_display);
        var clearButton = (TextView) dialog.findViewById(R.id.calc_button_clear);
        // The listener receives hasValue after every refresh, so the clear button's label follows
        // each change in the buffer.
        calculator = new CalculatorDisplay(display, getContext().getString(R.string.calculator_error),
                canClearAll -> updateClearLabel(clearButton, canClearAll));

        // Applied after construction so that the restored tokens replace the zero the constructor
        // shows.
        if (savedState != null) {
            calculator.restoreState(savedState);
        }

        // Captured locally so each listener keeps the calculator built for this dialog, even if
        // the field is replaced later.
        var calc = calculator;
        // A tap removes one step, and a long press resets everything.
        clearButton.setOnClickListener(v -> calc.backspace());
        clearButton.setOnLongClickListener(v -> clearAll(calc));

        dialog.findViewById(R.id.calc_button_0).setOnClickListener(v -> calc.inputDigit(0));
        dialog.findViewById(R.id.calc_button_1).setOnClickListener(v -> calc.inputDigit(1));
        dialog.findViewById(R.id.calc_button_2).setOnClickListener(v -> calc.inputDigit(2));
        dialog.findViewById(R.id.calc_button_3).setOnClickListener(v -> calc.inputDigit(3));
        dialog.findViewById(R.id.calc_button_4).setOnClickListener(v -> calc.inputDigit(4));
        dialog.findViewById(R.id.calc_button_5).setOnClickListener(v -> calc.inputDigit(5));
        dialog.findViewById(R.id.calc_button_6).setOnClickListener(v -> calc.inputDigit(6));
        dialog.findViewById(R.id.calc_button_7).setOnClickListener(v -> calc.inputDigit(7));
        dialog.findViewById(R.id.calc_button_8).setOnClickListener(v -> calc.inputDigit(8));
        dialog.findViewById(R.id.calc_button_9).setOnClickListener(v -> calc.inputDigit(9));
        dialog.findViewById(R.id.calc_button_plus).setOnClickListener(v -> calc.inputOperator(BinaryOperator.ADD));
        dialog.findViewById(R.id.calc_button_minus).setOnClickListener(v -> calc.inputOperator(BinaryOperator.SUBTRACT));
        dialog.findViewById(R.id.calc_button_times).setOnClickListener(v -> calc.inputOperator(BinaryOperator.MULTIPLY));
        dialog.findViewById(R.id.calc_button_divide).setOnClickListener(v -> calc.inputOperator(BinaryOperator.DIVIDE));
        dialog.findViewById(R.id.calc_button_equals).setOnClickListener(v -> calc.equals());

    }

    private static class CalculatorDisplay {

        private final ExpressionBuffer expression;
        private final TextView display;
        private final Consumer<Boolean> listener;

        /**
         * Refreshes at once so the display starts with the buffer's initial zero.
         */
        CalculatorDisplay(TextView display, String errorText, Consumer<Boolean> listener) {
            this.display = display;
            this.expression = new ExpressionBuffer(errorText);
            this.listener = listener;
            refresh();
        }

        /**
         * Runs after every change. It redraws the text and reports whether a tap on the clear
         * button would remove a single step (true) or reset (false).
         */
        private void refresh() {
            display.setText(expression.getDisplayText());
            if (listener != null) {
                listener.accept(expression.hasValue());
            }
        }

        void clearAll() {
            expression.reset();
            refresh();
        }

        void backspace() {
            expression.backspace();
            refresh();
        }

        void equals() {
            expression.calculate();
            refresh();
        }

        void inputDigit(int d) {
            // Digits and operators are ignored once the shown text reaches 20 characters.
            // Backspace and equals are not limited, so they still work on a full display.
            if (display.length() >= 20) {
                return;
            }

            expression.appendDigit(d);
            refresh();
        }

        void inputOperator(BinaryOperator op) {
            if (display.length() >= 20) {
                return;
            }

            expression.appendOperator(op);
            refresh();
        }

        void restoreState(Bundle savedState) {
            expression.restoreState(savedState);
            refresh();
        }

        Bundle saveState() {
            return expression.saveState();
        }
    }

    /**
     * Holds the keyed expression as number and operator tokens. Each reset leaves a single zero
     * token, and getDisplayText throws if the list is ever empty.
     */
    private static class ExpressionBuffer {

        private final List<Token> tokens = new ArrayList<>();
        private final String errorText;
        /**
         * ENTERING while keying, RESULT after a reset or a successful calculation, and ERROR after
         * a failed one; the next key acts differently in each state.
         */
        private Status status;

        ExpressionBuffer(String errorText) {
            this.errorText = errorText;
            reset();
        }

        void reset() {
            setResult(new Fraction(0));
        }

        /**
         * Outside ENTERING, backspace resets to zero. Otherwise a whole number of two or more
         * digits loses its last digit (123 becomes 12). A lone single-digit number or lone
         * operator resets the buffer, and any other last token is removed, so 5+ becomes 5.
         */
        void backspace() {
            if (status != Status.ENTERING) {
                reset();
                return;
            }

            int n = tokens.size() - 1;
            var last = tokens.get(n);
            if (last.type() == TokenType.NUMBER_LITERAL) {
                var fx = fractionOf(last).roundDownToTen();
                if (fx != null) {
                    tokens.set(n, numberToken(fx));
                    return;
                }
            }

            if (n == 0) {
                reset();
            } else {
                tokens.remove(tokens.size() - 1);
            }
        }

        /**
         * Replaces the whole expression with one number and marks it as a result, so the next
         * digit starts over and the next operator extends it.
         */
        void setResult(Fraction fx) {
            tokens.clear();
            tokens.add(numberToken(fx));
            status = Status.RESULT;
        }

        /**
         * Acts only while entering. A parse failure, an unsupported node or a result with a zero
         * denominator (such as 5/0) ends in ERROR with the tokens reset to zero.
         */
        void calculate() {
            if (status != Status.ENTERING) {
                return;
            }

            try {
                var exp = ExpressionParser.parse(tokens);
                Fraction fr = evaluate(exp);
                if (!fr.isZero()) {
                    setResult(fr);
                    return;
                }
            } catch (ParseException | CalculatorException ex) {
                getLogger().error("Error", ex);
            }

            // reset sets RESULT, so the status is overwritten afterwards; the zero token keeps the
            // list non-empty for getDisplayText.
            reset();
            status = Status.ERROR;
        }

        /**
         * After a result or an error the buffer restarts from zero, so typing replaces the old
         * value. A digit extends the trailing number (12 then 3 gives 12·10+3 = 123), and a lone 0
         * is replaced (0 then 7 gives 7). After an operator, a digit starts a new number token.
         */
        void appendDigit(int d) {
            if (status != Status.ENTERING) {
                reset();
                status = Status.ENTERING;
            }

            int n = tokens.size() - 1;
            Token last = tokens.get(n);
            if (last.type() == TokenType.NUMBER_LITERAL) {
                Fraction fx = fractionOf(last).appendDigit(d);
                tokens.set(n, numberToken(fx));
            } else {
                tokens.add(numberToken(new Fraction(d)));
            }
        }

        /**
         * In ERROR, only minus is accepted, and it starts a negative first operand. In RESULT, the
         * operator is appended so the result becomes the left operand: 7 then + gives 7+.
         */
        void appendOperator(BinaryOperator op) {
            if (status == Status.ERROR) {
                if (op == BinaryOperator.SUBTRACT) {
                    tokens.clear();
                    tokens.add(operatorToken(op));
                    status = Status.ENTERING;
                }
                return;
            }

            if (status == Status.RESULT) {
                tokens.add(operatorToken(op));
                status = Status.ENTERING;
                return;
            }


            // While entering, a second operator replaces the trailing one (5+ then × gives 5×). A
            // minus after × or / is appended instead, negating the next number (5× then − gives
            // 5×−). A lone leading minus, or a pair of operators, takes no further operator.
            int n = tokens.size() - 1;
            Token last = tokens.get(n);
            if (last.type() == TokenType.NUMBER_LITERAL) {
                tokens.add(operatorToken(op));
            } else {
                BinaryOperator oldOp = last.operator();
                if (n == 0 && oldOp == BinaryOperator.SUBTRACT) {
                    return;
                }
                if (n >= 1) {
                    Token last2 = tokens.get(n - 1);
                    if (last2.type() == TokenType.BINARY_OPERATOR) {
                        return;
                    }
                }

                if (hasLowerPrecedence(oldOp, op)) {
                    tokens.set(n, operatorToken(op));
                } else {
                    tokens.add(operatorToken(op));
                }
            }
        }

        /**
         * True when backspace would remove one step instead of resetting: either two or more
         * tokens, or a single whole number of at least two digits. For example, 12 gives true, 7
         * gives false and 5+ gives true.
         */
        boolean hasValue() {
            if (status != Status.ENTERING) {
                return false;
            }

            int n = tokens.size() - 1;
            if (n > 0) {
                return true;
            }

            Token t = tokens.get(n);
            return t.type() == TokenType.NUMBER_LITERAL && fractionOf(t).roundDownToTen() != null;
        }

        /**
         * In the error state only the error text is shown. Otherwise the tokens are joined, with
         * fractional results rounded to two decimals.
         */
        public String getDisplayText() {
            if (tokens.isEmpty()) {
                throw new IllegalStateException();
            }

            if (status == Status.ERROR) {
                return errorText;
            }

            var text = new StringBuilder();
            for (Token t : tokens) {
                switch (t.type()) {
                    case NUMBER_LITERAL -> text.append(fractionOf(t).toDisplayString());
                    case BINARY_OPERATOR -> text.append(operatorSymbol(t.operator()));
                    default -> throw new IllegalStateException();
                }
            }

            return text.toString();
        }

        /**
         * Expects the bundle written by saveState, and replaces the tokens and status together.
         */
        void restoreState(Bundle savedState) {
            tokens.clear();
            tokens.addAll(parseTokens(savedState.getStringArrayList("tokens")));

            status = (Status) savedState.getSerializable("status");
        }

        Bundle saveState() {
            var b = new Bundle();
            // Numbers are stored as N followed by numerator/denominator, and operators as their
            // BinaryOperator ordinal. Reordering that enum would change which operators a saved
            // state restores.
            b.putStringArrayList("tokens", serializeTokens(tokens));
            b.putSerializable("status", status);
            return b;
        }

        private enum Status {
            ERROR, RESULT, ENTERING
        }

        // Decides whether a trailing operator is replaced; only a minus after × or / is appended instead.
        private boolean hasLowerPrecedence(BinaryOperator oldOp, BinaryOperator newOp) {
            return (oldOp != BinaryOperator.MULTIPLY && oldOp != BinaryOperator.DIVIDE) || newOp != BinaryOperator.SUBTRACT;
        }

        private Token numberToken(Fraction fr) {
            return Token.ofNumber(fr);
        }

        private Token operatorToken(BinaryOperator op) {
            return Token.ofOperator(op);
        }

        /**
         * Number tokens here carry a Fraction, because this class creates them only through
         * numberToken.
         */
        private Fraction fractionOf(Token t) {
            return (Fraction) t.value();
        }

        private char operatorSymbol(BinaryOperator op) {
            return switch (op) {
                case ADD -> '+';
                case SUBTRACT -> '\u2212'; // Unicode minus sign
                case MULTIPLY -> '\u00d7'; // Multiplication sign
                case DIVIDE -> '/';
                default -> throw new IllegalStateException();
            };
        }

        /**
         * Evaluates the parsed tree recursively with exact Fraction arithmetic, evaluating the
         * left operand before the right. Literals carry the Fraction that numberToken stored.
         * References, functions and other operators throw CalculatorException, which calculate
         * turns into the error state.
         */
        private Fraction evaluate(Expression exp) {
            return exp.accept(new ExpressionVisitor<>() {

                @Override
                public Fraction visitLiteral(LiteralExpression literalExpression) {
                    return (Fraction) literalExpression.value();
                }

                @Override
                public Fraction visitReference(ReferenceExpression referenceExpression) {
                    throw new CalculatorException("unsupported ref");
                }

                @Override
                public Fraction visitBinary(BinaryExpression binaryExpression) {
                    var left = binaryExpression.left().accept(this);
                    var right = binaryExpression.right().accept(this);
                    return switch (binaryExpression.operator()) {
                        case ADD -> left.add(right);
                        case SUBTRACT -> left.subtract(right);
                        case MULTIPLY -> left.multiply(right);
                        case DIVIDE -> left.divide(right);
                        default ->
                                throw new CalculatorException("unsupported op " + binaryExpression.operator());
                    };
                }

                @Override
                public Fraction visitUnary(UnaryExpression unaryExpression) {
                    var operand = unaryExpression.operand().accept(this);
                    return switch (unaryExpression.operator()) {
                        case UNARY_MINUS -> operand.negate();
                        default ->
                                throw new CalculatorException("unsupported unary op " + unaryExpression.operator());
                    };
                }

                @Override
                public Fraction visitFunction(FunctionExpression functionExpression) {
                    throw new CalculatorException("unsupported fn");
                }
            });
        }

        private List<Token> parseTokens(ArrayList<String> serializedTokens) {
            List<Token> tokens = new ArrayList<>();
            for (String s : serializedTokens) {
                tokens.add(parseToken(s));
            }
            return tokens;
        }

        /**
         * Reverses serializeToken: a leading N marks a number, and anything else is read as an
         * operator ordinal.
         */
        private Token parseToken(String serialized) {
            if (serialized.startsWith("N")) {
                var fx = Fraction.parse(serialized.substring(1));
                return numberToken(fx);
            } else {
                var op = BinaryOperator.values()[Integer.parseInt(serialized)];
                return operatorToken(op);
            }
        }

        private ArrayList<String> serializeTokens(List<Token> tokens) {
            var list = new ArrayList<String>();
            for (Token t : tokens) {
                list.add(serializeToken(t));
            }
            return list;
        }

        private String serializeToken(Token t) {
            if (t.type() == TokenType.NUMBER_LITERAL) {
                return "N" + fractionOf(t).toSerialString();
            } else {
                return Integer.toString(t.operator().ordinal());
            }
        }

        /**
         * Unchecked so that it can leave the visitor methods; calculate catches it.
         */
        private static final class CalculatorException extends RuntimeException {
            CalculatorException(String message) {
                super(message);
            }
        }
    }

    /**
     * Immutable exact rational number. The two-argument constructor reduces by the greatest common
     * divisor and moves any sign to the numerator. A zero denominator is kept as it is and marks
     * an undefined value.
     */
    private static final class Fraction {
        private final BigInteger numerator;
        private final BigInteger denominator;

        Fraction(int x) {
            numerator = BigInteger.valueOf(x);
            denominator = BigInteger.ONE;
        }

        /**
         * For example, with 6/−4 the gcd is 2, negated to −2 because the denominator is negative,
         * giving −3/2. Likewise 0/5 reduces to 0/1.
         */
        Fraction(BigInteger numerator, BigInteger denominator) {
            BigInteger gcd = normalizedGcd(numerator, denominator);
            this.numerator = divideExact(numerator, gcd);
            this.denominator = divideExact(denominator, gcd);
        }

        /**
         * Cross-multiplies and lets the constructor reduce, so 1/2 + 1/3 = (3+2)/6 = 5/6. A zero
         * denominator in either operand gives a zero denominator in the sum, and the same holds
         * for subtract and multiply.
         */
        Fraction add(Fraction fr) {
            var newNumerator = numerator.multiply(fr.denominator).add(fr.numerator.multiply(denominator));
            var newDenominator = denominator.multiply(fr.denominator);
            return new Fraction(newNumerator, newDenominator);
        }

        // A zero denominator marks an undefined result, e.g. after dividing by zero.
        boolean isZero() {
            return denominator.compareTo(BigInteger.ZERO) == 0;
        }

        Fraction subtract(Fraction fr) {
            var newNumerator = numerator.multiply(fr.denominator).subtract(fr.numerator.multiply(denominator));
            var newDenominator = denominator.multiply(fr.denominator);
            return new Fraction(newNumerator, newDenominator);
        }

        Fraction multiply(Fraction fr) {
            var newNumerator = numerator.multiply(fr.numerator);
            var newDenominator = denominator.multiply(fr.denominator);
            return new Fraction(newNumerator, newDenominator);
        }

        /**
         * Multiplies by the reciprocal, so a divisor whose numerator is zero gives a zero
         * denominator, which calculate reports as an error.
         */
        Fraction divide(Fraction fr) {
            var newNumerator = numerator.multiply(fr.denominator);
            var newDenominator = denominator.multiply(fr.numerator);
            return new Fraction(newNumerator, newDenominator);
        }

        Fraction negate() {
            var newNumerator = numerator.negate();
            var newDenominator = denominator;
            return new Fraction(newNumerator, newDenominator);
        }

        String toDisplayString() {
            if (denominator.equals(BigInteger.ONE)) {
                return numerator.toString();
            } else {
                // The numerator gets scale 2 and divide keeps that scale, so the quotient is
                // rounded half-up to two places: 2/3 gives 0.67. The format then uses the default
                // locale's decimal separator.
                BigDecimal bd = new BigDecimal(numerator).setScale(2, RoundingMode.UNNECESSARY).divide(new BigDecimal(denominator), RoundingMode.HALF_UP);
                return String.format(Locale.getDefault(), "%.2f", bd);
            }
        }

        String toSerialString() {
            return numerator + "/" + denominator;
        }

        /**
         * Reads the text that toSerialString writes, such as -3/2, splitting at the first slash;
         * the constructor reduces the result again.
         */
        static Fraction parse(String s) {
            int slashPos = s.indexOf('/');
            BigInteger n = new BigInteger(s.substring(0, slashPos));
            BigInteger d = new BigInteger(s.substring(slashPos + 1));
            return new Fraction(n, d);
        }

        /**
         * Computes n/d as (10n + d·digit)/d, which for a whole number simply appends the digit.
         */
        Fraction appendDigit(int digit) {
            var newNumerator = numerator.multiply(BigInteger.TEN).add(denominator.multiply(BigInteger.valueOf(digit)));
            return new Fraction(newNumerator, denominator);
        }

        // Drops the last digit of a whole number with at least two digits; null otherwise.
        Fraction roundDownToTen() {
            if (denominator.compareTo(BigInteger.ONE) != 0) {
                return null;
            }
            var absNumerator = numerator.abs();
            if (absNumerator.compareTo(BigInteger.TEN) < 0) {
                return null;
            }
            // remainder keeps the numerator's sign, so 123 gives 120/10 = 12, and −123 gives
            // −120/10 = −12.
            var remainder = numerator.remainder(BigInteger.TEN);
            var newNumerator = numerator.subtract(remainder);
            return new Fraction(newNumerator, BigInteger.TEN);
        }

        @Override
        public String toString() {
            return numerator + "/" + denominator;
        }

        private static BigInteger normalizedGcd(BigInteger numerator, BigInteger denominator) {
            // With a zero denominator the gcd would be the numerator itself, or 0 for 0/0, which
            // would then be divided by. Using 1 leaves such a fraction unchanged.
            var gcd = denominator.equals(BigInteger.ZERO) ? BigInteger.ONE : numerator.gcd(denominator);
            // Make sure the denominator is always positive, and the numerator takes the sign into account.
            return denominator.compareTo(BigInteger.ZERO) < 0 ? gcd.negate() : gcd;
        }

        private static BigInteger divideExact(BigInteger value, BigInteger divisor) {
            // The gcd divides both values, so the division is exact; a divisor of 1 skips it.
            return divisor.equals(BigInteger.ONE) ? value : value.divide(divisor);
        }

    }

    /**
     * Lets the static nested buffer log calculation failures through this class's logger.
     */
    static Logger getLogger() {
        return LOG;
    }

    /**
     * Returning true marks the long press as handled, so Android does not also deliver the tap
     * that would run backspace.
     */
    private boolean clearAll(CalculatorDisplay calc) {
        FeedbackSounds.playButtonClick();
        calc.clearAll();
        return true;
    }

    /**
     * Shows the backspace symbol when a tap removes one step, and C when a tap resets to zero,
     * matching ExpressionBuffer.hasValue.
     */
    private static void updateClearLabel(TextView v, boolean canClearAll) {
        v.setText(canClearAll ? "⌫" : "C");
    }
}
