/*
 * Wraps a RandomAccessFile whose int and short reads pass through ByteUtil swaps. After close the
 * handle is null, so every read and length call returns -1 and seek does nothing.
 */
package animation.cache;

import app.codec.ByteUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomFile
{
	RandomAccessFile file = null;
	
	public RandomFile(String name, String mode) throws FileNotFoundException
	{
		file = new RandomAccessFile(name, mode);
	}
	
	public void close() throws IOException
	{
		if (file != null) {
			file.close();
		}
		
		// Clearing the field makes a second close do nothing.
		file = null;
	}
	
	public RandomAccessFile getFile() {
		return file;
	}
	
	public long length() throws IOException {
		if (file != null) {
			return file.length();
		}
		
		return -1;
	}
	
	public int read(byte[] buffer, int start, int length) throws IOException {
		if (file != null) {
			return file.read(buffer, start, length);
		}
		
		return -1;
	}

	public int readInt() throws IOException {
		if (file != null) {
			return ByteUtil.swapInt(file.readInt());
		}
		
		return -1;
	}
	
	public int readByte() throws IOException {
		if (file != null) {
			return file.readByte();
		}
		
		return -1;
	}
	
	public int readShort() throws IOException {
		if (file != null) {
			return ByteUtil.swapShort(file.readShort());
		}
		
		return -1;
	}
	
	public int readUnsignedByte() throws IOException {
		if (file != null) {
			return file.readUnsignedByte() & 0xff;
		}
		
		return -1;
	} 

	public int readUnsignedShort() throws IOException {
		if (file != null) {
			// The swapped signed short is masked back to 0 to 65535, the same convention
			// DataReader uses.
			return ByteUtil.swapShort((short) file.readUnsignedShort()) & 0xffff;
		}
		
		return -1;
	}
	
	public void seek(long pos) throws IOException {
		if (file != null) {
			file.seek(pos);
		}
	}
}
