/*
 * Reads data-file lines from named resources through ResourceLoader, which tries the cache first,
 * instead of opening a stream.
 */
package com.weltalin.mitr.io;

import java.io.InputStream;

public final class ResourceReader extends DataFileReader {

	protected final byte[] readBytes(String name) {
		return ResourceLoader.load(name);
	}

	protected final InputStream openStream() {
		throw new RuntimeException("This operation is not supported");
	}
}
