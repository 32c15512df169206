package com.fk189.fkshow.view.user.GifView;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Shows an animated GIF: "asset:path" names one in the app's assets, anything else a file path.
 * A picture that cannot be decoded leaves the view empty.
 */
public class GIFView extends ImageView {

	public GIFView(Context context) {
		super(context);
	}

	public GIFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifResource(String resource) {
		stop();
		try {
			ImageDecoder.Source source = resource.startsWith("asset:")
					? ImageDecoder.createSource(getContext().getAssets(), resource.substring("asset:".length()))
					: ImageDecoder.createSource(new File(resource));
			Drawable drawable = ImageDecoder.decodeDrawable(source);
			setImageDrawable(drawable);
			if (drawable instanceof Animatable) ((Animatable) drawable).start();
		} catch (IOException | RuntimeException e) {
			setImageDrawable(null);
		}
	}

	public void stop() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable) ((Animatable) drawable).stop();
	}
}
