package app.sheet;

/**
 * The text shown in one cell.
 */
public class CellContent {
    private CharSequence text = "";

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
    }
}
