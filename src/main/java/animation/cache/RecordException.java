package animation.cache;

/**
 * Checked, so callers must catch or declare it.
 */
public class RecordException extends Exception {
  public RecordException(String str) {
  }
}
