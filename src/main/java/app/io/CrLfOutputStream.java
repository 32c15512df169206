/*
 * Output filter that turns each bare LF into CR LF and passes an existing CR LF through unchanged.
 * For example, a LF b CR LF c comes out as a CR LF b CR LF c. Bulk writes go byte by byte through
 * write(int).
 */
package app.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CrLfOutputStream extends FilterOutputStream
{
	private boolean pendingCr = false;

	public CrLfOutputStream(OutputStream out)
	{
	    super(out);
	}

	@Override
	public synchronized void write(int i) throws IOException
	{
		if (i == '\n')
		{
		    // add a carriage return before the linefeed
		    if (!pendingCr)
		        out.write('\r');
		}
		else if (i == '\r')
		{
		    // the next linefeed doesn't need a preceding CR
		    pendingCr = true;
		    out.write('\r');
		    return;
		}
		// Any other byte clears the flag, so a LF that does not directly follow a CR still gets
		// its own CR.
		pendingCr = false;
		out.write(i);
	}
	
    @Override
    public synchronized void write(byte[] ba) throws IOException
    {
        write(ba, 0, ba.length);
    }

    @Override
    public synchronized void write(byte[] ba, int off, int len)
        throws IOException
    {
        while (len-- > 0)
        	{
            // Bytes arrive sign-extended; negative values never match LF or CR, and out.write(int)
            // keeps only the low 8 bits.
            write(ba[off++]);
        	}
    }
}
