/*
 * Builds a shuffled list of colors and hands them out in a repeating cycle. rebuildColors picks
 * fixed base colors by paletteType, appends a generated ramp when gradientMode is 0, then moves
 * every entry into colors in random order. refresh just rebuilds, and nextColor walks the result,
 * wrapping at the end, so a rebuild that leaves colors non-empty must come first.
 */
package app.background;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Random;

public abstract class ColorPalette extends BaseEffect {

    protected byte paletteType = 4;
    protected byte gradientMode = 0;
    protected int defaultColor = Color.RED;

    protected boolean randomized = true;

    /**
     * Position of the next color to hand out; it survives rebuilds and goes back to 0 only by
     * wrapping.
     */
    private int index = 0;
    private ArrayList colors = new ArrayList();

    public int nextColor()
    {
        int res;
        // Checking before the read also covers a rebuild that left colors shorter than the current
        // index.
        if (index >= colors.size())
        {
            index = 0;
        }
        res = (Integer) (colors.get(index));
        index++;
        return res;
    }

    protected void refresh()
    {
        rebuildColors();
    }

    public void rebuildColors()
    {
        int cnt = 0;
        ArrayList palette = new ArrayList();
        switch (paletteType)
        {
            case 1:
                palette.add(Color.RED);
                cnt = 1;
                break;

            case 2:
                palette.add(Color.RED);
                palette.add(Color.GREEN);
                palette.add(Color.YELLOW);
                cnt = 3;
                break;

            case 4:
                palette.add(Color.RED);
                palette.add(Color.GREEN);
                palette.add(Color.YELLOW);
                palette.add(Color.BLUE);
                palette.add(Color.MAGENTA);
                palette.add(Color.CYAN);
                palette.add(Color.WHITE);
                cnt = 7;
                break;

            default:
                cnt = 0;
                break;

        }
        if (gradientMode == 0) {
            // shades of red
            if (paletteType == 1) {
                for (int i = 0; i < 36 - cnt; i++)
                    palette.add(Color.rgb(i * 7, 0, 0));
            } else {
                float hue_range = 360;
                if (paletteType == 2) {
                    hue_range = 120;
                }
                float hue = 0;
                // For paletteType 4, cnt is 7, so the step is 360/29 ≈ 12.41 and the loop adds 30
                // hues from 0 to 360, giving 37 colors in all; the clamp keeps float overshoot at
                // the last steps from passing hue_range.
                float hue_interval = hue_range / (float) (36 - cnt);
                for (int i = 0; i < 37 - cnt; i++) {
                    int color = Color.HSVToColor(new float[]{hue, 1, 1});
                    palette.add(color);
                    hue += hue_interval;
                    if (hue > hue_range) {
                        hue = hue_range;
                    }
                }
            }
        }

        colors.clear();
        Random random = new Random();
        while (palette.size() > 0) {
            // The modulo maps the draw into 0..size-1, so a lone remaining entry always takes
            // index 0.
            int i = (random.nextInt( palette.size() + 1) %  palette.size());
            colors.add(palette.get(i));
            palette.remove(i);
        }

    }

}
