/*
 * Static helpers that load, inspect and transform Android bitmaps, plus a few asset, resource and
 * URI loaders and a dp-to-pixel conversion. The inspection and cropping helpers share one rule: a
 * pixel is blank when its red, green and blue are all zero, whatever its alpha. The four edge
 * counters feed cropBorders, and isBlank and replaceBlack apply the same test. Most transforms
 * build a new bitmap through Bitmap.createBitmap or by drawing onto a Canvas, but cropBy and flip
 * can hand back the input instance itself. The class has no fields, so calls share no state and
 * may come in any order.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BitmapUtils {

    /**
     * Joins directory and filename with the platform separator and decodes that asset. Any
     * exception, from opening or decoding, yields null.
     */
    public static Bitmap loadAssetBitmap(AssetManager assetManager, String directory, String filename) {
        InputStream inputStream = null;
        Bitmap  bitmap = null;
        try {
            inputStream = assetManager.open(directory + File.separator + filename);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Counts the all-black columns at the left edge by scanning columns left to right and stopping
     * at the first one that holds a non-black pixel. For a fully black bitmap it returns the
     * width.
     */
    public static int countLeftBlankColumns(Bitmap bitmap) {
        int blankColumns = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int rotation = 0;
        boolean keepGoing = true;
        while ((rotation < width) && (keepGoing == true)){
            int x = rotation;
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x,y);
                int red = Color.red(pixel);
                int blue = Color.blue(pixel);
                int green = Color.green(pixel);
                // Only RGB is tested, so a fully transparent pixel whose colour bits are zero
                // still counts as blank.
                if ((red != 0) || (blue != 0) || (green != 0)) {
                    keepGoing = false;
                    break;
                }
            }
            if (keepGoing == true) {
                blankColumns++;
            }
            rotation++;
        }
        return blankColumns;
    }

    /**
     * Mirror of countLeftBlankColumns that starts at column width - 1 and walks leftwards.
     */
    public static int countRightBlankColumns(Bitmap bitmap) {
        int blankColumns = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int rotation = width - 1;
        boolean keepGoing = true;
        while ((rotation >= 0) && (keepGoing == true)){
            int x = rotation;
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x,y);
                int red = Color.red(pixel);
                int blue = Color.blue(pixel);
                int green = Color.green(pixel);
                if ((red != 0) || (blue != 0) || (green != 0)) {
                    keepGoing = false;
                    break;
                }
            }
            if (keepGoing == true) {
                blankColumns++;
            }
            rotation--;
        }
        return blankColumns;
    }

    /**
     * Same scan turned by a quarter: whole rows are tested from row 0 downwards, and a fully black
     * bitmap returns its height.
     */
    public static int countTopBlankRows(Bitmap bitmap) {
        int blankRows = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int rotation = 0;
        boolean keepGoing = true;
        while ((rotation < height) && (keepGoing == true)) {
            int y = rotation;
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int blue = Color.blue(pixel);
                int green = Color.green(pixel);
                if ((red != 0) || (blue != 0) || (green != 0)) {
                    keepGoing = false;
                    break;
                }
            }
            if (keepGoing == true) {
                blankRows++;
            }
            rotation++;
        }
        return blankRows;
    }

    /**
     * Counts all-black rows upward from the last row, height - 1.
     */
    public static int countBottomBlankRows(Bitmap bitmap) {
        int blankRows = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int rotation = height - 1;
        boolean keepGoing = true;
        while ((rotation >= 0) && (keepGoing == true)) {
            int y = rotation;
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int red = Color.red(pixel);
                int blue = Color.blue(pixel);
                int green = Color.green(pixel);
                if ((red != 0) || (blue != 0) || (green != 0)) {
                    keepGoing = false;
                    break;
                }
            }
            if (keepGoing == true) {
                blankRows++;
            }
            rotation--;
        }
        return blankRows;
    }

    /**
     * Returns the asset names in a folder as a fixed-size list backed by the returned array, which
     * is sorted in place when numericalSort is true.
     */
    public static List listAssets(AssetManager assetManager, String folder, final boolean numericalSort) {
        List filesList = null;
        try {
            filesList = Arrays.asList(assetManager.list(folder));
            if (numericalSort == true) {
                // Orders names by the integer before the first dot, so "2.png" comes before
                // "10.png", which plain string order would reverse. A name with no dot makes
                // substring throw, and that ends in the null result below.
                Collections.sort(filesList, new Comparator() {
                    public int compare(Object a, Object b) {
                        String first = String.valueOf(a);
                        String second = String.valueOf(b);
                        first = first.substring(0, first.indexOf('.')); // the part before the first dot is a number
                        second = second.substring(0, second.indexOf('.'));
                        int firstNum = Integer.parseInt(first);
                        int secondNum = Integer.parseInt(second);
                        if (firstNum < secondNum)
                        {
                            return -1;
                        }
                        else if (firstNum == secondNum)
                        {
                            return 0;
                        }
                        else if (firstNum > secondNum)
                        {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
        }
        catch (Exception ex) {
            // Any failure, whether in listing or in parsing a name while sorting, makes the whole
            // result null rather than a partial or unsorted list.
            filesList = null;
        }
        return filesList;
    }

    /**
     * Walks column by column and leaves both loops at the first pixel with non-zero RGB. An empty
     * or all-black bitmap stays blank.
     */
    public static boolean isBlank(Bitmap bitmap) {
        boolean isBlank = true;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        loop:
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = bitmap.getPixel(x,y);
                int red = Color.red(pixel);
                int blue = Color.blue(pixel);
                int green = Color.green(pixel);
                if ((red != 0) || (blue != 0) || (green != 0)) {
                    isBlank = false;
                    break loop;
                }
            }
        }
        return isBlank;
    }

    /**
     * Copies the input pixel by pixel into a new ARGB_8888 bitmap, swapping each pixel with zero
     * RGB, whatever its alpha, for the given colour. All other pixels, alpha included, are copied
     * unchanged.
     */
    public static Bitmap replaceBlack(Bitmap input, int color) {
        int height = input.getHeight();
        int width = input.getWidth();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = input.getPixel(x, y);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                if ((red == 0) && (green == 0) && (blue == 0)) {
                    output.setPixel(x, y, color);
                } else {
                    output.setPixel(x, y, pixel);
                }
            }
        }
        return output;
    }

    /**
     * Reads all pixels into one array, using the width as the row stride, clears the alpha of
     * matching pixels, and builds a new ARGB_8888 bitmap from the array.
     */
    public static Bitmap makeColorTransparent(Bitmap image, int color)
    {
        int numPixels = image.getWidth() * image.getHeight();
        int[] pixels = new int[numPixels];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; ++i)
        {
            // The whole ARGB value must match, alpha included. A colour of 0xFFFF00FF turns those
            // pixels into 0x00FF00FF, and a semi-transparent magenta stays as it is.
            if (pixels[i] == color)
            {
                pixels[i] = pixels[i] & 0x00FFFFFF;  // clear the alpha, keep the RGB
            }
        }
        Bitmap output = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        return output;
    }

    /**
     * Returns null when the sizes differ. Otherwise each output pixel is the bitwise AND of the
     * two inputs' red, green and blue channels.
     */
    public static Bitmap andBitmaps(Bitmap input1, Bitmap input2) {
        Bitmap output = null;
        if     (
                (input1.getWidth() != input2.getWidth())
                ||
                (input1.getHeight() != input2.getHeight())
               ) {
            return output;
        }
        output = Bitmap.createBitmap(input1.getWidth(), input1.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            // Here x walks rows and y walks columns, which is why getPixel and setPixel take (y,
            // x).
            for (int x = 0; x < input1.getHeight(); x++) {
                for (int y = 0; y < input1.getWidth(); y++) {
                    int pixel1 = input1.getPixel(y, x);
                    int pixel2 = input2.getPixel(y, x);
                    int red = (Color.red(pixel1) & Color.red(pixel2));
                    int green = (Color.green(pixel1) & Color.green(pixel2));
                    int blue = (Color.blue(pixel1) & Color.blue(pixel2));
                    // Color.rgb gives an opaque pixel, so the inputs' alpha is dropped. An
                    // exception during the loop turns the result into null.
                    int combo = Color.rgb(red, green, blue);
                    output.setPixel(y, x, combo);
                }
            }
        }
        catch (Exception e) {
            output = null;
        }
        return output;
    }

    /**
     * Scales both axes by the same integer factor, so a 10x20 input with scale 3 comes out about
     * 30x60. Passing false for filtering samples the nearest pixel, which keeps enlarged pixels
     * hard-edged.
     */
    public static Bitmap scaleBy(Bitmap input, int scale) {

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, false);

    }

    /**
     * Turns counts quarter turns clockwise: 1 gives 90 degrees and 3 gives 270. Any other value
     * leaves the matrix at identity.
     */
    public static Bitmap rotate(Bitmap original, int turns) {
        Matrix matrix = new Matrix();
        switch(turns) {
            case 0:
                matrix.postRotate(0);
                break;
            case 1:
                matrix.postRotate(90);
                break;
            case 2:
                matrix.postRotate(180);
                break;
            case 3:
                matrix.postRotate(270);
                break;
        }
        matrix.postScale(1, 1);
        // createBitmap sizes the result to the transformed bounds, so one or three turns swap
        // width and height. Filtering smooths the resampled pixels.
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    // direction 0 mirrors horizontally, 1 vertically; any other value returns the input
    public static Bitmap flip(Bitmap input, int direction) {
        int width = input.getWidth();
        int height = input.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        Canvas canvas = new Canvas(output);
        switch (direction) {
            case 0:
                // Mirroring through x = 0 sends content to negative x, and translating by the
                // width brings it back. With width 100, column 0 lands at the right edge and
                // column 99 at the left.
                m.setScale(-1f, 1f);
                m.postTranslate(width, 0f);
                break;
            case 1:
                m.setScale(1f, -1f);
                m.postTranslate(0f, height);
                break;
            default:
                return input;
        }
        // The output starts fully transparent and the input is drawn once through the flip matrix,
        // filling it exactly.
        canvas.drawBitmap(input, m, null);
        return output;
    }

    /**
     * Multiplies by the display density, and adding 0.5 before the cast rounds positive results to
     * the nearest pixel. With density 1.5, 3 dp gives 4.5 + 0.5 = 5 px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A sample size of 1 and full decoding, not just bounds, return the resource at full
     * resolution with its pixels loaded.
     */
    public static Bitmap decodeResource(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Trims only rows, top from the top edge and bottom from the bottom edge, through cropBy.
     */
    public static Bitmap cropLeading(Bitmap input, int top, int bottom) {
        return cropBy(input, top, bottom,0, 0);
    }

    /**
     * Trims only columns, left and right, through cropBy.
     */
    public static Bitmap cropTrailing(Bitmap input, int left, int right) {
        return cropBy(input, 0, 0, left, right);
    }

    /**
     * Measures the black margin on all four sides with the count helpers and returns the
     * sub-bitmap inside them. A 100x80 image with 10 blank columns on the left, 5 on the right, 0
     * rows on top and 20 at the bottom becomes 85x60, starting at (10, 0).
     */
    public static Bitmap cropBorders(Bitmap input) {
        Bitmap output = null;
        int croppedLeft = countLeftBlankColumns(input);
        int croppedRight = countRightBlankColumns(input);
        int croppedTop = countTopBlankRows(input);
        int croppedBottom = countBottomBlankRows(input);
        int width = input.getWidth();
        int height = input.getHeight();
        int newWidth = width - croppedLeft - croppedRight;
        int newHeight = height - croppedTop - croppedBottom;
        output = Bitmap.createBitmap(input, croppedLeft, croppedTop, newWidth, newHeight);

        return output;
    }

    /**
     * Removes the given number of pixels from each edge. A 100x50 input with top 10, bottom 10,
     * left 30 and right 30 yields 40x30 from (30, 10). When the trims would leave no width or no
     * height, the input instance is returned as is.
     */
    public static Bitmap cropBy(Bitmap input, int top, int bottom, int left, int right) {
        Bitmap output = null;
        int width = input.getWidth();
        int height = input.getHeight();
        int newWidth = width - left - right;
        int newHeight = height - top - bottom;
        if (newWidth > 0 && newHeight > 0) {
            output = Bitmap.createBitmap(input, left, top, newWidth, newHeight);
            return output;
        }
        else {
            return input;
        }
    }

    /**
     * Only FileNotFoundException from opening the URI gives null. A stream that can't be decoded
     * comes back as null from decodeStream, and an error while closing is ignored.
     */
    public static Bitmap decodeUri(Context context, Uri selectedImage) {
        try {
            InputStream is = context.getContentResolver().openInputStream(selectedImage);
            Bitmap  input = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException ignored) {
            }
            return input;
        }
        catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * Builds an image exactly width pixels wide and as tall as the input, laying copies of the
     * input side by side and cutting the last copy to fit. Any exception, such as createBitmap
     * rejecting a zero width, yields null.
     */
    public static Bitmap tileHorizontally(Bitmap input, int width) {
        Bitmap output = null;
        try {
            double targetWidth = (double)width;
            double sourceWidth = (double)input.getWidth();
            // The number of copies is rounded up. A target of 250 with a 100-wide input needs
            // ceil(2.5) = 3.
            int inputWidth = (int)Math.ceil(targetWidth/sourceWidth);
            output = Bitmap.createBitmap(width, input.getHeight(), input.getConfig());
            Canvas canvas = new Canvas(output);
            for (int i = 0; i < inputWidth; i++) {
                if (i == inputWidth - 1) {
                    // The last copy keeps only the remaining columns: for 250 with a 100-wide
                    // input that is 250 - 200 = 50 columns, drawn at x = 200. When the width
                    // divides evenly, the last copy is whole.
                    int border = width - (input.getWidth() * i);
                    Bitmap border_input = Bitmap.createBitmap(input, 0, 0, border, input.getHeight());
                    canvas.drawBitmap(border_input, i * input.getWidth(), 0, null);
                    break;
                }
                canvas.drawBitmap(input, i * input.getWidth(), 0, null);
            }
        }
        catch (Exception ex) {
            output = null;
        }
        return output;
    }

    /**
     * Fills a displayWidth x displayHeight bitmap by painting one rectangle with a shader that
     * repeats the input on both axes from the origin, so partial tiles fall on the right and
     * bottom edges. Any exception yields null.
     */
    public static Bitmap tileBitmap(Bitmap input, int displayWidth, int displayHeight) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(displayWidth, displayHeight, input.getConfig());
            Canvas canvas = new Canvas(output);
            BitmapShader shader = new BitmapShader(input, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Paint paint = new Paint();
            paint.setShader(shader);
            canvas.drawRect(new RectF(0, 0, displayWidth, displayHeight), paint);
        }
        catch (Exception ex) {
            output = null;
        }
        return output;
    }

    /**
     * Stretches the input vertically to the given height into a bitmap of that height, then cuts
     * out a band as tall as the input from its vertical centre. With an input 100 high and height
     * 200, the factor is 2.0 and rows 50 to 149 are returned.
     */
    public static Bitmap scaleToHeightCropped(Bitmap input, int height) {
        int width = input.getWidth();
        int startingHeight = input.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix m = new Matrix();

        float scaleFactorHeight = (float)height/startingHeight;

        m.setScale(1f, scaleFactorHeight);
        canvas.drawBitmap(input, m, null);
        int startingPoint = ((height - startingHeight) / 2);

        return Bitmap.createBitmap(output, 0, startingPoint, width, startingHeight);
    }

    /**
     * Stretches each axis on its own to the target size, so proportions are not kept: 100x50 into
     * 200x200 scales by 2.0 horizontally and 4.0 vertically.
     */
    public static Bitmap scaleTo(Bitmap input, int width, int height) {
        int originalWidth = input.getWidth();
        int originalHeight = input.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Matrix m = new Matrix();

        float scaleFactorWidth = (float)width/originalWidth;
        float scaleFactorHeight = (float)height/originalHeight;

        m.setScale(scaleFactorWidth, scaleFactorHeight);
        canvas.drawBitmap(input, m, null);
        return output;
    }

    /**
     * Rotates by direction quarter turns, scales toward the target, and centres the result on an
     * opaque black canvas of exactly width x height. Note that keepAspectRatio equal to 0 selects
     * uniform scaling, and any other value stretches each axis on its own.
     */
    public static Bitmap fitInto(Bitmap input, int width, int height, int direction, int keepAspectRatio) {
        int originalWidth = input.getWidth();
        int originalHeight = input.getHeight();

        // Build Matrix
        Matrix m = new Matrix();
        float scaleFactorWidth = 0f;
        float scaleFactorHeight = 0f;
        switch (direction) {
            case 0:
                scaleFactorWidth = (float) width / originalWidth;
                scaleFactorHeight = (float) height / originalHeight;
                m.postRotate(0);
                break;
            case 1:
                // After an odd number of quarter turns, the image's on-screen width is its
                // original height, so the factors compare the target against the swapped sides.
                scaleFactorWidth = (float) width / originalHeight;
                scaleFactorHeight = (float) height / originalWidth;
                m.postRotate(90);
                break;
            case 2:
                scaleFactorWidth = (float) width / originalWidth;
                scaleFactorHeight = (float) height / originalHeight;
                m.postRotate(180);
                break;
            case 3:
                scaleFactorWidth = (float) width / originalHeight;
                scaleFactorHeight = (float) height / originalWidth;
                m.postRotate(270);
                break;
            default:
                scaleFactorWidth = 1f;
                scaleFactorHeight = 1f;
                break;
        }
        // Uniform scaling takes the smaller factor so the whole image fits. A 400x200 input into
        // 100x100 with direction 0 gives factors 0.25 and 0.5, and 0.25 is used for both.
        if (keepAspectRatio == 0) {
            float bestScaleFactor = Math.min(scaleFactorWidth, scaleFactorHeight);
            scaleFactorHeight = bestScaleFactor;
            scaleFactorWidth = scaleFactorHeight;
        }
        // The scale is applied after the rotation, so it acts on the rotated axes.
        m.postScale(scaleFactorWidth, scaleFactorHeight);

        // Transform Bitmap
        Bitmap transformed = Bitmap.createBitmap(input, 0, 0, originalWidth, originalHeight, m, true);

        // Build Output
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(0xFF000000); // black background
        int startingWidth = transformed.getWidth();
        int startingHeight = transformed.getHeight();
        // Margins centre the transformed image. With a 100x50 result in 100x100 they are 0 and 25.
        // When the image is larger than the target they go negative, and the canvas clips it
        // evenly around its centre.
        int leftMargin = (width - startingWidth) / 2;
        int topMargin = (height - startingHeight) / 2;

        // Return Output
        canvas.drawBitmap(transformed, leftMargin, topMargin, null);
        return output;
    }
}
