/*
 * Part of the stand-in for the mItr server (which can't be had): what the service answers to each decoded
 * request record, taken from the files of one folder, and what it records.
 *
 * Folder layout:
 *   pages/<page>/code.bin            the page's code (sent as a binary)
 *   pages/<page>/headers.properties  version, namespace, rootflag, show_icon, service_url, secure_url, ...;
 *                                    extra_data.<key>=<value> entries become the extra_data table
 *   pages/<page>/icon.png            optional: sent as the "icon" header
 *   res/<group>/<name> or res/<name> images for "res" requests
 *   res/.../<name>.tofile            optional, any content: the image is answered with status 2 (the client
 *                                    writes it to a file, JSR-75) instead of 0
 *   recorded.log                     appended: monitor/logservice requests and LogURL posts
 */
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class Service {
    /** answer size values (the client's Packet.type) */
    public static final int OK = 0, TO_FILE = 2, SERVICE_ERROR = -6;
    /** answer children values */
    public static final int REPLY = 0;

    private static final String[] INTEGER_HEADERS = { "rootflag", "show_icon" };

    private final File folder;
    private final AtomicInteger nextUserId = new AtomicInteger(1001);
    private final List<String> recorded = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public Service(File folder) {
        this.folder = folder;
    }

    /** Lines recorded so far (monitor/logservice requests and LogURL posts), oldest first. */
    public List<String> recorded() {
        synchronized (recorded) {
            return new ArrayList<>(recorded);
        }
    }

    /** One line per request record answered: "<transport> owner=<owner> <title> <label> <payload>". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The user id for a request carrying the given one: a new id while the client has none. */
    int userIdFor(Integer requested) {
        if (requested == null || requested == -1 || requested == 0) {
            return nextUserId.getAndIncrement();
        }
        return requested;
    }

    /** Builds the answer to one request record. */
    public Wire.Record answer(Wire.Record request, int userId, String transport) throws IOException {
        Wire.Record reply = new Wire.Record();
        reply.kind = request.kind;
        reply.title = request.title;
        reply.label = request.label;
        reply.children = REPLY;
        reply.first = userId;
        reply.size = OK;

        Object argument = null;
        try {
            argument = request.payload.length == 0 ? null : Wire.decode(request.payload);
        } catch (IOException e) {
            argument = "<undecodable payload: " + e.getMessage() + ">";
        }
        String label = request.label == null ? "" : request.label;
        String line = transport + " owner=" + request.owner + " " + request.title + " " + label + " " + describe(argument);
        requests.add(line);
        System.out.println(line);

        if ("cancel".equals(label)) {
            // the kind-110 probe: any record will do
        } else if ("monitor".equals(request.title) || "logservice".equals(request.title)) {
            record("service " + request.title + " " + label + " user=" + userId + " " + describe(argument));
        } else if ("res".equals(label)) {
            File image = argument instanceof String ? resource(request.title, (String) argument) : null;
            if (image != null) {
                reply.data = Files.readAllBytes(image.toPath());
                if (new File(image.getPath() + ".tofile").isFile()) {
                    reply.size = TO_FILE;
                }
            } else {
                reply.size = SERVICE_ERROR;
            }
        } else {
            File page = argument instanceof String ? page((String) argument) : null;
            if (page != null) {
                reply.data = Wire.encode(pageData(page));
            } else {
                reply.size = SERVICE_ERROR;
            }
        }
        return reply;
    }

    /** Records a post to the log channel (body: one vector of packet summaries). */
    public void logPost(String query, byte[] body) throws IOException {
        Object posted = Wire.decode(body);
        int entries = posted instanceof List ? ((List<?>) posted).size() : -1;
        record("log " + query + " entries=" + entries + " " + describe(posted));
    }

    private void record(String line) throws IOException {
        recorded.add(line);
        synchronized (this) {
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder, "recorded.log"), true),
                    StandardCharsets.UTF_8)) {
                w.write(line + "\n");
            }
        }
    }

    // ------------------------------------------------------------------ files

    private File page(String name) {
        File dir = new File(new File(folder, "pages"), name);
        return safe(name) && new File(dir, "code.bin").isFile() ? dir : null;
    }

    private File resource(String group, String name) {
        if (!safe(name)) {
            return null;
        }
        File res = new File(folder, "res");
        if (group != null && safe(group)) {
            File f = new File(new File(res, group), name);
            if (f.isFile()) {
                return f;
            }
        }
        File f = new File(res, name);
        return f.isFile() ? f : null;
    }

    private static boolean safe(String name) {
        return name.length() > 0 && !name.contains("..") && !name.startsWith("/") && !name.contains("\\");
    }

    /** [binary code, headers] */
    private static List<Object> pageData(File dir) throws IOException {
        Properties props = new Properties();
        File headerFile = new File(dir, "headers.properties");
        if (headerFile.isFile()) {
            try (InputStream in = new FileInputStream(headerFile)) {
                props.load(in);
            }
        }
        Map<Object, Object> headers = new LinkedHashMap<>();
        Map<Object, Object> extra = new LinkedHashMap<>();
        for (String key : new TreeSet<>(props.stringPropertyNames())) {
            String value = props.getProperty(key).trim();
            if (key.startsWith("extra_data.")) {
                extra.put(key.substring("extra_data.".length()), value);
            } else if (isIntegerHeader(key)) {
                headers.put(key, Integer.parseInt(value));
            } else {
                headers.put(key, value);
            }
        }
        headers.put("extra_data", extra);
        File icon = new File(dir, "icon.png");
        if (icon.isFile()) {
            headers.put("icon", new Wire.Binary("icon", 0, Files.readAllBytes(icon.toPath())));
        }
        int version = 0;
        try {
            version = Integer.parseInt(props.getProperty("version", "0").trim());
        } catch (NumberFormatException e) {
            // a non-numeric version is sent as it is; the binary's own version stays 0
        }
        Wire.Binary code = new Wire.Binary(dir.getName(), version,
                Files.readAllBytes(new File(dir, "code.bin").toPath()));
        List<Object> data = new ArrayList<>();
        data.add(code);
        data.add(headers);
        return data;
    }

    private static boolean isIntegerHeader(String key) {
        for (String k : INTEGER_HEADERS) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** A short readable form of a decoded value, for the records. */
    static String describe(Object o) {
        if (o == null) {
            return "null";
        } else if (o instanceof String) {
            return "\"" + o + "\"";
        } else if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object e : (List<?>) o) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                if (sb.length() > 400) {
                    sb.append("...");
                    break;
                }
                sb.append(describe(e));
            }
            return sb.append("]").toString();
        } else if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                if (sb.length() > 400) {
                    sb.append("...");
                    break;
                }
                sb.append(describe(e.getKey())).append('=').append(describe(e.getValue()));
            }
            return sb.append("}").toString();
        } else if (o instanceof Wire.Binary) {
            Wire.Binary b = (Wire.Binary) o;
            return "binary(" + b.name + "," + b.version + "," + b.content.length + "B)";
        } else if (o instanceof Wire.Method) {
            return "method(" + ((Wire.Method) o).typeId + "," + describe(((Wire.Method) o).args) + ")";
        }
        return String.valueOf(o);
    }
}
