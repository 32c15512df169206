/*
 * Shares one content Uri through the system chooser. ShareBuilder collects the activity, MIME
 * type, stream, chooser title and request code, and build() copies them into an immutable
 * ShareHelper. share() then sends them as an ACTION_SEND intent wrapped in a chooser.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a file through the system's chooser.
 */
public class ShareHelper {
    private final Activity activity;
    private final String type;
    private final Uri stream;
    private final String title;
    private final int requestCode;

    private ShareHelper(ShareBuilder builder) {
        activity = builder.activity;
        type = builder.type;
        stream = builder.stream;
        title = builder.title;
        requestCode = builder.requestCode;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        // Lets the app that receives the intent read the stream Uri without holding its own
        // permission for it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        // A request code of 0 or more sends the outcome to the activity's onActivityResult; the
        // default of -1 starts the chooser without asking for a result.
        if (requestCode >= 0)
            activity.startActivityForResult(chooser, requestCode);
        else
            activity.startActivity(chooser);
    }

    public static class ShareBuilder {
        private final Activity activity;
        /**
         * If a setter is never called, these defaults apply: any MIME type, no stream and an empty
         * chooser title.
         */
        private String type = "*/*";
        private Uri stream = null;
        private String title = "";
        private int requestCode = -1;

        public ShareBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public ShareBuilder setStream(Uri stream) {
            this.stream = stream;
            return this;
        }

        public ShareBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public ShareBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ShareHelper build() {
            return new ShareHelper(this);
        }
    }
}
