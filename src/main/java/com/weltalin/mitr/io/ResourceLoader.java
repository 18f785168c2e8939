package com.weltalin.mitr.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.Storage;

/**
 * Loads a resource from the cache or, failing that, from the jar file.
 * 
 */
public final class ResourceLoader {
	private static Storage cache = null;

	public static void setCache(Storage c) {
		cache = c;
	}

	/**
	 * Load a resource from the jar file
	 * 
	 * @param name
	 *            of the resource to load
	 * 
	 * @return content of the resource
	 */
	public static byte[] load(String name) {
		byte[] b = null;
		InputStream in = null;
		ByteArrayOutputStream bs = null;

		// A cached "JARResource" record takes precedence over the jar; a null record falls through
		// to the jar.
		if(null != cache) {
			b = cache.readRecord("JARResource", name);
			if(null != b) {
				return b;
			}
		}

		try {
			in = ResourceLoader.class.getResourceAsStream(name);
			bs = new ByteArrayOutputStream(in.available());
			b = new byte[1024];
			int read = 0;
			while((read = in.read(b)) != -1)
				bs.write(b, 0, read);
		} catch (Exception e) {
			b = null;
			bs = null;
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// bs is cleared on failure, so partial data is never returned.
		if(null != bs) {
			b = bs.toByteArray();
		}

		return b;
	}
}
