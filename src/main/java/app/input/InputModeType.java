package app.input;

/**
 * There are only two constants; the neutral state reached through switchToNeutral has no entry
 * here.
 */
public enum InputModeType {
	/**
	 * Cell-first input method: user selects cell(s), then enters value(s) on keypad.
	 */
	CELL_FIRST,

	/**
	 * Digit-first input method: user selects digit(keypad), then selects cell(s) on board.
	 */
	DIGIT_FIRST
}
