/*
 * IOException that records how many bytes were copied before the underlying failure, which it also
 * passes to the superclass as its cause.
 */
package app.io;

import java.io.IOException;

public class CopyException extends IOException
{
    private final long bytesCopied;

    private final IOException cause;

    public CopyException(String message, long bytesCopied, IOException cause)
    {
        super(message, cause);
        this.bytesCopied = bytesCopied;
        this.cause = cause;
    }

    public long getBytesCopied()
    {
        return bytesCopied;
    }
}
