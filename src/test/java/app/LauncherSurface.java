package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The launcher's SurfaceView, as a device has it: the surface exists while the view is attached,
 * lockCanvas gives a canvas of the view's size, and what is posted shows when the window is drawn
 * (Robolectric's own gives no canvas and never tells its callbacks that a surface exists).
 */
@Implements(SurfaceView.class)
public class LauncherSurface extends ShadowSurfaceView {
	@RealObject private SurfaceView view;
	private final Holder holder = new Holder();
	private volatile Bitmap shown;

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		view.post(() -> {
			for (SurfaceHolder.Callback c : holder.getCallbacks()) {
				c.surfaceCreated(holder);
				c.surfaceChanged(holder, PixelFormat.TRANSLUCENT, view.getWidth(), view.getHeight());
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceDestroyed(holder);
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		Bitmap b = shown;
		if (b != null) canvas.drawBitmap(b, 0, 0, null);
	}

	private class Holder extends FakeSurfaceHolder {
		private Bitmap drawing;

		@Override
		public Canvas lockCanvas() {
			if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing;
			view.postInvalidate();
		}
	}
}
