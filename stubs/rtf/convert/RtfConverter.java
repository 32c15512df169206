/*
 * Stand-in for the outside RTF-to-text converter that program files from other tools need: the
 * text of a partition may come as RTF (ASCII, with \'hh bytes in the document's code page and
 * \\uN characters). Written from its callers: convert(in, "application/rtf", out) writes the
 * plain text. Groups of font, colour and style tables, pictures and \* destinations are skipped;
 * \par and \line give a new line, \tab a tab.
 */
package rtf.convert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class RtfConverter {
	private static final List<String> SKIPPED = Arrays.asList("fonttbl", "colortbl", "stylesheet",
			"info", "pict", "header", "footer", "listtable", "listoverridetable", "generator");

	public void convert(InputStream in, String mimeType, Writer out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;) {
			buf.write(chunk, 0, n);
		}
		String s = new String(buf.toByteArray(), "ISO-8859-1");
		if (!s.trim().startsWith("{\\rtf")) {
			throw new IOException("not RTF");
		}
		Charset charset = Charset.forName("windows-1252");
		Deque<Boolean> skip = new ArrayDeque<Boolean>();
		boolean skipping = false;
		int ucSkip = 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c != '\\' || i + 1 >= s.length() || s.charAt(i + 1) != '\'') {
				flush(bytes, charset, text, skipping);
			}
			if (c == '{') {
				skip.push(skipping);
				i++;
			} else if (c == '}') {
				skipping = skip.isEmpty() ? skipping : skip.pop();
				i++;
			} else if (c == '\\' && i + 1 < s.length()) {
				char d = s.charAt(i + 1);
				if (d == '\'') {
					if (i + 4 <= s.length()) {
						bytes.write(Integer.parseInt(s.substring(i + 2, i + 4), 16));
					}
					i += 4;
				} else if (d == '*') {
					skipping = true;
					i += 2;
				} else if (Character.isLetter(d)) {
					int j = i + 1;
					while (j < s.length() && Character.isLetter(s.charAt(j))) {
						j++;
					}
					String word = s.substring(i + 1, j);
					int k = j;
					if (k < s.length() && (s.charAt(k) == '-' || Character.isDigit(s.charAt(k)))) {
						k++;
						while (k < s.length() && Character.isDigit(s.charAt(k))) {
							k++;
						}
					}
					Integer arg = (k > j) ? Integer.valueOf(s.substring(j, k)) : null;
					i = (k < s.length() && s.charAt(k) == ' ') ? k + 1 : k;
					if (SKIPPED.contains(word)) {
						skipping = true;
					} else if (word.equals("ansicpg") && arg != null) {
						charset = Charset.forName(arg == 936 ? "GBK" : "windows-" + arg);
					} else if (word.equals("uc") && arg != null) {
						ucSkip = arg;
					} else if (skipping) {
						continue;
					} else if (word.equals("u") && arg != null) {
						text.append((char) (arg < 0 ? arg + 65536 : arg));
						for (int n = 0; n < ucSkip && i < s.length(); n++) {
							i = (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '\'') ? i + 4 : i + 1;
						}
					} else if (word.equals("par") || word.equals("line")) {
						text.append('\n');
					} else if (word.equals("tab")) {
						text.append('\t');
					}
				} else {
					if (!skipping && (d == '\\' || d == '{' || d == '}')) {
						text.append(d);
					}
					i += 2;
				}
			} else {
				if (!skipping && c != '\r' && c != '\n') {
					text.append(c);
				}
				i++;
			}
		}
		flush(bytes, charset, text, skipping);
		out.write(text.toString().trim());
	}

	private static void flush(ByteArrayOutputStream bytes, Charset charset, StringBuilder text, boolean skipping) {
		if (bytes.size() > 0) {
			if (!skipping) {
				text.append(new String(bytes.toByteArray(), charset));
			}
			bytes.reset();
		}
	}
}
