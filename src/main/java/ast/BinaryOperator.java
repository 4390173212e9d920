package ast;

/**
 * The calculator saves operator tokens by ordinal, so the order of the constants is kept.
 */
public enum BinaryOperator {
    ADD, SUBTRACT, MULTIPLY, DIVIDE
}
