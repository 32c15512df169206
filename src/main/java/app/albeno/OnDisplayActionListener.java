/*
 * Callback contract for position changes, refreshes, program selection and cleared selection.
 */
package app.albeno;

import app.display.PartitionRenderer;

public interface OnDisplayActionListener
{
    void onPositionChanged(int position);
    void onRefresh();
    void onProgramSelected(PartitionRenderer renderer);
    void onSelectionCleared();
}
