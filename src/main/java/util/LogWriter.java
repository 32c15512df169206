/*
 * A Writer that sends text to the Android debug log one line at a time under a fixed tag.
 * Characters are buffered until a newline, which logs the buffer and clears it; flush and close
 * log any partial line.
 */
package util;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {

    private final String tag;
    private StringBuilder buffer = new StringBuilder(128);

    public LogWriter(String tag) {
        this.tag = tag;
    }

    private void flushLine() {
        if (buffer.length() > 0) {
            Log.d(tag, buffer.toString());
            buffer.delete(0, buffer.length());
        }
    }

    @Override
    public void close() {
        flushLine();
    }

    @Override
    public void flush() {
        flushLine();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        for (int i = 0; i < len; i++) {
            char c = cbuf[(off + i)];
            // Newlines themselves are never logged, so an empty line between two newlines produces
            // no log entry.
            if (c == '\n') {
                flushLine();
            } else {
                buffer.append(c);
            }
        }
    }

}
