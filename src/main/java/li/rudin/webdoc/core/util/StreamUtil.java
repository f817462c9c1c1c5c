/*
 * Copies one stream into another in 8192-byte chunks until input ends, without closing either.
 */
package li.rudin.webdoc.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	/**
	 * Copies every byte of in into out.
	 */
	public static void streamCopy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 at end of input and may fill less than the buffer, so only count bytes
		// are written.
		while((count = in.read(buffer)) != -1){
			out.write(buffer, 0, count);
		}
	}
}
