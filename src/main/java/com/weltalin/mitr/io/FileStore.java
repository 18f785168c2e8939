package com.weltalin.mitr.io;

import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Writes resources the server pushes with status 2 to files (JSR-75),
 * as <first file system root>/<group>/<name>.
 */
public final class FileStore {

	/** "file:///<root>" of the first file system root, or null when there is none */
	private static String baseUrl() {
		Enumeration roots = FileSystemRegistry.listRoots();
		if (roots.hasMoreElements()) {
			String root = (String) roots.nextElement();
			if (!root.endsWith("/")) {
				root = root + "/";
			}
			return "file:///" + root;
		}
		return null;
	}

	public final void writeFile(String group, String name, byte[] bytes, int offset, int length) {
		FileConnection dir = null;
		FileConnection file = null;
		OutputStream out = null;
		try {
			String base = baseUrl();
			// With no file system root the resource is dropped without notice.
			if (base == null) {
				return;
			}
			dir = (FileConnection) Connector.open(base + group + "/", Connector.READ_WRITE);
			if (!dir.exists()) {
				dir.mkdir();
			}
			file = (FileConnection) Connector.open(base + group + "/" + name, Connector.READ_WRITE);
			if (file.exists()) {
				// Truncating first keeps a shorter new file from keeping the old file's tail
				// bytes.
				file.truncate(0);
			} else {
				file.create();
			}
			out = file.openOutputStream();
			out.write(bytes, offset, length);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each close has its own try, so one failing close does not skip the rest; they run in
			// the reverse order of opening.
			try { if (out != null) out.close(); } catch (Exception e) {}
			try { if (file != null) file.close(); } catch (Exception e) {}
			try { if (dir != null) dir.close(); } catch (Exception e) {}
		}
	}
}
