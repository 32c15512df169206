/*
 * Holds four independent header flags for a table view, each with its own getter and setter. All
 * start true, so a fresh config shows both headers and keeps both fixed until a caller turns one
 * off.
 */
package config;

/**
 * How the table view shows its row and column headers.
 */
public class TableConfig {
    private boolean showColumnHeader = true;
    private boolean showRowHeader = true;
    /**
     * Nothing here ties the fixed flags to the show flags. A header can be marked fixed while
     * hidden.
     */
    private boolean fixedColumnHeader = true;
    private boolean fixedRowHeader = true;

    public boolean isShowColumnHeader() {
        return showColumnHeader;
    }

    public void setShowColumnHeader(boolean showColumnHeader) {
        this.showColumnHeader = showColumnHeader;
    }

    public boolean isShowRowHeader() {
        return showRowHeader;
    }

    public void setShowRowHeader(boolean showRowHeader) {
        this.showRowHeader = showRowHeader;
    }

    public boolean isFixedColumnHeader() {
        return fixedColumnHeader;
    }

    public void setFixedColumnHeader(boolean fixedColumnHeader) {
        this.fixedColumnHeader = fixedColumnHeader;
    }

    public boolean isFixedRowHeader() {
        return fixedRowHeader;
    }

    public void setFixedRowHeader(boolean fixedRowHeader) {
        this.fixedRowHeader = fixedRowHeader;
    }
}
