/*
 * Holds one effect frame: a colour value, origin, original and packed sizes, delay, count and
 * compressed pixels. save and load use the .cah layout, which stores each header field as a 4-byte
 * RandomAccessFile int, then a pixel length, then the pixels. toBytes and readHeader instead use a
 * 40-byte header of bytes, shorts and ints ending in four reserved ints. toBitmap decodes the
 * pixels through ImageCodec.
 */
package animation.cache;

import android.graphics.Bitmap;

import app.codec.ByteUtil;
import app.display2.ImageCodec;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;

public class EffectFrame 
{
	/**分区识别信息*/
	public int red = 0;
	public int green = 0;
	public int blue = 0;
	public int alpha = 0;
	/**分区识别信息*/
	
	/**位图原点*/
	public int x = 0;
	public int y = 0;
	/**位图原点*/
	
	/**原始位图尺寸*/	
	public int width = 0; 
	public int height = 0;
	/**原始位图尺寸*/	
	
	/**压缩尺寸*/
	public int offsetX = 0;
	public int offsetY = 0;
	/**压缩尺寸*/
	
	/**延迟*/
	public int delay = 0;
	/**帧数*/
	public int count = 0;
	
	public byte[] pixels = null;
	
	// --------------------------------------------------
	
	public Bitmap toBitmap() throws RenderAbortException {
		Bitmap bitmap = null;
		// 压缩编码
		try {
			// Any decoding failure becomes a RenderAbortException, so callers handle a single
			// abort type.
			bitmap = ImageCodec.getInstance().decodeBitmap(width, height, offsetX, pixels);
		} catch(Exception err) {
			throw new RenderAbortException();
		}
		
		return bitmap;
	}
	
	/**
	 * Reads the 40-byte header through RandomFile, whose short and int reads pass through ByteUtil
	 * swaps; the last four ints are read and discarded. Returns 40, or -1 if any read fails, in
	 * which case fields read before the failure keep their new values.
	 */
	public int readHeader(RandomFile file) {
		int readCount = -1;
		
		try {
			red = file.readUnsignedByte();
			green = file.readUnsignedByte();
			blue = file.readUnsignedByte();
			alpha = file.readUnsignedByte();
			
			x = file.readUnsignedShort();
			y = file.readUnsignedShort();
			
			width = file.readUnsignedShort();
			height = file.readUnsignedShort();
			
			offsetX = file.readUnsignedShort();
			offsetY = file.readUnsignedShort();
			
			delay = file.readInt();
			count = file.readInt();
			
			file.readInt();
			file.readInt();
			file.readInt();
			file.readInt();

			readCount = 4 + 2 * 6 + 4 * 6;
		} catch (Exception e) {
		}

		return readCount;
	}
	
	public byte[] toBytes() {
		byte[] data = null;
		
		ByteArrayOutputStream baos = null;
		
		try {
			// Mirrors readHeader's layout and writes zeros for the four reserved ints; if a write
			// fails, the bytes written so far are returned.
			baos = new ByteArrayOutputStream(40);
			
			baos.write(red);
			baos.write(green);
			baos.write(blue);
			baos.write(alpha);
			
			baos.write(ByteUtil.shortToBytes((short) x));
			baos.write(ByteUtil.shortToBytes((short) y));
			
			baos.write(ByteUtil.shortToBytes((short) width));
			baos.write(ByteUtil.shortToBytes((short) height));
			
			baos.write(ByteUtil.shortToBytes((short) offsetX));
			baos.write(ByteUtil.shortToBytes((short) offsetY));
			
			baos.write(ByteUtil.intToBytes(delay));
			baos.write(ByteUtil.intToBytes(count));
			
			baos.write(ByteUtil.intToBytes(0));
			baos.write(ByteUtil.intToBytes(0));
			baos.write(ByteUtil.intToBytes(0));
			baos.write(ByteUtil.intToBytes(0));
		} catch (Exception e) {
		}
		
		if (baos != null) {
			try {
				data = baos.toByteArray();
				baos.close();
			} catch (Exception e) {
			}
		}
		
		return data;
	}
	
	/**
	 * A missing file, a short file, or a pixel length longer than the remaining data all end in
	 * RenderAbortException after the file is closed; fields already read stay overwritten.
	 */
	public void load(String pathName) throws RenderAbortException {
		RandomAccessFile raf = null;
		boolean success = false;
		
		try {
			raf = new RandomAccessFile(pathName, "r");
			
			red = raf.readInt();
			green = raf.readInt();
			blue = raf.readInt();
			alpha = raf.readInt();
			
			x = raf.readInt();
			y = raf.readInt();
			
			width = raf.readInt();
			height = raf.readInt();
			
			offsetX = raf.readInt();
			offsetY = raf.readInt();
			
			delay = raf.readInt();
			count = raf.readInt();
			
			int dataLen = raf.readInt();
			
			// A stored length of 0 or less leaves pixels null, matching save, which writes 0 for
			// null pixels.
			pixels = null;
			if (dataLen > 0) {
				pixels = new byte[dataLen];
				raf.readFully(pixels);
			}
			
			success = true;
		} catch (Exception e) {
			success = false;
		}
		
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e) {
			}
		}
		
		if (!success) {
			throw new RenderAbortException();
		}
	}
	
	/**
	 * Writes the 13-int header (52 bytes) and then the pixels. Any I/O error becomes a
	 * RenderAbortException, so the method either returns true or throws.
	 */
	public boolean save(String pathName) throws RenderAbortException {
		RandomAccessFile raf = null;
		boolean success = false;
		
		try {
			raf = new RandomAccessFile(pathName, "rw");
			
			raf.writeInt(red);
			raf.writeInt(green);
			raf.writeInt(blue);
			raf.writeInt(alpha);
			
			raf.writeInt(x);
			raf.writeInt(y);
			
			raf.writeInt(width);
			raf.writeInt(height);
			
			raf.writeInt(offsetX);
			raf.writeInt(offsetY);
			
			raf.writeInt(delay);
			raf.writeInt(count);
			
			int dataLen = 0;
			if (pixels != null) {
				dataLen = pixels.length;
			}
			raf.writeInt(dataLen);
			
			if (pixels != null) {
				raf.write(pixels);
			}
			
			success = true;
		} catch (Exception e) {
		}
		
		if (raf != null) {
			try {
				raf.close();
			} catch (Exception e) {
			}
		}
		
		// 异常
		if (!success) {
			throw new RenderAbortException();
		}
		
		return success;
	}
}
