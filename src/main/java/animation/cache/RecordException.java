package animation.cache;

/**
 * A partition that yields no pages; its build is marked failed.
 */
public class RecordException extends RuntimeException {
  public RecordException(String str) {
    super(str);
  }
}
