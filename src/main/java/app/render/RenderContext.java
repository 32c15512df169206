package app.render;

import android.content.Context;

/**
 * What a cell needs from its surroundings while drawing: the context and a scale from sheet units
 * to pixels (1 on the LED frames, the zoom in the editor's table view).
 */
public class RenderContext {
    private final Context context;
    private float scale = 1f;

    public RenderContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
