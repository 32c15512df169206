package app.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader whose readLine ends a line only at CR NL; a lone CR or lone NL stays inside the returned
 * text.
 */
public final class LineReader extends BufferedReader
{
	public LineReader(Reader in)
	{
		super(in);
	}

	/** Read a line of text from the stream.  A line ends only at a CR
    followed by a NL; the returned line does not contain that CR NL.
    At the end of the stream the remaining text is returned as is. */
    @Override
    public String readLine() throws IOException
    {
		synchronized (lock)
		{
		    boolean prevWasCR = false;	// Was the previous char CR?
		    int newInt;
		    char newChar;
		    StringBuilder sb = new StringBuilder();
			
		    // Read the stream. A NL with a preceding CR ends the line.
		    while ((newInt = read()) != -1)
		    {
		        // CR NL found? Then return the line without the CR
		        // that was already appended
		        if ((prevWasCR && newInt == '\n'))
		        {
		            // The CR was appended on the previous pass, so dropping the last char removes
		            // it: "ab\r\n" gives "ab", and "\r\n" gives "".
		            return sb.substring(0, sb.length() - 1);
		        }
		        // Is new char CR?
		        if (newInt == '\r')
		        {
		            prevWasCR = true;
		        }
		        else
		        {
		            prevWasCR = false;
		        }
		        // Get the char equivalent of the new int
		        newChar = (char)newInt;
		        sb.append(newChar);
		    }
			
		    String s = sb.toString();
		    // Null only when the stream ends with nothing pending, so a final CR NL is not
		    // followed by an empty line.
		    return (s.length() == 0) ? null : s;
		}
    }
}
