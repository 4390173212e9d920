/*
 * Unchecked exception for malformed puzzle strings; the parser wraps its lower-level failures into
 * it, keeping the input text.
 */
package app.constraint;

public class PuzzleFormatException extends RuntimeException {
  public PuzzleFormatException() {
  }

  public PuzzleFormatException(String message) {
    super(message);
  }

  public PuzzleFormatException(String message, Throwable cause) {
    super(message, cause);
  }

  public PuzzleFormatException(Throwable cause) {
    super(cause);
  }
}
