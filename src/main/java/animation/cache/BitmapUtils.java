/*
 * Static helpers for Android Bitmap objects: copying onto a new canvas, decoding a file, splicing
 * two bitmaps at a column, saving as PNG, keeping one edge strip, replacing similar colors,
 * flipping and rotating. Most helpers catch exceptions and return null (or false for saveAsPng)
 * instead of throwing. BitmapDiskCache.saveBitmaps writes its frame files through saveAsPng.
 */
package animation.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class BitmapUtils
{
	/**
	 * Draws the source at the origin, so a larger target leaves transparent space at the right and
	 * bottom and a smaller one crops there.
	 */
	public static Bitmap copyBitmap(Bitmap bitmap, int width, int height)
	{
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try
		{
			Canvas canvas = new Canvas(bm);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		catch (Exception e)
		{
			bm = null;
		}
		return bm;
	}
	
    /**
     * Returns null when the file cannot be opened or BitmapFactory cannot decode it.
     */
    public static Bitmap decodeFile(String filePath)
    {
    	Bitmap bitmap = null;
    	FileInputStream fis = null;
    	try
    	{
	        fis = new FileInputStream(filePath);
	        bitmap = BitmapFactory.decodeStream(fis);
    	} 
    	catch (Exception e)
    	{
    	}
    	finally
    	{
    		if (fis != null)
    		{
    			try
    			{
    				fis.close();
    			}
    			catch (Exception ignore)
    			{
    			}
    		}
    	}
        return bitmap;
    }
    
	/**
	 * Takes the first x columns of src, then the first width − x columns of dest placed at x. With
	 * width 100 and x 30, dest columns 0–69 land at 30–99. An x of 0 makes createBitmap throw, so
	 * the result is null.
	 */
	public static Bitmap mergeBitmapsLeft(Bitmap src, Bitmap dest, int width, int height, int x)
	{
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		try
		{
				Canvas cv = new Canvas(bm);
				cv.drawColor(Color.BLACK);
				Bitmap bm1 = Bitmap.createBitmap(src, 0, 0, x, src.getHeight());
				cv.drawBitmap(bm1, 0, 0, null);
				Bitmap bm2 = Bitmap.createBitmap(dest, 0, 0, width - x , dest.getHeight());
				cv.drawBitmap(bm2, x, 0, null);
		}
		catch(Exception e)
		{
			bm = null;
		}
		
		return bm;
	}
	
	/**
	 * Moves src columns x onward to the left edge and fills the rest from dest at the same
	 * columns. With src width 100 and x 30, src 30–99 goes to 0–69 and dest 70–99 stays at 70–99.
	 */
	public static Bitmap mergeBitmapsRight(Bitmap src, Bitmap dest, int width, int height, int x)
	{
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		try
		{
				int rightWidth = src.getWidth() - x;
				
				Canvas cv = new Canvas(bm);
				cv.drawColor(Color.BLACK);
				Bitmap bm1 = Bitmap.createBitmap(src, x, 0, rightWidth, src.getHeight());
				cv.drawBitmap(bm1, 0, 0, null);
				Bitmap bm2 = Bitmap.createBitmap(dest, rightWidth, 0, x, dest.getHeight());
				cv.drawBitmap(bm2, rightWidth, 0, null);
		}
		catch(Exception e)
		{
			bm = null;
		}
		return bm;
	}
	
	public static boolean saveAsPng(Bitmap bitmap, String path)
	{
		boolean success = false;
		FileOutputStream fos = null;
		try
		{
			File file = new File(path);
			// Any existing file is removed first. PNG output ignores the quality value of 100, and
			// a failed flush or close turns the result to false.
			file.delete();
			fos = new FileOutputStream(file);
			success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.flush();
					fos.close();
				}
				catch (Exception ignore)
				{
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Direction 0 keeps the leftmost trim columns and direction 1 the rightmost, each at its own
	 * position on black. Any other direction yields an all-black bitmap of the same size.
	 */
	public static Bitmap cropEdge(Bitmap src, int direction, int trim)
	{
		Bitmap bmp = null;
		int width = src.getWidth();
		int height = src.getHeight();
		bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try
		{
			Canvas cv = new Canvas(bmp);
			cv.drawColor(Color.BLACK);
			if (direction == 0)
			{
				Bitmap bmp1 = Bitmap.createBitmap(src, 0, 0, trim, height);
				cv.drawBitmap(bmp1, 0, 0, null);
			}
			else if (direction == 1)
			{
				// With width 100 and trim 20, columns 80–99 are copied and drawn at x 80.
				width -= trim;
				Bitmap bmp1 = Bitmap.createBitmap(src, width, 0, trim, height);
				cv.drawBitmap(bmp1, width, 0, null);
			}
		}
		catch (Exception ignore)
		{
			bmp = null;
		}
		return bmp;
	}
	
	/**
	 * Copies each pixel through getPixel and setPixel, replacing pixels that the HsvColor built
	 * from baseColor judges similar with targetColor.
	 */
	public static Bitmap replaceColor(Bitmap bitmap, int baseColor, int targetColor)
	{
		Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		try
		{
			HsvColor hsv = new HsvColor(baseColor);
			for (int y = 0; y < bitmap.getHeight(); y++)
			{
				int color;
				for (int x = 0; x < bitmap.getWidth(); x++)
				{
					color = bitmap.getPixel(x, y);
					if (hsv.isSimilarColor(color))
					{
						bmp.setPixel(x, y, targetColor);
					}
					else
					{
						bmp.setPixel(x, y, color);
					}
				}
			}
		}
		catch (Exception ignore)
		{
			bmp = null;
		}
		return bmp;
	}


	public static Bitmap flipBitmap(Bitmap src, int direction)
	{
		Bitmap bitmap = null;
		float[] values = null;
		Matrix matrix = new Matrix();
		// Direction 0 negates x to mirror left–right and direction 1 negates y to mirror
		// top–bottom. Any other direction returns null.
		switch (direction)
		{
		case 0:
			values = new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
			break;
		case 1:
			values = new float[] { 1, 0, 0, 0, -1, 0, 0, 0, 1 };
			break;
		default:
			break;
		}
		if (values != null)
		{
			matrix.setValues(values);
			bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}
		return bitmap;
	}
	
	public static Bitmap rotateBitmap(Bitmap src, float degrees)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For angles that are not multiples of 90 degrees, the result grows to the rotated
		// bounding box.
		Bitmap bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		return bitmap;
	}
}
