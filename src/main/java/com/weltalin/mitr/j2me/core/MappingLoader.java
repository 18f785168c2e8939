/*
 * Creates a mobilet by reading /MobiletMapping.txt as name=className lines and instantiating the
 * class from the first line whose name matches, logging before and after the lookup. It returns
 * null when the resource is missing, no line matches, or reading or instantiation throws.
 */
package com.weltalin.mitr.j2me.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class MappingLoader extends MobiletManager {

    public MappingLoader(AppEngine a_engine) {
        super(a_engine);
    }

    protected final Mobilet createMobilet(String a_name, String a_parentName) {
        int s = 0;

        context.logger.logEntry(null, a_name, 15, 1, s);

        InputStream stream = getClass().getResourceAsStream("/MobiletMapping.txt");
        Mobilet mobilet = null;

        if (stream != null) {
            try {
                int j = 0;
                // available() only sizes the buffer; the loop reads until end of stream.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(stream.available());
                for (int c = stream.read(); c != -1; c = stream.read()) {
                    buffer.write(c);
                }
                byte[] data = buffer.toByteArray();
                int length = data.length;

                // each line has the form name=className
                while (j < length) {
                    int k = 0;
                    int linestart = j;
                    String name = "";
                    String value = "";


                    // k counts the line's bytes including its newline: for "home=a.B\n" at offset
                    // 0, k is 9 and j moves to 9, where the next line starts.
                    for (j = linestart; j < length; j++) {
                        k++;
                        if (data[j] == '\n') {
                            j++;
                            break;
                        }
                    }

                    name = new String(data, linestart, k);

                    if (j < linestart) {
                        j = linestart;
                    }
                    // Lines without '=' are skipped; j already points past them.
                    if (name.indexOf("=") < 0) {
                        continue;
                    }

                    // Splits at the first '=' and trims both sides, which also drops the newline:
                    // "home = a.B" gives name "home" and value "a.B".
                    value = name.substring(name.indexOf("=") + 1, name.length()).trim();
                    name = name.substring(0, name.indexOf("=")).trim();

                    if (name.equals(a_name)) {
                        // The class needs a public no-argument constructor and must be a Mobilet;
                        // otherwise the exception is printed and null is returned.
                        mobilet = ((Mobilet) Class.forName(value).newInstance());
                        mobilet.pageName = a_name;
                        mobilet.host = context;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        s = 0;
        context.logger.logEntry(null, a_name, 15, 2, s);
        return mobilet;
    }
}
