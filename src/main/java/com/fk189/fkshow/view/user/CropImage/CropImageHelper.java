package com.fk189.fkshow.view.user.CropImage;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads the result of the crop screen (PictureUploadActivity): the cropped picture's Uri is the
 * result's data.
 */
public class CropImageHelper {

	public static ActivityResult getActivityResult(Intent data) {
		return new ActivityResult(data == null ? null : data.getData());
	}

	public static class ActivityResult {
		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}
	}
}
