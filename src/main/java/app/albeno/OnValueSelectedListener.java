/*
 * Single-method callback that receives a selected integer value.
 */
package app.albeno;

public interface OnValueSelectedListener
{
    public void onValueSelected(int value);
}
