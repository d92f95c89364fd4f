/*
 * STAND-IN for the app's native library and the sample-storage server on the PC that it talks to;
 * neither can be had here. The server's work is done on a small store, the text file server.txt in
 * the storage folder that each call is handed:
 *   Host:HOST                                            the host this server answers to
 *   Box:LABEL,CONTAINER,RACK,BOX,ROWS,COLS,TYPE,NODE     a box; NODE is the node id of cell 0, cells row-major
 *   Sample:NODE,BARCODE                                  a sample stored at a node
 * Every failure is one line starting with ERROR.
 */
package allador.sqsamplesnewin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class jniUtils {

    /** The parsed store: the host, the box lines' fields and the samples by node. */
    private static final class Store {
        final File file;
        String host = "";
        final List<String[]> boxes = new ArrayList<>();
        final Map<Long, String> samples = new LinkedHashMap<>();

        Store(String dir) throws IOException {
            file = new File(dir, "server.txt");
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (line.startsWith("Host:")) {
                    host = value;
                } else if (line.startsWith("Box:")) {
                    boxes.add(value.split(",", -1));
                } else if (line.startsWith("Sample:")) {
                    String[] f = value.split(",", 2);
                    samples.put(Long.parseLong(f[0].trim()), f[1].trim());
                }
            }
        }

        /** Writes the store back: SUCCESS, or the error. */
        String save() {
            StringBuilder sb = new StringBuilder("Host:" + host + "\n");
            for (String[] box : boxes) {
                sb.append("Box:").append(String.join(",", box)).append('\n');
            }
            for (Map.Entry<Long, String> sample : samples.entrySet()) {
                sb.append("Sample:").append(sample.getKey()).append(',').append(sample.getValue()).append('\n');
            }
            try {
                Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
                return "SUCCESS";
            } catch (IOException e) {
                return "ERROR: " + e.getMessage();
            }
        }

        /** The box whose label is key or one of whose cells has key as node id, else null. */
        String[] findBox(String key) {
            for (String[] box : boxes) {
                if (box[0].equals(key)) {
                    return box;
                }
                try {
                    long offset = Long.parseLong(key) - first(box);
                    if (offset >= 0 && offset < cells(box)) {
                        return box;
                    }
                } catch (NumberFormatException e) {
                    // a label, not a node id
                }
            }
            return null;
        }

        static long first(String[] box) {
            return Long.parseLong(box[7].trim());
        }

        static int cells(String[] box) {
            return Integer.parseInt(box[4].trim()) * Integer.parseInt(box[5].trim());
        }
    }

    /** Reads the store: the store, or null with error[0] set. */
    private static Store load(String dir, String[] error) {
        try {
            return new Store(dir);
        } catch (IOException | RuntimeException e) {
            error[0] = "ERROR: no sample store (" + e.getMessage() + ")";
            return null;
        }
    }

    /** Reads the store and checks that the app is linked to its host: the store, or null with error[0] set. */
    private static Store linked(String dir, String[] error) {
        Store store = load(dir, error);
        if (store == null) {
            return null;
        }
        Properties ini = new Properties();
        try (java.io.InputStream in = Files.newInputStream(new File(dir, "allador.ini").toPath())) {
            ini.load(in);
        } catch (IOException e) {
            // not linked yet
        }
        if (!store.host.equals(ini.getProperty("hostname"))) {
            error[0] = "ERROR: not linked to host " + store.host;
            return null;
        }
        return store;
    }

    private static String strip(String field) {
        return field.replace("\t", "").trim();
    }

    public static synchronized String sqs_send_barcode(String dir, String msg, String sid, String tag) {
        String[] error = new String[1];
        Store store = load(dir, error);
        if (store == null) {
            return error[0];
        }
        String host = msg.substring(msg.indexOf(':') + 1).trim();
        if (!host.equals(store.host)) {
            return "ERROR: host " + host + " is not reachable";
        }
        return "SUCCESS";
    }

    public static synchronized void addHostName(String dir, String host) {
        File hosts = new File(dir, "host.txt");
        try {
            List<String> lines = hosts.exists() ? Files.readAllLines(hosts.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
            if (!lines.contains(host)) {
                lines.add(host);
                Files.write(hosts.toPath(), lines, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized String sqs_getboxbylabel(String dir, byte[] msg, String key, String fileName, String sid) {
        String[] error = new String[1];
        Store store = linked(dir, error);
        if (store == null) {
            return error[0];
        }
        String[] box = store.findBox(strip(key));
        if (box == null) {
            return "ERROR: no box for " + strip(key);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Barcode:").append(box[0]).append('\n');
        sb.append("ContainerName:").append(box[1]).append('\n');
        sb.append("RackName:").append(box[2]).append('\n');
        sb.append("BoxName:").append(box[3]).append('\n');
        sb.append("RowsCols:").append(box[4].trim()).append(',').append(box[5].trim()).append('\n');
        sb.append("NodeTypeName:").append(box[6]).append('\n');
        for (int i = 0; i < Store.cells(box); i++) {
            long node = Store.first(box) + i;
            String barcode = store.samples.get(node);
            String color = barcode == null ? "255,255,255" : "255,193,7";
            sb.append("Node:").append(i).append(',').append(barcode == null ? "" : barcode)
                    .append(',').append(color).append(',').append(node).append('\n');
        }
        try {
            Files.write(new File(dir, fileName).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "ERROR: " + e.getMessage();
        }
        return "SUCCESS";
    }

    public static synchronized String sqs_in(String dir, String barcode, String node, byte[] msg, String sid) {
        String[] error = new String[1];
        Store store = linked(dir, error);
        if (store == null) {
            return error[0];
        }
        barcode = strip(barcode);
        long nodeId;
        try {
            nodeId = Long.parseLong(strip(node));
        } catch (NumberFormatException e) {
            return "ERROR: unknown node " + strip(node);
        }
        if (store.findBox(String.valueOf(nodeId)) == null) {
            return "ERROR: unknown node " + nodeId;
        }
        if (store.samples.containsKey(nodeId)) {
            return "ERROR: node " + nodeId + " holds " + store.samples.get(nodeId);
        }
        if (store.samples.containsValue(barcode)) {
            return "ERROR: sample " + barcode + " is stored elsewhere";
        }
        store.samples.put(nodeId, barcode);
        return store.save();
    }

    public static synchronized String sqs_in_cancel(String dir, String barcode, String sid) {
        String[] error = new String[1];
        Store store = linked(dir, error);
        if (store == null) {
            return error[0];
        }
        if (!store.samples.values().remove(strip(barcode))) {
            return "ERROR: sample " + strip(barcode) + " is not stored";
        }
        return store.save();
    }
}
