/*
 * Produces frames for a cool background by running an HTML page in a WebView and saving what it
 * captures. requestStart posts message 1 to a main-looper handler, which builds the WebView and
 * loads start.html with the partition size. The page then calls the JsBridge methods: startJs
 * marks it started, getFromAssets hands back the chosen asset, and getBitmap delivers PNG data
 * URLs. Each new frame is decoded, tiled or fitted, rotated and saved as a numbered PNG. After
 * maxFrames frames, or on requestStop, message 2 tears the WebView down and sets done. finishSent
 * keeps that message to one, and stopped makes later bridge calls return early.
 */
package app.background;

import app.display.PartitionRenderer;
import app.util.BitmapUtils;

import com.fk189.fkshow.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Renders a "cool" background animation from an HTML page in a WebView
 * and saves the captured frames as PNG files.
 */
public class WebCoolRenderer {

    private Context context = null;
    private PartitionRenderer project = null;
    private CoolItem item = null;
    private boolean finishSent = false;
    private boolean stopped = false;
    private WebView webView = null;
    private LinearLayout container = null;
    /**
     * Base64 of the last frame received, used to skip a frame identical to the one before it.
     */
    private String lastData = "";
    private String assetName = "";
    /**
     * Number used for the next file name; it starts at item.index.
     */
    private int frameIndex = 0;
    /**
     * Frames saved so far, compared with maxFrames.
     */
    private int capturedCount = 0;
    private Handler handler = null;

    /**
     * Set only after teardown finishes on the main thread.
     */
    public boolean done = false;
    public boolean started = false;
    private int maxFrames = 50;

