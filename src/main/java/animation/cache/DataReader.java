/*
 * Reads from any input stream through DataInputStream, passing multi-byte values through ByteUtil
 * swaps; EffectAnimation.getDataFlag uses it to parse the colour header stored in imageData.
 */
package animation.cache;

import app.codec.ByteUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader
{
	DataInputStream input = null;
	
	public DataReader(InputStream inputStream)
	{
		input = new DataInputStream(inputStream);
	}

	public void close() throws IOException
	{
		input.close();
	}

	public final int read(byte[] buffer, int start, int length) throws IOException {
		return input.read(buffer, start, length);
	}
	
	public final int readInt() throws IOException {
		return ByteUtil.swapInt(input.readInt());
	}
	
	public final int readUnsignedByte() throws IOException {
		return input.readUnsignedByte();
	}
	
	public final int readUnsignedShort() throws IOException {
		// The swapped short is masked back to the unsigned range 0 to 65535.
		return ((int) ByteUtil.swapShort((short) input.readUnsignedShort())) & 0xFFFF;
	}
}
