package app.codec;

/**
 * Reply 56 (a count report): the generic layout, source, type and payload after the two header bytes.
 */
public class CountParser extends Reply {
  public CountParser() {
    super(0, 56);
  }
}