    // Constructor
    public WebCoolRenderer(Context ctx, PartitionRenderer prj, CoolItem itm) {
        this.context = ctx;
        this.project = prj;
        this.item = itm;
        // Bridge methods are called away from the main thread, so creating and destroying the
        // WebView are passed here to run on the main looper.
        this.handler = new Handler(this.context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    startCapture();
                }
                else if (msg.what == 2) {
                    finishCapture();
                }
            }
        };
    }

    private void startCapture() {// Create WebView and switch to start page
        this.setupWebView();
    }

    private void setupWebView() {
        this.assetName = this.item.fileName;
        this.frameIndex = this.item.index;
        // exitMode of the cool background setting gives the frame count; zero falls back to the
        // model's Frame value.
        this.maxFrames = this.project.getCoolBackground(this.assetName).exitMode;
        if (this.maxFrames == 0) {
            this.maxFrames = this.project.findCoolModel(this.assetName).Frame;
        }
        this.lastData = "";
        // The WebView goes into the activity's surface_container. Without an activity or that
        // view, a detached layout is used, so the page still runs off screen.
        if (this.context instanceof Activity) {
            this.container = (LinearLayout) ((Activity) this.context).findViewById(R.id.surface_container);
        }
        if (this.container == null) {
            this.container = new LinearLayout(this.context.getApplicationContext());
        }
        this.webView = new WebView(this.context.getApplicationContext());
        this.container.addView(this.webView);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the JsBridge methods under the name "javatojs".
        this.webView.addJavascriptInterface(new JsBridge(this.context), "javatojs");
        // The page is sized with orientation 0. The saved frames are later sized and rotated for
        // the partition's own orientation.
        String width = "" + this.project.getInnerWidthUnits((byte) 0, 1);
        String height = "" + this.project.getInnerHeightUnits((byte) 0, 1);
        String url = "file:///android_asset/coolbackground/start.html?width=" + width + "&height=" + height;
        this.webView.loadUrl(url);
    }

    private void finishCapture() {
        // The view is detached from its container before the WebView is destroyed and its
        // reference dropped.
        this.container.removeView(this.webView);
        this.webView.loadUrl("about:blank");
        this.webView.clearCache(true);
        this.webView.removeJavascriptInterface("javatojs");
        this.webView.removeAllViews();
        this.webView.destroy();
        this.webView.clearHistory();
        this.webView = null;
        this.done = true;
    }

    public void requestStart() {
        Message msg = new Message();
        msg.what = 1;
        this.handler.sendMessage(msg);
    }

    /**
     * stopped is set first so that bridge calls arriving afterwards return early. finishSent stops
     * a second teardown message if getBitmap has already sent one.
     */
    public void requestStop() {
        this.stopped = true;
        if (this.finishSent == false) {
            this.finishSent = true;
            Message msg = new Message();
            msg.what = 2;
            this.handler.sendMessage(msg);
        }
    }

    // A class for communication between JavaScript and Java
    class JsBridge {
        private Context context = null;
        public JsBridge(Context context) {
            this.context = context;
        }
        @JavascriptInterface
        public void toastMessage(String message) {
        }
        @JavascriptInterface
        public void startJs() {
            started = true;
        }
        // Javascript calls this when a capture is ready
        @JavascriptInterface
        public void getBitmap(String dataUrl) {
            if (stopped == true) {
                return;
            }
            // The call after the last needed frame sends teardown instead of saving. With
            // maxFrames 50, frames 0..49 of the count are saved and the 51st call ends the
            // capture.
            if (capturedCount >= maxFrames && finishSent == false) {
                // Finished capturing needed number of frames
                finishSent = true;
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
                return;
            }
            String header = "data:image/png;base64,";
            // Only the length of the header is used; the PNG prefix itself is not checked.
            String data = dataUrl.substring(header.length());
            // A repeated identical frame is neither saved nor counted.
            if (data.equals(lastData) == true) {
                return;
            }
            // Stored before decoding, so a frame that fails to decode is also skipped if it
            // arrives again.
            lastData = data;
            byte[] pictureData;
            Bitmap result = null;
            try {
                pictureData = Base64.decode(data, Base64.DEFAULT);
                result = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);

                Bitmap finalCut = result;
                if (item.mode == 1) {
                    // shrink to a quarter, then tile over the partition
                    Bitmap small = result;
                    // A 400x200 capture becomes 100x50, and then copies of it are tiled across the
                    // partition's inner size.
                    small = BitmapUtils.scaleTo(small, small.getWidth() / 4, small.getHeight() / 4);
                    finalCut = BitmapUtils.tileBitmap(small,
                                                project.getInnerWidthUnits(project.getPartitionModel().getOrientationT(),
                                                1),
                                                project.getInnerHeightUnits(project.getPartitionModel().getOrientationT(),
                                                1));
                }
                else {
                    // Fit the picture into the partition
                    finalCut = BitmapUtils.fitInto(result,
                            project.getInnerWidthUnits(project.getPartitionModel().getOrientationT(),
                            1),
                            project.getInnerHeightUnits(project.getPartitionModel().getOrientationT(),
                            1),
                            0, 1);
                }

                // Rotate bitmap if needed
                finalCut = project.rotateBitmap(project.getPartitionModel().getOrientationT(), finalCut);

                // Save the frame as a PNG file
                saveBitmap("CoolBackground", finalCut, frameIndex);
                // The two counters move together, so file names run on from item.index for each
                // frame counted.
                frameIndex++;
                capturedCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Save the bitmap as a PNG frame in the given folder
        private Boolean saveBitmap(String dir, Bitmap bitmap, int index) {

            File file = null;
            FileOutputStream fout = null;
            Boolean result = false;

            if (stopped == true) {
                return false;
            }
            try {
                // Any old file for this index is deleted, the folder is created if it is missing,
                // and then the file is opened fresh.
                file = new File(project.getPartitionDir() + File.separator + dir + File.separator + index + ".png");
                file.delete();
                file = new File(project.getPartitionDir() + File.separator + dir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(project.getPartitionDir() + File.separator + dir + File.separator + index + ".png");
                fout = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 does not change the output.
                result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            }
            catch (Exception e) {
                result = false;
            }
            finally {
                // A failure to flush or close also makes the result false.
                try {
                    if (fout != null) {
                        fout.flush();
                        fout.close();
                    }
                } catch (Exception e) {
                    result = false;
                }
            }
            return result;
        }
        // Javascript wants to read an asset file via Java, returned as Base64
        @JavascriptInterface
        public String getFromAssets() {
            // Once stopped, the page receives an empty string instead of the asset.
            if (stopped == true) {
                return "";
            }
            String str = "";
            String assetPath = "coolbackground" + File.separator + assetName;
            try {
                // The asset named by item.fileName is read from the coolbackground folder and
                // returned to the page as Base64.
                InputStream input = context.getResources().getAssets().open(assetPath);
                int size = input.available();
                byte[] data = new byte[size];
                input.read(data);
                str = Base64.encodeToString(data, Base64.DEFAULT);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return str;
        }
        @JavascriptInterface
        public boolean getStop() {
            return stopped;
        }
    }
}
