package app.codec;

/**
 * Reply 27 (the end of a program upload): the generic layout, source, type and payload after the two header bytes.
 */
public class HeaderParser extends Reply {
  public HeaderParser() {
    super(0, 27);
  }
}
