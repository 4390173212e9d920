/*
 * Tells which field of a Token holds its content: value for numbers, operator for operators.
 */
package expression;

public enum TokenType {
    NUMBER_LITERAL, BINARY_OPERATOR
}
