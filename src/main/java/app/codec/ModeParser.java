package app.codec;

/**
 * Reply 54 (a mode report): the generic layout, source, type and payload after the two header bytes.
 */
public class ModeParser extends Reply {
  public ModeParser() {
    super(0, 54);
  }
}
