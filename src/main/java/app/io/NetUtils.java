package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class NetUtils
{

    /**
     * Closes a non-null socket and drops any IOException from close.
     */
    public static void closeQuietly(Socket socket)
    {
        if (socket != null)
        	{
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
            	
                // ignore
            }
        	}
    }

    /**
     * Copies the input stream to the output stream.
     * 
     * @param in The stream to copy from
     * @param out The stream to copy to
     * @param bufferSize Buffer size to use for the copy
     * @param length The length of the input (or 0 if n/a)
     * @param listener Optional listener that will be triggered on progress or null if none
     * @param flush Flush the output stream after each buffer write
     * @return The number of bytes copied overall
     * @throws CopyException
     */
    public static final long copy(InputStream in, OutputStream out, int bufferSize, long length, ProgressListener listener,
        boolean flush)
    	{
            // A negative bufferSize throws here; with 0, read(buffer) returns 0 every time, so
            // each byte takes the single-byte path below.
            byte[] buffer = new byte[bufferSize];
            long totalBytes = 0;
            while (true)
                {
                try
                    {
                    // Check InputStream.read contract
                    int receivedBytes = in.read(buffer);
                    if (receivedBytes == -1)
                    	{
                        break;
                    	}
                    else if (receivedBytes == 0)
                    {
                        // According to InputStream.read, this means input was unavailable; we will read one byte
                        // from the stream to force it to be available.  If a byte can be read, then great; if the
                        // end of the stream is returned, break; if an exception occurs, as per contract document it.
                        int temp = in.read();
                        // temp is 0..255 for a byte and -1 at end of stream; a byte counts as
                        // progress with an increment of 1.
                        if (temp >= 0)
                        {
                            out.write(temp);
                            if (flush)
                            {
                                out.flush();
                            }
                            ++totalBytes;
                            // if there is a listener, notify
                            if (listener != null)
                            {
                                listener.onProgress(totalBytes, 1, length);
                            }
                            continue;
                        }
                        else
                        {
                            break;
                        }

                    }

                    // Write to output stream
                    out.write(buffer, 0, receivedBytes);
                    if (flush)
                        out.flush();

                    // Increment total bytes copied
                    totalBytes += receivedBytes;

                    // If there, is a listener, notify
                    if (listener != null)
                    {
                        // length is passed through unchanged, so listeners see 0 when the total is
                        // unknown.
                        listener.onProgress(totalBytes, receivedBytes, length);
                    }

                }
                catch (IOException ioe)
                        {
                        // Any IOException from read, write or flush becomes a CopyException
                        // escaping undeclared; its count omits a buffer whose write failed.
                        throw sneakyThrow(new CopyException("IOException caught while copying.", totalBytes, ioe));
                        }
                }

            return totalBytes;
    	}

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased, so the checked exception leaves as is; the RuntimeException return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
