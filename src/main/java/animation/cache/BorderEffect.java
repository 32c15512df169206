/*
 * Converts a partition's border settings to and from a 60-byte effect header plus encoded frame
 * bitmaps. applyEffect and applyPartitionEffect read the model through a renderer and fill the
 * header fields. For bitmap effects they also build one BitmapPage of four EffectFrames via
 * buildGroups or buildPartitionGroups, then total the encoded data into byteSize. readFrom and
 * toBytes move the header fields through a fixed 60-byte layout. applyTo and applyToPartition
 * write those fields back into a model, finding the border asset either by borderNumber or by the
 * table key held in the low 12 bits of effectFlags.
 */
package animation.cache;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display.PartitionRenderer;
import app.display.ProgramRenderer;
import app.display2.ImageCodec;

import com.fk189.fkshow.model.PartitionModel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;


/**
 * All fields are public and shared by every method below; no method in this class clears groups,
 * it is only appended to.
 */
public class BorderEffect {
	
	//边框特技代号
	private static int[] effectCodes = 
		{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	
	// 单边框：特技标志与边框文件编号一一对应
	private static int[] singleEffectKeys = {
	    1,2,3,
	    24,25,26,21,23,22,
	    41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,
	    61,62,63,64,65,66,
	    81,82,
	    101,102,
	    121,122,123,124,125,126,127,128,129,130,
	    131,132,133,134,135,136,137,
	    141,142,143,144,145,146,147,148,149,150,151,152,153,
	    161,162,163,
	    181,182,
	    201
	};
	/**
	 * Paired by position with singleEffectKeys, 70 entries each, so a new key needs its value at
	 * the same position. Each value is an asset file number; for example, key 41 sits at the same
	 * position as 1201.
	 */
	private static int[] singleEffectValues = {
	    1101,1102,1103,
	    1151,1152,1153,1154,1155,1156,
	    1201,1202,1203,1204,1205,1206,1207,1208,1209,1210, 
	    1211,1212,1213,1214,1215,
	    1251,1252,1253,1254,1255,1256,
	    1301,1302,
	    1351,1352,
	    1401,1402,1403,1404,1405,1406,1407,1408,1409,1410,
	    1411,1412,1413,1414,1415,1416,1417,
	    1451,1452,1453,1454,1455,1456,1457,1458,1459,1460,
	    1461,1462,1463,
	    1501,1502,1503,
	    1551,1552,
	    1601,
	};
	// 双边框：特技标志与边框文件编号一一对应
	private static int[] doubleEffectKeys = {
	    301,302,303,304,305,306,307,308,
	    321,322,323,324,325,326,327,328,329,330,331,332,333,334,335,336,337,
	    341,342,343,344,345,346,347,348,349,350,351,352,353,354,355,356,357,358,359,360,600,601,602,603,604,605,606,607,608,609,610,
	    361,362,363,364,365,366,
	    650,651,652,653,654,655,656,657,658,659,660,661,662,663,664,665,666,667,
	    381,382,383,384,385,386,387,388,389,390,391,392,393,395,396,397,
	    401,402,403,404,405,406,407,408,409,410,411,412,413,
	    421,422,423,424,425,426,427,428,429,430,
	    441,442,443,444,445,446,447,
	    471,472,
	    481,482,483,
	    491,
	    414,415,416,
	};
	/**
	 * Paired by position with doubleEffectKeys, 135 entries each, and the keys are not sorted. For
	 * example, key 301 pairs with 2101, key 600 with 2221, and the trailing 414 to 416 with 2364
	 * to 2366.
	 */
	private static int[] doubleEffectValues = {
	    2101,2102,2103,2104,2105,2106,2107,2108,
	    2151,2152,2153,2154,2155,2156,2157,2158,2159,2160,
	    2161,2162,2163,2164,2165,2166,2167,
	    2201,2202,2203,2204,2205,2206,2207,2208,2209,2210,
	    2211,2212,2213,2214,2215,2216,2217,2218,2219,2220,
	    2221,2222,2223,2224,2225,2226,2227,2228,2229,2230,2231,
	    2251,2252,2253,2254,2255,2256,2257,2258,2259,2260,
	    2261,2262,2263,2264,2265,2266,2267,2268,2269,2270,
	    2271,2272,2273,2274,
	    2301,2302,2303,2304,2305,2306,2307,2308,2309,2310,2311,2312,2313,2314,2315,2316,
	    2351,2352,2353,2354,2355,2356,2357,2358,2359,2360,
	    2361,2362,2363,
	    2401,2402,2403,2404,2405,2406,2407,2408,2409,2410,
	    2451,2452,2453,2454,2455,2456,2457,
	    2501,2502,
	    2551,2552,2553,
	    2601,
	    2364,2365,2366,
	};
	
	/**
	 * Built on first use from the key and value arrays and then kept for the life of the process;
	 * only indexOfEffect reads them.
	 */
	private static HashMap singleIndexMap = null;
	private static HashMap doubleIndexMap = null;
	
	/**
	 * First header byte, taken from effectCodes at the model's border effect index.
	 */
	public int effectCode = 0;
	public int headerVersion = 0;
	/**
	 * Set to 1 whenever an effect is applied from a model.
	 */
	public int headerMode = 0;
	public int startTime = 0;
	/**
	 * Number of pages in groups after an apply, 0 for effects 11 to 14; written as 16 bits.
	 */
	public int groupCount = 0;
	public int speed = 0;
	public int duration = 0;
	/**
	 * Border color as packed by ImageCodec.packPixel; applyTo decodes it into the model and then
	 * re-encodes it.
	 */
	public int colorValue = 0;
	/**
	 * Bit 0x2000 makes applyTo choose a double border, and bit 0x1000 makes it turn the border
	 * off. 0x01 is ORed in for effects 11 to 14. The bits under the 0xFFF mask carry a key from
	 * the single or double key table, chosen by frame height.
	 */
	public int effectFlags = 0;
	/**
	 * Height of the first frame, or 1 for effects 11 to 14; not part of the serialized header.
	 */
	public int frameHeight;
	/**
	 * Number parsed from a name like '1203.bmp', kept only when positive; applyTo uses it to find
	 * the asset again in progress modes 1 and 2.
	 */
	public int borderNumber = 0;
	public int extraValue = 0;
	public LinkedList groups = new LinkedList();
	public boolean isLoaded = false;
	/**
	 * Sum of encoded frame lengths plus 40 bytes per frame; not serialized.
	 */
	public int byteSize = 0;
	
	/**
	 * Loads the configured border bitmap and turns it into one BitmapPage of four frames, numbered
	 * from startIndex. Returns an empty list for effects 11 to 14. Any failure, including an
	 * unknown border type or a missing asset, surfaces as RenderAbortException.
	 */
	private LinkedList buildGroups(PartitionRenderer wnd, int frameDelay, int effect, int startIndex) throws RenderAbortException
	{
			LinkedList result = new LinkedList();
                try
		{
			String bmpFileName = wnd.getPartitionModel().getBorderName();
			byte borderType = wnd.getPartitionModel().getBorderType();
	        Resources resources = wnd.getContext().getResources();
	        AssetManager am = resources.getAssets();
	    
	        Bitmap srcBitmap = null;
	    
	    	switch (borderType)
	    	{
		    	case 1:
		    	{
		    		// Single borders are recolored, with pure opaque red pixels becoming the
		    		// configured border color; double borders keep their asset colors.
		    		srcBitmap = app.util.BitmapUtils.loadAssetBitmap(am, "border/single", bmpFileName);
		    		if (srcBitmap != null)
		    			srcBitmap = BitmapUtils.replaceColor(srcBitmap, 0xFFFF0000, wnd.getPartitionModel().getBorderColorRGB());
		    	} break;
		    	
		    	case 2:
		    	{
		    		srcBitmap = app.util.BitmapUtils.loadAssetBitmap(am, "border/double", bmpFileName);
		    	} break;
	    	}
	    	
                        // Border types other than 1 and 2 also leave srcBitmap null and end here;
                        // the catch below rethrows the exception.
                        if (srcBitmap == null)
                            throw new RenderAbortException();
                    
	        Bitmap[] effectBitmaps = null;
	        Bitmap bitmap = null;
	        // Effects 4, 7 and 10 use a copy flipped with mode 0, effects 11 to 14 get no bitmap,
	        // and all other codes use the loaded bitmap as is.
	        switch (effect)
	        {
	        	case 4: case 7:
	        	{
	        		bitmap = BitmapUtils.flipBitmap(srcBitmap, 0);
	        	} break;
	        	
	        	case 10:
	        	{
	        		bitmap = BitmapUtils.flipBitmap(srcBitmap, 0);
	        	} break;
	        	
	        	case 11: case 12: case 13: case 14:
	        	{
	        		bitmap = null;
	        	} break;
	        	
	        	default:
	        	{
	        		bitmap = srcBitmap;
	        	} break;
	        }
	        if (bitmap == null)
	        	return result;
	        
	        // The order fixes frame numbering: with startIndex 5, the unrotated bitmap is frame 5
	        // and the 270 degree rotation is frame 8.
	        effectBitmaps = new Bitmap[] {
	        	bitmap,
	        	BitmapUtils.rotateBitmap(bitmap, 90),
	        	BitmapUtils.rotateBitmap(bitmap, 180),
	        	BitmapUtils.rotateBitmap(bitmap, 270)
	        };
	    
            	// One page per call; index records the first frame number and count the four
            	// frames.
            	BitmapPage bmpGroup = new BitmapPage();
            	result.add(bmpGroup);
            	bmpGroup.index = startIndex;
            	bmpGroup.count = effectBitmaps.length;
            	for (int i = 0; i < effectBitmaps.length; i++)
            	{
            		Bitmap effectBitmap = effectBitmaps[i];
            		EffectFrame frame = new EffectFrame();
            		// red holds the running frame number and blue the frame delay passed in.
            		frame.red = startIndex + i;
	            	frame.green = 1;
	            	frame.blue = frameDelay;
	            	frame.x = 0;
	            	frame.y = 0;
	            	frame.width = effectBitmap.getWidth();
	            	frame.height = effectBitmap.getHeight();
	            	frame.alpha = 0;
	            	// offsetX and offsetY both hold ImageCodec's row byte count for this width.
	            	frame.offsetX = ImageCodec.getInstance().rowBytes(effectBitmap.getWidth());
	            	frame.offsetY = frame.offsetX;
	            	frame.pixels = ImageCodec.getInstance().encodeBitmap(effectBitmap);
	            	// delay holds the encoded byte length, which the apply methods sum into
	            	// byteSize.
	            	frame.delay = frame.pixels.length;
	            	bmpGroup.bitmaps.add(frame);
            	}
                }
                catch (Exception ex)
                {
                    // Every failure, including the RenderAbortException thrown above, leaves as a
                    // fresh RenderAbortException.
                    throw new RenderAbortException();
                }
        	return result;
	}
	
	/**
	 * Repeats buildGroups step for step, but reads the border name, type and color from
	 * wnd.getProgram() instead of the renderer's partition model.
	 */
	private LinkedList buildPartitionGroups(ProgramRenderer wnd, int frameDelay, int effect, int startIndex) throws RenderAbortException
	{
            PartitionModel pt = wnd.getProgram();
            LinkedList result = new LinkedList();
            try
            {
            String bmpFileName = pt.getBorderName();
            byte borderType = pt.getBorderType();
            Resources resources = wnd.getContext().getResources();
            AssetManager am = resources.getAssets();

            Bitmap srcBitmap = null;

                switch (borderType)
                {
                    case 1:
                    {
                        srcBitmap = app.util.BitmapUtils.loadAssetBitmap(am, "border/single", bmpFileName);
                        if (srcBitmap != null)
                            srcBitmap = BitmapUtils.replaceColor(srcBitmap, 0xFFFF0000, pt.getBorderColorRGB());
                    } break;

                    case 2:
                    {
                        srcBitmap = app.util.BitmapUtils.loadAssetBitmap(am, "border/double", bmpFileName);
                    } break;
                }

                if (srcBitmap == null)
                            throw new RenderAbortException();
                    
                Bitmap[] effectBitmaps = null;
                Bitmap bitmap = null;
                switch (effect)
                {
                    case 4: case 7:
                    {
                        bitmap = BitmapUtils.flipBitmap(srcBitmap, 0);
                    } break;

                    case 10:
                    {
                        bitmap = BitmapUtils.flipBitmap(srcBitmap, 0);
                    } break;

                    case 11: case 12: case 13: case 14:
                    {
                            bitmap = null;
                    } break;

                    default:
                    {
                        bitmap = srcBitmap;
                    } break;
                }
                if (bitmap == null)
                    return result;
                
                // Same frame order as buildGroups: the bitmap, then its 90, 180 and 270 degree
                // rotations.
                effectBitmaps = new Bitmap[] {
                bitmap,
                BitmapUtils.rotateBitmap(bitmap, 90),
                BitmapUtils.rotateBitmap(bitmap, 180),
                BitmapUtils.rotateBitmap(bitmap, 270)
                };

                BitmapPage bmpGroup = new BitmapPage();
                result.add(bmpGroup);
                bmpGroup.index = startIndex;
                bmpGroup.count = effectBitmaps.length;
                for (int i = 0; i < effectBitmaps.length; i++)
                {
                    Bitmap effectBitmap = effectBitmaps[i];
                    EffectFrame frame = new EffectFrame();
                    frame.red = startIndex + i;
                    frame.green = 1;
                    frame.blue = frameDelay;
                    frame.x = 0;
                    frame.y = 0;
                    frame.width = effectBitmap.getWidth();
                    frame.height = effectBitmap.getHeight();
                    frame.alpha = 0;
                    frame.offsetX = ImageCodec.getInstance().rowBytes(effectBitmap.getWidth());
                    frame.offsetY = frame.offsetX;
                    frame.pixels = ImageCodec.getInstance().encodeBitmap(effectBitmap);
                    frame.delay = frame.pixels.length;
                    bmpGroup.bitmaps.add(frame);
                }

            }
            catch (Exception ex)
            {
                throw new RenderAbortException();
            }
            
            return result;
	}
	
	/**
	 * Maps an effect key, as stored in the low bits of effectFlags, to an asset file number using
	 * the table for the renderer's border type. Returns -1 for an unknown key or for a border type
	 * other than 1 and 2. Example: a single border with key 41 gives 1201.
	 */
	public static int indexOfEffect(PartitionRenderer wnd, int effectCode)
	{
		byte borderType = wnd.getPartitionModel().getBorderType();
		HashMap mapIndex = null;
		switch (borderType)
		{
			case 1: mapIndex = singleIndexMap(); break;
			case 2: mapIndex = doubleIndexMap(); break;
		}
		// effectCode is boxed to Integer, matching the Integer keys put by the map builders, so
		// the lookup works despite the raw HashMap.
		if (mapIndex != null && mapIndex.containsKey(effectCode))
			return (Integer)mapIndex.get(effectCode);
		else
			return -1;
	}
	
	/**
	 * Looks for '<effectIndex>.bmp', then '<effectIndex>.png', in the listing of the border type's
	 * asset folder. The result holds at most one entry, mapping the list position to 0 for bmp or
	 * 1 for png. It is empty when neither file exists, the type is not 1 or 2, or listing throws.
	 */
	public static Map findBorderFiles(PartitionRenderer wnd, int effectIndex)
	{
		Map result = new HashMap();
		try
		{
			String bmpFile = effectIndex + ".bmp";
			String pngFile = effectIndex + ".png";
			Resources resources = wnd.getContext().getResources();
	        AssetManager am = resources.getAssets();
	        
	        List files = null;
	        byte borderType = wnd.getPartitionModel().getBorderType();
	        switch (borderType)
			{
				case 1:
				{
					files = app.util.BitmapUtils.listAssets(am, "border/single", true);
				} break;
				
				case 2:
				{
					files = app.util.BitmapUtils.listAssets(am, "border/double", true);
					
				} break;
			}
	        
	        if (files == null)
	        	return result;
	        
	        // The position found here becomes the model's border index in applyTo and
	        // applyToPartition.
	        int index = files.indexOf(bmpFile);
	        if (index < 0)
	        {
	        	index = files.indexOf(pngFile);
	        	if (index >= 0)
	        		result.put(index, 1);
	        }
	        else
	        	result.put(index, 0);
		}
		catch (Exception ex)
		{}
	    return result;
	}
	
	/**
	 * Returns the number in a border name: '1203.BMP' is lowercased to '1203.bmp', four characters
	 * are stripped, and 1203 is returned. A name without '.bmp', a non-numeric stem or a null name
	 * gives -1.
	 */
	public static int parseBorderNumber(PartitionRenderer wnd)
	{
		try
		{
			String borderName = wnd.getPartitionModel().getBorderName().toLowerCase();
			if (borderName != null && borderName.length() > 0)
			{
				if (borderName.indexOf(".bmp") >= 0)
				{
					// Removes the last four characters, so the number parses only when '.bmp' ends
					// the name; otherwise parseInt throws and -1 is returned.
					String v = borderName.substring(0, borderName.length() - 4);
					return Integer.parseInt(v);
				}
			}
		}
		catch (Exception ex)
		{}
    	return -1;
	}
	
	/**
	 * Returns the pixel height of the border asset for the model's type. It gives 0 if the type is
	 * neither 1 nor 2 or the asset fails to load, and 1 for effects 11 to 14 whatever the asset.
	 * No flip or rotation is applied, and an effect index outside effectCodes throws uncaught.
	 */
	public static int borderHeight(PartitionRenderer wnd)
	{
		int h = 0;
		String bmpFileName = wnd.getPartitionModel().getBorderName();
		
		byte borderType = wnd.getPartitionModel().getBorderType();
        Resources resources = wnd.getContext().getResources();
        AssetManager am = resources.getAssets();
        switch (borderType)
		{
			case 1:
			{
				Bitmap tmpBitmap = app.util.BitmapUtils.loadAssetBitmap(am, "border/single", bmpFileName);
				if (tmpBitmap != null)
					h = tmpBitmap.getHeight();
			} break;
			
			case 2:
			{
				Bitmap tmpBitmap = app.util.BitmapUtils.loadAssetBitmap(am, "border/double", bmpFileName);
				if (tmpBitmap != null)
					h = tmpBitmap.getHeight();
			} break;
		}
		
		int effect = effectCodes[wnd.getPartitionModel().getBorderEffectsIndex()];
		switch (effect)
		{
			case 11: case 12: case 13: case 14:
			{
				h = 1;
			} break;
			
			default:
				break;
		}
	    return h;
	}
	
	/**
	 * Builds the lookup once by pairing each key with the value at the same position; equal array
	 * lengths keep the loop in range.
	 */
	private static HashMap doubleIndexMap()
	{
		if (doubleIndexMap == null)
		{
			doubleIndexMap = new HashMap();
			for (int i = 0; i < doubleEffectKeys.length; i++)
			{
				doubleIndexMap.put(doubleEffectKeys[i], doubleEffectValues[i]);
			}
		}
		return doubleIndexMap;
	}
	
	private static HashMap singleIndexMap()
	{
		if (singleIndexMap == null)
		{
			singleIndexMap = new HashMap();
			for (int i = 0; i < singleEffectKeys.length; i++)
			{
				singleIndexMap.put(singleEffectKeys[i], singleEffectValues[i]);
			}
		}
		return singleIndexMap;
	}
	
	@SneakyThrows
	public boolean applyEffect(PartitionRenderer wnd, int frameDelay, int startTime, int bmpIndex)
	{
		if (!wnd.getPartitionModel().getBorderFlag())
			return false;
		
		try
		{
			// An effect index outside effectCodes throws here and ends as RenderAbortException.
			this.effectCode = effectCodes[wnd.getPartitionModel().getBorderEffectsIndex()];
			this.startTime = startTime;
			headerMode = 1;
			speed = wnd.getPartitionModel().getBorderSpeedValue();
			colorValue = ImageCodec.getInstance().packPixel(wnd.getPartitionModel().getBorderColorRGB());
			
			byte borderType = wnd.getPartitionModel().getBorderType();
			// Other border types leave effectFlags at its current value, which is 0 on a new
			// instance.
			if (borderType == 2)
				effectFlags = 0x2000;
			
			switch (effectCode)
			{
				case 11: case 12: case 13: case 14:
				{
					groupCount = 0;
					effectFlags = effectFlags | 0x01;
					frameHeight = 1;
				} break;
				
				default:
				{
					// addAll appends, so groupCount counts every page held, including pages from
					// any earlier call on this instance.
					groups.addAll(buildGroups(wnd, frameDelay, effectCode, bmpIndex));
					groupCount = groups.size();
					if (groupCount > 0)
					{
						BitmapPage bmpPage = (BitmapPage)groups.get(0);
						EffectFrame firstFrame = bmpPage.bitmaps.get(0);
						frameHeight = firstFrame.height;
						
						switch (borderType)
						{
							case 1:
							{
								// Frame height picks the key: height 3 selects 41, which
								// indexOfEffect later maps to file 1201. Only heights 1 to 11 have
								// entries; any other height throws here and ends as
								// RenderAbortException.
								effectFlags = effectFlags |
										new int[] { 1, 21, 41, 61, 81, 101, 121, 141, 161, 181, 201 }[firstFrame.height - 1];
								
							} break;
							
							case 2:
							{
								// Same scheme with double-border keys: 0x12D is 301, the first
								// double key, which maps to 2101. The result sits beside the
								// 0x2000 bit, giving 0x212D, and the 0xFFF mask in applyTo strips
								// that bit again.
								effectFlags = effectFlags |
										new int[] { 0x12D, 0x141, 0x155, 0x169, 0x17D, 0x191, 0x1A5, 0x1B9, 0x1D7, 0x1E1, 0x1EB } [firstFrame.height - 1];
								
							} break;
						}
					}
					
					// Only a positive number replaces borderNumber, so a png name or a non-numeric
					// name keeps the previous value.
					int borderNumber = parseBorderNumber(wnd);
					if (borderNumber > 0)
						this.borderNumber = borderNumber;
				} break;
			}
			
			// Example: four frames encoding to 500 bytes each give 4 * 500 + 4 * 40 = 2160.
			if (groups.size() > 0)
			{
				byteSize = 0;
				for (int i = 0; i < groupCount; i++)
				{
					BitmapPage bmpPage = (BitmapPage)groups.get(i);
					for (int j = 0; j < bmpPage.bitmaps.size(); j++)
					{
						EffectFrame frame = bmpPage.bitmaps.get(j);
						byteSize += frame.delay;
					}
					
					// 每帧另加40个字节
					byteSize += bmpPage.bitmaps.size() * 40;
				}
			}
			else
				byteSize = 0;
			
			return true;
		}
        catch (RenderAbortException ex)
        {
            // Fields set before the failure keep their new values.
            throw new RenderAbortException();
        }
		catch (Exception ex)
		{
                    throw new RenderAbortException();
		}
	}
	
	/**
	 * Mirrors applyEffect for a program-level partition, taking settings from wnd.getProgram() and
	 * frames from buildPartitionGroups.
	 */
	@SneakyThrows
	public boolean applyPartitionEffect(ProgramRenderer wnd, int frameDelay, int startTime, int bmpIndex)
	{
		if (!wnd.getProgram().getBorderFlag())
			return false;
		PartitionModel pt = wnd.getProgram();
		
		try
		{
			this.effectCode = effectCodes[pt.getBorderEffectsIndex()];
			this.startTime = startTime;
			headerMode = 1;
			speed = pt.getBorderSpeedValue();
			colorValue = ImageCodec.getInstance().packPixel(pt.getBorderColorRGB());
			
			byte borderType = pt.getBorderType();
			if (borderType == 2)
				effectFlags = 0x2000;
			
			switch (effectCode)
			{
				case 11: case 12: case 13: case 14:
				{
					groupCount = 0;
					effectFlags = effectFlags | 0x01;
					frameHeight = 1;
				} break;
				
				default:
				{
					groups.addAll(buildPartitionGroups(wnd, frameDelay, effectCode, bmpIndex));
					groupCount = groups.size();
					if (groupCount > 0)
					{
						BitmapPage bmpPage = (BitmapPage)groups.get(0);
						EffectFrame firstFrame = bmpPage.bitmaps.get(0);
						frameHeight = firstFrame.height;
						
						switch (borderType)
						{
							case 1:
							{
								effectFlags = effectFlags |
										new int[] { 1, 21, 41, 61, 81, 101, 121, 141, 161, 181, 201 }[firstFrame.height - 1];
								
							} break;
							
							case 2:
							{
								effectFlags = effectFlags |
										new int[] { 0x12D, 0x141, 0x155, 0x169, 0x17D, 0x191, 0x1A5, 0x1B9, 0x1D7, 0x1E1, 0x1EB } [firstFrame.height - 1];
								
							} break;
						}
					}
					
					int borderNumber = parseBorderNumber(wnd);
					if (borderNumber > 0)
						this.borderNumber = borderNumber;
				} break;
			}
			
			if (groups.size() > 0)
			{
				byteSize = 0;
				for (int i = 0; i < groupCount; i++)
				{
					BitmapPage bmpPage = (BitmapPage)groups.get(i);
					for (int j = 0; j < bmpPage.bitmaps.size(); j++)
					{
						EffectFrame frame = bmpPage.bitmaps.get(j);
						byteSize += frame.delay;
					}
					
					// 每帧另加40个字节
					byteSize += bmpPage.bitmaps.size() * 40;
				}
			}
			else
				byteSize = 0;
			
			return true;
		}
                catch (RenderAbortException ex)
                {
                    throw new RenderAbortException();
                }
		catch (Exception ex)
		{
                    throw new RenderAbortException();
		}
	}
	
	/**
	 * Writes the header fields back into the renderer's partition model, the reverse of
	 * applyEffect. In progress mode 1 or 2 the border file is found by borderNumber; otherwise it
	 * is found by the key in effectFlags. If no file is found, the model keeps its previous border
	 * name and index.
	 */
	public void applyTo(PartitionRenderer wnd, PartitionManager2 parent)
	{
		int borderEffectIndex;
		// If effectCode is not in effectCodes, the model's effect index is left unchanged.
		for (borderEffectIndex = 0; borderEffectIndex < effectCodes.length; borderEffectIndex++)
		{
			if (effectCode == effectCodes[borderEffectIndex])
			{
				wnd.getPartitionModel().setBorderEffectsIndex((byte)borderEffectIndex);
				break;
			}
		}
		// speed is narrowed to a byte, so values above 127 wrap; for example, 200 becomes -56.
		wnd.getPartitionModel().setBorderSpeedValue((byte)speed);
		
		int colorValue2 = ImageCodec.getInstance().decodePixel(colorValue);
		wnd.getPartitionModel().setBorderColorRGB(colorValue2);
		// colorValue is re-derived from the color the model now stores, as the first element of
		// encodePixel's result.
		colorValue = ImageCodec.getInstance().encodePixel(wnd.getPartitionModel().getBorderColorRGB())[0];
		
		// The type defaults to single and becomes double only when bit 0x2000 is set.
		wnd.getPartitionModel().setBorderType((byte)1);
		if ((effectFlags & 0x2000) != 0)
			wnd.getPartitionModel().setBorderType((byte)2);
		
		// Bit 0x1000 turns the border off and skips the file lookup.
		if ((effectFlags & 0x1000) == 0x1000)
		{
			wnd.getPartitionModel().setBorderFlag(false);
		}
		else if (parent.screen.progress.mode == 1 || parent.screen.progress.mode == 2)
		{
			if (borderNumber > 0)
			{
				Map files = findBorderFiles(wnd, borderNumber);
				if (files.size() > 0)
				{
					// findBorderFiles returns at most one entry, so taking the first and breaking
					// sets the index and name once.
					Iterator itor = files.entrySet().iterator();
					while (itor.hasNext())
					{
						Map.Entry entry = (Map.Entry)itor.next();
						wnd.getPartitionModel().setBorderIndex((Integer)entry.getKey());
						if ((Integer)entry.getValue() == 0)
							wnd.getPartitionModel().setBorderName(borderNumber + ".bmp");
						else
							wnd.getPartitionModel().setBorderName(borderNumber + ".png");
						break;
					}
				}
			}
		}
		else
		{
			// indexOfEffect reads the border type set just above, so the 0x2000 bit decides the
			// table. For example, 0x212D masks to 301, which leads to file 2101.
			int effect = effectFlags & 0xFFF;
			int effectIndex = indexOfEffect(wnd, effect);
			// A -1 from indexOfEffect skips the file search.
			if (effectIndex > 0)
			{
				Map files = findBorderFiles(wnd, effectIndex);
				if (files.size() > 0)
				{
					Iterator itor = files.entrySet().iterator();
					while (itor.hasNext())
					{
						Map.Entry entry = (Map.Entry)itor.next();
						wnd.getPartitionModel().setBorderIndex((Integer)entry.getKey());
						if ((Integer)entry.getValue() == 0)
							wnd.getPartitionModel().setBorderName(effectIndex + ".bmp");
						else
							wnd.getPartitionModel().setBorderName(effectIndex + ".png");
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reverse of applyPartitionEffect for the program's partition model. It differs from applyTo
	 * in reading the progress mode from parent directly. In modes 1 and 2, it also falls back to
	 * the effectFlags key when no file matches borderNumber.
	 */
	public void applyToPartition(ProgramRenderer wnd, PartitionManager parent)
	{
		int borderEffectIndex;
		for (borderEffectIndex = 0; borderEffectIndex < effectCodes.length; borderEffectIndex++)
		{
			if (effectCode == effectCodes[borderEffectIndex])
			{
				wnd.getProgram().setBorderEffectsIndex((byte)borderEffectIndex);
				break;
			}
		}
		wnd.getProgram().setBorderSpeedValue((byte)speed);
		
		int colorValue2 = ImageCodec.getInstance().decodePixel(colorValue);
		wnd.getProgram().setBorderColorRGB(colorValue2);
		colorValue = ImageCodec.getInstance().encodePixel(wnd.getProgram().getBorderColorRGB())[0];
		
		wnd.getProgram().setBorderType((byte)1);
		if ((effectFlags & 0x2000) != 0)
			wnd.getProgram().setBorderType((byte)2);
		
		if ((effectFlags & 0x1000) == 0x1000)
		{
			wnd.getProgram().setBorderFlag(false);
		}
		else if (parent.progress.mode == 1 || parent.progress.mode == 2)
		{
			if (borderNumber > 0)
			{
				Map files = findBorderFiles(wnd, borderNumber);
				if (files.size() > 0)
				{
					Iterator itor = files.entrySet().iterator();
					while (itor.hasNext())
					{
						Map.Entry entry = (Map.Entry)itor.next();
						wnd.getProgram().setBorderIndex((Integer)entry.getKey());
						if ((Integer)entry.getValue() == 0)
							wnd.getProgram().setBorderName(borderNumber + ".bmp");
						else
							wnd.getProgram().setBorderName(borderNumber + ".png");
						break;
					}
				}
				else
				{
					// 按边框编号找不到文件时，改按特技标志查找
					int effect = effectFlags & 0xFFF;
					int effectIndex = indexOfEffect(wnd, effect);
					if (effectIndex > 0)
					{
						files = findBorderFiles(wnd, effectIndex);
						if (files.size() > 0)
						{
							Iterator itor = files.entrySet().iterator();
							while (itor.hasNext())
							{
								Map.Entry entry = (Map.Entry)itor.next();
								wnd.getPartitionModel().setBorderIndex((Integer)entry.getKey());
								if ((Integer)entry.getValue() == 0)
									wnd.getProgram().setBorderName(effectIndex + ".bmp");
								else
									wnd.getProgram().setBorderName(effectIndex + ".png");
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			int effect = effectFlags & 0xFFF;
			int effectIndex = indexOfEffect(wnd, effect);
			if (effectIndex > 0)
			{
				Map files = findBorderFiles(wnd, effectIndex);
				if (files.size() > 0)
				{
					Iterator itor = files.entrySet().iterator();
					while (itor.hasNext())
					{
						Map.Entry entry = (Map.Entry)itor.next();
						wnd.getPartitionModel().setBorderIndex((Integer)entry.getKey());
						if ((Integer)entry.getValue() == 0)
							wnd.getProgram().setBorderName(effectIndex + ".bmp");
						else
							wnd.getProgram().setBorderName(effectIndex + ".png");
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Reads the 60-byte header in the same field order toBytes writes: four single bytes, one of
	 * them reserved, then four 16-bit values, four 32-bit values and 32 reserved bytes. Returns 60
	 * on success or -1 on any exception. On failure, fields read before the error keep their new
	 * values.
	 */
	public int readFrom(RandomFile randFile)
	{
		int bytesRead = -1;
		try
		{
			effectCode = randFile.readUnsignedByte();
	        headerVersion = randFile.readUnsignedByte();
	        randFile.readUnsignedByte(); // Reserved
	        headerMode = randFile.readUnsignedByte();
	        startTime = randFile.readUnsignedShort();
	        groupCount = randFile.readUnsignedShort();
	        speed = randFile.readUnsignedShort();
	        duration = randFile.readUnsignedShort();
	        colorValue = randFile.readInt();
	        effectFlags = randFile.readInt();
	        borderNumber = randFile.readInt();
	        extraValue = randFile.readInt();
	        byte[] reserved = new byte[32];
	        randFile.read(reserved, 0, reserved.length);
	        bytesRead = 60;
		}
		catch (Exception ex)
		{
		}
		return bytesRead;
	}
	
	/**
	 * Serializes the header in the layout readFrom reads: 4 + 8 + 16 + 32 = 60 bytes. Each field
	 * is cut to its width, so a groupCount of 70000 is written as the short 4464. frameHeight,
	 * byteSize and groups are not included.
	 */
	public byte[] toBytes()
	{
		byte[] result = null;
		ByteArrayOutputStream ms = null;
        try
        {
        	ms = new ByteArrayOutputStream(60);
	        ms.write((byte)effectCode);
	        ms.write((byte)headerVersion);
	        ms.write((byte)0); // Reserved
	        ms.write((byte)headerMode);
	        ms.write(ByteUtil.shortToBytes((short)startTime));
	        ms.write(ByteUtil.shortToBytes((short)groupCount));
	        ms.write(ByteUtil.shortToBytes((short)speed));
	        ms.write(ByteUtil.shortToBytes((short)duration));
	        ms.write(ByteUtil.intToBytes(colorValue));
	        ms.write(ByteUtil.intToBytes(effectFlags));
	        ms.write(ByteUtil.intToBytes(borderNumber));
	        ms.write(ByteUtil.intToBytes(extraValue));
	        ms.write(new byte[32]);
        }
        catch (Exception ex)
        {}
        // ms is non-null once its constructor returns, so a failure partway through still yields
        // the bytes written before it.
        if (ms != null)
        {
        	try
        	{
	        	result = ms.toByteArray();
	        	ms.close();
        	}
        	catch (Exception ex)
        	{}
        }
        return result;
	}
	
	/**
	 * Returns a new list, so callers can change it without touching groups; the BitmapPage objects
	 * themselves are shared.
	 */
	public LinkedList getGroups()
	{
		LinkedList list = new LinkedList();
		if (groups != null)
			list.addAll(groups);
		return list;
	}
	
	/**
	 * Flattens every page's frames into one new list in page order; for one built page, that is
	 * the four frames starting at startIndex.
	 */
	public LinkedList getFrames()
	{
		LinkedList list = new LinkedList();
		if (groups != null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				BitmapPage bgroup = (BitmapPage)groups.get(i);
				list.addAll(bgroup.bitmaps);
			}
		}
		return list;
	}
}
