/*
 * Worker thread that prebuilds a partition's animated background frames as numbered PNG files
 * under the partition directory. prepareBackground clears old output, returns early when there is
 * no content or the flag is off, lets the owner set up backgrounds and finish any fragment frames,
 * then runs generateCoolBackgrounds. That method walks owner.frameIndexMap and, for each entry,
 * either renders a generated effect or decodes a GIF or still image into the same index sequence.
 * Long loops poll the volatile stopped flag, and setStopped also passes it to the active
 * GifDecoder so a decode can abort. Helpers reshape bitmaps into strips, filter colors, and load,
 * write or delete indexed files.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import app.background.BaseEffect;
import app.background.PulseAnimation;
import app.background.RainAnimation;
import app.background.ScrollAnimation;
import app.background.SnowEffect;
import app.background.StripeEffect;
import app.background.SwirlEffect;
import app.background.WaveAnimation;
import app.config.ImageConstants;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

public abstract class CoolBackgroundThread extends Thread  {

    protected BuildListener listener;

    /**
     * Volatile because setStopped runs on another thread while the worker loops read it; it starts
     * true, so every loop exits until setStopped(false).
     */
    protected volatile boolean stopped = true;
    protected boolean finished = false;

    /**
     * Cell size in pixels, passed to each effect and to the frame-count formulas.
     */
    protected int cellHeight = 8;
    protected int cellWidth = 8;

    protected int frameCount = 0;
    protected int index = 0;

    /**
     * Set to cellWidth by removeLastFrame when it drops a blank frame.
     */
    protected int lastSize = 0;

    /**
     * Kept as a field so setStopped can abort a decode already in progress.
     */
    GifDecoder gifWriter = null;
    private PartitionRenderer owner;

    public CoolBackgroundThread(PartitionRenderer parent) {
        owner = parent;
    }

    /**
     * The frame count comes from SnowEffect.computeSpacing on the cell size, not from the model;
     * each frame is rotated to the partition orientation and saved at consecutive indexes from
     * startIndex.
     */
    private void saveFadeFrames(BaseEffect snowGen, int startIndex) {
        int num = SnowEffect.computeSpacing(cellWidth, cellHeight);
        for (int i = 0; i < num; i++) {
            if (stopped)
                break;
            Bitmap bitmap = snowGen.render();
            bitmap = owner.rotateBitmap(owner.getPartitionModel().getOrientationT(), bitmap);
            savePngFile("CoolBackground", bitmap, startIndex);
            startIndex++;
        }
    }

    private void generateCoolBackgrounds() {
        if (stopped)
            return;
        // Each entry pairs a background file name with the first output index for its frames.
        for (Map.Entry<String, Integer> entry : owner.frameIndexMap.entrySet()) {
            if (stopped)
                break;
            String fileName = entry.getKey();
            int startIndex = entry.getValue();

            switch (fileName) {
                // Known names choose a generated effect; zoom and slide effects take the model's
                // Frame count, the others work out their count from the cell size.
                case "00000001.gif": {
                    WaveAnimation wave = new WaveAnimation(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), owner.getCoolBackground(fileName));
                    saveZoomFrames(wave, startIndex, owner.findCoolModel(fileName).Frame);
                    break;
                }
                case "00000002.gif": {
                    RainAnimation rain = new RainAnimation(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), owner.getCoolBackground(fileName));
                    saveZoomFrames(rain, startIndex, owner.findCoolModel(fileName).Frame);
                    break;
                }
                case "00000003.gif": {
                    PulseAnimation pulse = new PulseAnimation(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), owner.getCoolBackground(fileName));
                    saveZoomFrames(pulse, startIndex, owner.findCoolModel(fileName).Frame);
                    break;
                }
                case "00000004.gif": {
                    // The SwirlEffect mode argument, 0 here and 1 below, is the only difference
                    // between these two cases.
                    SwirlEffect swirl = new SwirlEffect(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), 0, owner.getCoolBackground(fileName));
                    saveSlideFrames(swirl, startIndex, owner.findCoolModel(fileName).Frame);
                    break;
                }
                case "00000005.gif": {
                    SwirlEffect weave = new SwirlEffect(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), 1, owner.getCoolBackground(fileName));
                    saveSlideFrames(weave, startIndex, owner.findCoolModel(fileName).Frame);
                    break;
                }
                case "00000006.gif": {
                    SnowEffect snowGen = new SnowEffect(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), owner.getCoolBackground(fileName));
                    saveFadeFrames(snowGen, startIndex);
                    break;
                }
                case "00000007.gif": {
                    ScrollAnimation scroll = new ScrollAnimation(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), owner.getCoolBackground(fileName));
                    saveWipeFrames(scroll, startIndex);
                    break;
                }
                case "00000008.gif": {
                    StripeEffect Stripe = new StripeEffect(cellWidth, cellHeight, owner.getPartitionModel().getColorType(), owner.getPartitionModel().getGrayLevel(), owner.getCoolBackground(fileName));
                    saveFlipFrames(Stripe, startIndex);
                    break;
                }
                default: {
                    int frameCount = 0;
                    // Source type 2 files are numbered from the model's running background number,
                    // not the map index, and that number then moves past the frames written.
                    if (owner.getCoolBackground(fileName).fontSize == 2) {
                        String ext = FileUtils.getFileExtension(fileName).toUpperCase();
                        switch (ext) {
                            case "BMP":
                            case "PNG":
                            case "JPG": {
                                String strPath = owner.getPartitionDir() + File.separator + "UserBackground";
                                String strFile = strPath + File.separator + fileName;
                                Bitmap bm = animation.cache.BitmapUtils.decodeFile(strFile);
                                if (stopped)
                                    return;
                                // Still images give exactly one frame, scaled to the inner size at
                                // orientation 0 and scale 1.
                                bm = BitmapUtils.scaleTo(bm, owner.getInnerWidthUnits((byte) 0, 1), owner.getInnerHeightUnits((byte) 0, 1));
                                savePngFile("CoolBackground", bm, owner.getPartitionModel().getCoolBackgroundNumber());
                                frameCount = 1;
                                break;
                            }
                            case "GIF":
                                frameCount = saveGifBackground(fileName, owner.getPartitionModel().getCoolBackgroundNumber(), 1000, owner.getCoolBackground(fileName).direction);
                                break;
                        }
                        if (stopped)
                            return;
                        // Appends this file's frame count to a comma-separated list; "3" with 5
                        // new frames becomes "3,5", and an empty list becomes "5".
                        String imageNumber = owner.getPartitionModel().getCoolBackgroundImageNumber();
                        if (!imageNumber.isEmpty())
                            imageNumber += ",";
                        imageNumber += frameCount;
                        owner.getPartitionModel().setCoolBackgroundImageNumber(imageNumber);

                        int backgroundNumber = owner.getPartitionModel().getCoolBackgroundNumber();
                        // A number of 10 plus 5 frames becomes 15, so the next user file starts at
                        // index 15.
                        backgroundNumber += frameCount;
                        owner.getPartitionModel().setCoolBackgroundNumber(backgroundNumber);
                        break;
                    }
                    // An exitMode of 0 means use the model's Frame count; any other value is
                    // itself the frame cap.
                    int maxFrames = owner.getCoolBackground(fileName).exitMode == 0 ? owner.findCoolModel(fileName).Frame : owner.getCoolBackground(fileName).exitMode;
                    saveGifBackground(fileName, startIndex, maxFrames, owner.getCoolBackground(fileName).direction);
                    break;
                }
            }
            if (stopped)
                break;
        }
    }

    /**
     * Writes exactly frame images unless stopped, each rotated to the partition orientation.
     */
    private void saveSlideFrames(BaseEffect slide, int startIndex, int frame) {
        for (int i = 0; i < frame; i++) {
            if (stopped)
                break;
            Bitmap bitmap = slide.render();
            bitmap = owner.rotateBitmap(owner.getPartitionModel().getOrientationT(), bitmap);
            savePngFile("CoolBackground", bitmap, startIndex);
            startIndex++;
        }
    }

    private void saveZoomFrames(BaseEffect zoom, int startIndex, int frame) {
        for (int i = 0; i < frame; i++) {
            if (stopped)
                break;
            Bitmap bitmap = zoom.render();
            bitmap = owner.rotateBitmap(owner.getPartitionModel().getOrientationT(), bitmap);
            savePngFile("CoolBackground", bitmap, startIndex);
            startIndex++;
        }
    }

    private void saveFlipFrames(BaseEffect stripeGen, int startIndex) {
        // The frame count is StripeEffect.stripeLength of the cell height.
        int num = StripeEffect.stripeLength(cellHeight);
        for (int i = 0; i < num; i++) {
            if (stopped)
                break;
            Bitmap bitmap = stripeGen.render();
            bitmap = owner.rotateBitmap(owner.getPartitionModel().getOrientationT(), bitmap);
            savePngFile("CoolBackground", bitmap, startIndex);
            startIndex++;
        }
    }

    /**
     * Decodes a GIF straight into CoolBackground PNGs from startIndex, up to maxFrame frames, and
     * returns the decoder's frame count. An already-stopped thread aborts the decoder from the
     * start, and a stop seen after decoding returns 0; exceptions are ignored and the count so far
     * is returned.
     */
    private int saveGifBackground(String fileName, int startIndex, int maxFrame, int method) {
        try {
            gifWriter = new GifDecoder();
            gifWriter.aborted = stopped;
            gifWriter.decodeAll = false;
            gifWriter.sampleHeight = cellWidth;
            gifWriter.sampleWidth = cellHeight;
            gifWriter.path = owner.getPartitionDir() + File.separator + "CoolBackground";
            gifWriter.startIndex = startIndex;
            gifWriter.maxFrames = maxFrame;
            gifWriter.scaleMode = method;
            gifWriter.rotation = owner.getPartitionModel().getOrientationT();
            InputStream stream = null;
            // Source type 2 is a user-supplied file, otherwise a bundled asset
            if (owner.getCoolBackground(fileName).fontSize == 2) {
                String strPath = owner.getPartitionDir() + File.separator + "UserBackground";
                String strFile = strPath + File.separator + fileName;
                File f = new File(strFile);
                if (f.exists())
                    stream = new FileInputStream(f);
            } else {
                String strPath = "coolbackground";
                String strFile = strPath + "/" + fileName;
                // Bundled files are read from the app's assets under the coolbackground folder.
                stream = owner.context.getResources().getAssets().open(strFile);
            }
            gifWriter.decode(stream);
            if (stopped)
                return 0;
        } catch (Exception e) {
        }
        return gifWriter.getFrameCount();
    }

    private void saveWipeFrames(BaseEffect scrollGen, int startIndex) {
        // The frame count is ScrollAnimation.computeStep of the cell size.
        int num = ScrollAnimation.computeStep(cellWidth, cellHeight);
        for (int i = 0; i < num; i++) {
            if (stopped)
                break;
            Bitmap bitmap = scrollGen.render();
            bitmap = owner.rotateBitmap(owner.getPartitionModel().getOrientationT(), bitmap);
            savePngFile("CoolBackground", bitmap, startIndex);
            startIndex++;
        }
    }

    /**
     * Polls every 100 ms until the owner reports all frames loaded. A stop does not end the wait:
     * it only triggers one refreshFrames call, and later loops keep waiting. Interruptions are
     * swallowed.
     */
    private void waitForCompletion() {
        boolean reloaded = false;
        while (!owner.allFramesLoaded()) {
            try {
                if (stopped && !reloaded) {
                    owner.refreshFrames();
                    reloaded = true;
                }
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * When the bitmap is blank by BitmapUtils.isBlank, the PNG at frameCount - 1 is deleted and
     * frameCount drops by one; a null bitmap does nothing.
     */
    protected void removeLastFrame(String tag, Bitmap bitmap) {
        if (bitmap == null)
            return;
        boolean bRemoveLastFrame = BitmapUtils.isBlank(bitmap);
        if (bRemoveLastFrame) {
            deleteImage(tag, frameCount - 1);
            frameCount--;
            lastSize = cellWidth;
        }
    }

    /**
     * Returns false without touching disk once stopped; otherwise returns File.delete's result for
     * index.png under tag.
     */
    protected boolean deleteImage(String tag, int index) {
        if (stopped)
            return false;
        File f = new File(owner.getPartitionDir() + File.separator + tag + File.separator + index + ".png");
        return f.delete();
    }

    /**
     * Same stop check and path as deleteImage.
     */
    protected boolean deleteImageChecked(String tag, int index) {
        if (stopped)
            return false;
        File f = new File(owner.getPartitionDir() + File.separator + tag + File.separator + index + ".png");
        return f.delete();
    }

    /**
     * Has no stop check, and the delete result is ignored.
     */
    protected void deleteTextFile(String tag, int index) {
        File f = new File(owner.getPartitionDir() + File.separator + tag + File.separator + index + ".txt");
        f.delete();
    }

    /**
     * CoolBackground is always cleared first, and UserBackground is kept only when the content
     * string contains "u". Empty content resets the background number to 0; a cleared flag returns
     * with the directory already emptied.
     */
    protected void prepareBackground() {
        File file = new File(owner.getPartitionDir() + File.separator + "CoolBackground");
        FileUtils.deleteRecursively(file);

        if (owner.getPartitionModel().getCoolBackgroundContent().indexOf("u") == -1) {
            file = new File(owner.getPartitionDir() + File.separator + "UserBackground");
            FileUtils.deleteRecursively(file);
        }

        boolean bFragment = false;
        if (owner.getPartitionModel().getCoolBackgroundContent().isEmpty()) {
            owner.getPartitionModel().setCoolBackgroundNumber(0);
            return;
        }
        if (!owner.getPartitionModel().getCoolBackgroundFlag()) {
            return;
        }
        if (stopped)
            return;

        owner.initCoolBackground();
        // A non-empty frameList means fragments exist; they are reloaded, and the thread polls
        // every 100 ms until all finish, whether or not it is stopped.
        if (owner.frameList.size() > 0) {
            bFragment = true;
            owner.reloadFrames();
            while (owner.allFramesFinished() == false) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
        // With fragments, a stop does not skip these calls: generateCoolBackgrounds returns at
        // once when stopped, and waitForCompletion still runs.
        if (stopped && !bFragment)
            return;
        generateCoolBackgrounds();
        if (stopped && !bFragment)
            return;
        if (bFragment) {
            waitForCompletion();
        }
    }

    /**
     * Cuts the image into doubleFrame.length() vertical strips, takes them right to left from a
     * copy rotated with code 2, and places them left to right. Width 96 with 3 strips gives width
     * 32: source x 64..96 goes to 0..32, 32..64 to 32..64, and 0..32 to 64..96. Only the string's
     * length matters, so it must be non-empty, and leftover columns stay black.
     */
    protected Bitmap reverseHorizontalStrips(Bitmap bitmap, String doubleFrame) {
        // Create output bitmap
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.BLACK);

        // Prepare rotated source
        Bitmap rotated = BitmapUtils.rotate(bitmap, 2);

        int stripCount = doubleFrame.length();
        int src = bitmap.getWidth();
        int dest = 0;
        int stripWidth = bitmap.getWidth() / stripCount;

        // For each strip (from right to left in source)
        for (int i = 0; i < stripCount; i++) {
            src -= stripWidth;

            // Source rect
            Rect srcRect = new Rect(
                    src, 0,
                    src + stripWidth, bitmap.getHeight()
            );

            // Destination rect, filled from left to right
            Rect destRect = new Rect(
                    dest, 0,
                    dest + stripWidth, bitmap.getHeight()
            );

            // Draw strip
            canvas.drawBitmap(rotated, srcRect, destRect, null);

            dest += stripWidth;
        }

        return output;
    }

    /**
     * Output is height*frames wide and width/frames tall. A copy rotated with code 1 is cut into
     * row bands of stripWidth taken top to bottom, which are laid side by side. With 3 frames and
     * width 96, bands 0..32, 32..64 and 64..96 fill the row.
     */
    protected Bitmap stripsToRow(Bitmap bitmap, String doubleFrame) {
        int frames = doubleFrame.length();
        int outWidth = bitmap.getHeight() * frames;
        int outHeight = bitmap.getWidth() / frames;

        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.BLACK);

        Bitmap rotated = BitmapUtils.rotate(bitmap, 1);

        int src = 0;
        int dest = 0;
        int stripWidth = bitmap.getWidth() / frames;

        for (int i = 0; i < frames; i++) {
            src += stripWidth;
            Rect srcRect = new Rect(
                    0, src - stripWidth,
                    rotated.getWidth(), src
            );

            Rect destRect = new Rect(
                    dest, 0,
                    dest + rotated.getWidth(), stripWidth
            );
            canvas.drawBitmap(rotated, srcRect, destRect, null);
            dest += rotated.getWidth();
        }
        return output;
    }

    /**
     * Same output size as stripsToRow, but the copy is rotated with code 3 and the bands are taken
     * from the bottom up, starting at rotated.getHeight().
     */
    protected Bitmap stripsToColumn(Bitmap bitmap, String doubleFrame) {
        int frames = doubleFrame.length();
        int outWidth = bitmap.getHeight() * frames;
        int outHeight = bitmap.getWidth() / frames;

        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(Color.BLACK);

        Bitmap rotated = BitmapUtils.rotate(bitmap, 3);

        int mSrc = rotated.getHeight();
        int mDest = 0;
        int stripWidth = bitmap.getWidth() / frames;

        for (int i = 0; i < frames; i++) {
            mSrc = mSrc - stripWidth;

            Rect srcRect = new Rect(
                    0, mSrc,
                    rotated.getWidth(), mSrc + stripWidth
            );

            Rect destRect = new Rect(
                    mDest, 0,
                    mDest + rotated.getWidth(), stripWidth
            );
            canvas.drawBitmap(rotated, srcRect, destRect, null);
            mDest += rotated.getWidth();
        }
        return output;
    }

    /**
     * Mode 0 and any value other than 1 to 3 return the input bitmap unchanged.
     */
    protected Bitmap applyStripMode(int scrollMode, Bitmap bitmap, String doubleFrame) {
        switch (scrollMode) {
            case 0:
                break;
            case 1:
                bitmap = stripsToRow(bitmap, doubleFrame);
                break;
            case 2:
                bitmap = reverseHorizontalStrips(bitmap, doubleFrame);
                break;
            case 3:
                bitmap = stripsToColumn(bitmap, doubleFrame);
                break;
        }
        return bitmap;
    }

    /**
     * Returns null when the file is missing or cannot be read or decoded; try-with-resources
     * closes the stream.
     */
    protected Bitmap loadPng(String dirName, int index) {
        try {
            String path = owner.getPartitionDir() + File.separator + dirName + File.separator + index + ".png";
            File file = new File(path);
            if (file.exists()) {
                try (InputStream stream = new FileInputStream(path)) {
                    return BitmapFactory.decodeStream(stream);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

    protected void writeTextFile(String tag, String strContent, int index) {
        String path = owner.getPartitionDir() + File.separator + tag + File.separator + index + ".txt";
        FileUtils.writeTextFile(path, strContent);
    }

    /**
     * Returns false at once when stopped. Otherwise it deletes any old file, creates the directory
     * if needed, and writes the PNG; a failed write, flush or close also returns false.
     */
    protected boolean savePngFile(String dirName, Bitmap bitmap, int index) {
        if (stopped)
            return false;
        boolean bSuccess = false;
        FileOutputStream os = null;

        try {
            File file = new File(owner.getPartitionDir() + File.separator + dirName + File.separator + index + ".png");
            file.delete();

            File dir = new File(owner.getPartitionDir() + File.separator + dirName);
            if (!dir.exists())
                dir.mkdirs();

            os = new FileOutputStream(file);
            bSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            bSuccess = false;
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    bSuccess = false;
                }
            }
        }
        return bSuccess;
    }

    /**
     * Same steps and results as savePngFile.
     */
    protected boolean savePngFileCopy(String dirName, Bitmap bitmap, int index) {
        if (stopped)
            return false;
        boolean bSuccess = false;
        FileOutputStream os = null;

        try {
            File file = new File(owner.getPartitionDir() + File.separator + dirName + File.separator + index + ".png");
            file.delete();

            File dir = new File(owner.getPartitionDir() + File.separator + dirName);
            if (!dir.exists())
                dir.mkdirs();

            os = new FileOutputStream(file);
            bSuccess = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (Exception e) {
            bSuccess = false;
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    bSuccess = false;
                }
            }
        }
        return bSuccess;
    }

    public void setListener(BuildListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing the flag leaves the decoder alone; setting it also marks the current decoder
     * aborted so its decode can end early.
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        if (!stopped)
            return;
        if (gifWriter != null) {
            gifWriter.aborted = stopped;
        }
    }

    /**
     * Builds a new ARGB_8888 image pixel by pixel and returns null if stopped or on any exception.
     * For color 1, a pixel keeps only red, and only if red >= red and green and blue stay at or
     * under their thresholds. Reverse 0 sets passing channels to 255, while any other value keeps
     * their source value. Color values other than 1, 2 and 4 copy RGB. With thresholds 128/100/100
     * and pixel (200,50,60), color 1 gives (255,0,0), or (200,0,0) when reversed.
     */
    protected Bitmap applyColorFilter(int color, int reverse, Bitmap bitmap, int red, int green, int blue) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            for (int y = 0; y < height; y++) {
                if (stopped)
                    return null;
                for (int x = 0; x < width; x++) {
                    if (stopped)
                        return null;
                    int pixel = bitmap.getPixel(x, y);
                    int sr = Color.red(pixel);
                    int sg = Color.green(pixel);
                    int sb = Color.blue(pixel);

                    int dr = 0, dg = 0, db = 0;
                    if (reverse == 0) {
                        switch (color) {
                            case 1:
                                if (sr >= red && sg <= green && sb <= blue)
                                    dr = 255;
                                break;
                            case 2:
                                if (sr >= red && sb <= blue)
                                    dr = 255;
                                if (sg >= green && sb <= blue)
                                    dg = 255;
                                break;
                            case 4:
                                if (sr >= red)
                                    dr = 255;
                                if (sg >= green)
                                    dg = 255;
                                if (sb >= blue)
                                    db = 255;
                                break;
                            default:
                                dr = sr;
                                dg = sg;
                                db = sb;
                                break;
                        }
                    } else {
                        switch (color) {
                            case 1:
                                if (sr >= red && sg <= green && sb <= blue)
                                    dr = sr;
                                break;
                            case 2:
                                if (sr >= red && sb <= blue)
                                    dr = sr;
                                if (sg >= green && sb <= blue)
                                    dg = sg;
                                break;
                            case 4:
                                if (sr >= red)
                                    dr = sr;
                                if (sg >= green)
                                    dg = sg;
                                if (sb >= blue)
                                    db = sb;
                                break;
                            default:
                                dr = sr;
                                dg = sg;
                                db = sb;
                                break;
                        }
                    }
                    // Color.rgb makes every output pixel opaque, so source alpha is dropped.
                    output.setPixel(x, y, Color.rgb(dr, dg, db));
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return output;
    }
}
