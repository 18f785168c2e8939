package com.weltalin.mitr.io;

import com.weltalin.mitr.j2me.dispatch.serial.MitrString;
import com.weltalin.mitr.j2me.dispatch.serial.MitrVector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads lines of text from a data input stream.
 * 
 */
public abstract class DataFileReader {
	/**
	 * Tags are static and header lines overwrite them, so a changed tag stays in force for later
	 * parse calls.
	 */
	private static String vectorStartTag = "<Vector>";
	private static String vectorEndTag = "</Vector>";
	private static String elementStartTag = "<Element>";
	private static String elementEndTag = "</Element>";
	/**
	 * Raised when parseElement starts and lowered when it returns; parse rejects a nonzero value.
	 */
	private static int depth = 0;
	private static int index;

	/**
	 * Header lines with VectorStart:, VectorEnd:, ElementStart: or ElementEnd: must come first;
	 * the first other line ends the header. An empty list, or a list of only header lines, throws
	 * when indexing past the end. Only the first top-level vector is returned.
	 */
	public static MitrVector parse(Vector lvec) {
		String key;
		String aStr = (String) lvec.elementAt(0);
		// This local shadows the static index and is copied into it once the header is read.
		int index = 0;
		while(true) {
			if(aStr.indexOf("VectorStart:") != -1) {
				key = aStr.substring(aStr.indexOf("VectorStart:") + "VectorStart:".length());
				vectorStartTag = key.trim();
				aStr = (String) lvec.elementAt(++index);
			} else if(aStr.indexOf("VectorEnd:") != -1) {
				key = aStr.substring(aStr.indexOf("VectorEnd:") + "VectorEnd:".length());
				vectorEndTag = key.trim();
				aStr = (String) lvec.elementAt(++index);
			} else if(aStr.indexOf("ElementStart:") != -1) {
				key = "ElementStart:";
				aStr = (String) lvec.elementAt(index);
				aStr = aStr.substring(aStr.indexOf(key) + key.length());
				elementStartTag = aStr.trim();
				aStr = (String) lvec.elementAt(++index);
			} else if(aStr.indexOf("ElementEnd:") != -1) {
				key = "ElementEnd:";
				aStr = (String) lvec.elementAt(index);
				aStr = aStr.substring(aStr.indexOf(key) + key.length());
				elementEndTag = aStr.trim();
				aStr = (String) lvec.elementAt(++index);
			} else {
				break;
			}
		}

		DataFileReader.index = index;
		MitrVector mvec = new MitrVector();
		// Lines before a vector start tag are skipped.
		while(DataFileReader.index < lvec.size()) {
			aStr = (String) lvec.elementAt(DataFileReader.index++);
			if(aStr.indexOf(vectorStartTag) == -1)
				continue;
			mvec.add(parseElement(lvec));
		}

		if(depth != 0) {
			throw sneakyThrow(new Exception("BadFormat Exception"));
		}

		return (MitrVector) mvec.get(0);
	}

	/**
	 * Expects the static index to point just after a start tag. Nested start tags recurse, and
	 * other lines outside elements are skipped. A missing end tag makes elementAt throw at the end
	 * of the list.
	 */
	private static MitrVector parseElement(Vector lvec) {
		depth++;// on vector parse
		MitrVector mvec = new MitrVector();
		String aStr = (String) lvec.elementAt(index++);
		while(aStr.indexOf(vectorEndTag) == -1) {
			if(aStr.indexOf(elementStartTag) == -1) {
				if(aStr.indexOf(vectorStartTag) != -1)
					mvec.add(parseElement(lvec));
				aStr = (String) lvec.elementAt(index++);
				continue;
			}
			StringBuffer buf = new StringBuffer();
			aStr = (String) lvec.elementAt(index++);

			while(aStr.indexOf(elementEndTag) == -1) {
				// Lines join with no separator; lines from readLines already end in "\n", so
				// multi-line text keeps its breaks and only the outer whitespace is trimmed.
				buf.append(aStr);
				aStr = (String) lvec.elementAt(index++);
			}

			aStr = buf.toString();
			mvec.add(new MitrString(aStr.trim()));
			aStr = (String) lvec.elementAt(index++);
		} // current position is </Vector>
		depth--;// on vector return
		return mvec;
	}

	/**
	 * Read the contents of a file as separate lines of text. Lines are split on <code>\r\n</code> if the text contains it, otherwise
	 * on <code>\n</code>.
	 * 
	 * <p>
	 * If the first line contains <code>Encoding: [encoding]</code>, the rest of the file is decoded with that encoding, for example
	 * "ASCII" or "UTF-8".
	 * </p>
	 * 
	 * @param res
	 *            is the name of the file
	 * 
	 * @return a list of lines of text, or <code>null</code> if the file could not be read
	 * 
	 * @throws IOException
	 *             if an error occurs
	 */
	public final Vector readLines(String res) throws IOException {
		byte[] content = readBytes(res);
		if(content != null) {
			// end of the first line: 10 is LF, 13 is CR
			int p = 0;
			// p ends at the LF, or just after a CR, so content from p + 1 skips "\r\n". For
			// "Encoding: UTF-8\r\n", CR is at 15, p is 16 and the text starts at 17. With no line
			// break, p stays 0.
			for(int i = 0; i < content.length; i++) {
				if(content[i] == 10) {
					p = i;
					break;
				}
				if(content[i] == 13) {
					p = i + 1;
					break;
				}
			}

			String header = new String(content, 0, p);
			String encoding = null;
			String st = null;
			String sd = null;

			if(header.indexOf("Encoding:") != -1) {
				int i = header.indexOf("Encoding:");
				// skips the key and the character after it
				encoding = header.substring(i + 10).trim();
			}

			if(encoding != null) {
				st = new String(content, p + 1, content.length - p - 1, encoding);
			} else {
				// With no header, the whole content, including the first line, is decoded with the
				// platform default.
				st = new String(content);
			}

			// One separator is chosen for the whole text, so mixed line endings split only on
			// "\r\n".
			sd = "\r\n";
			if(st.indexOf(sd) == -1) {
				sd = "\n";
			}

			int count = 0;
			p = 0;

			Vector ret = new Vector();
			// A trailing separator makes sure the last line is emitted.
			if(!st.endsWith(sd)) {
				st += sd;
			}

			while(count < st.length() && count != -1) {
				count = st.indexOf(sd, count);
				if(count < st.length() && count != -1) {
					String line = st.substring(p, count);
					// Every line is trimmed and ends in "\n"; empty lines are kept as "\n".
					ret.addElement(line.trim() + "\n");
				}
				count += sd.length();
				p = count;
			}

			return ret;
		}
		return null;
	}

	/**
	 * Read the byte contents of the stream returned by <code>openStream</code>.
	 * 
	 * @param res
	 *            is the name of the file
	 * 
	 * @return a byte array containing to contents of the file, or <code>null</code> if no stream is available. The array can be zero
	 *         in length.
	 * 
	 * @throws IOException
	 *             if an error occurs
	 */
	protected byte[] readBytes(String res) throws IOException {
		// res is not used here; openStream chooses the source.
		InputStream in = openStream();

		if(in != null) {
			try {
				byte[] ret = null;
				byte[] b = new byte[1000];
				int read = 0;
				// available() only sets the starting capacity; the loop reads until end of stream.
				ByteArrayOutputStream bs = new ByteArrayOutputStream(in.available());

				while((read = in.read(b)) != -1)
					bs.write(b, 0, read);

				ret = bs.toByteArray();

				return ret;
			} finally {
				in.close();
			}
		}
		return null;
	}

	/**
	 * Open an input stream to the data file to be read.
	 * 
	 * @return the opened InputStream
	 */
	protected abstract InputStream openStream();

	/**
	 * Throws the given exception without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Returning RuntimeException lets callers write "throw sneakyThrow(...)", so the compiler
		// treats that branch as ending.
		throw (T) thrown;
	}
}
