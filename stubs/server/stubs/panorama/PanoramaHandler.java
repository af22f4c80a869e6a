/*
 * Stands in for the 360 panorama service the viewer in com.rallerex.android talks to: its V2 XML
 * API (GET /V2/API.SVC/XML/GET?ids=panorama:N,...: the panoramas asked for, the panoramas their
 * transitions lead to, their transitions and their world tags; ids=videoscape:N: the tour N with
 * its panorama ids) and its media server's tile store,
 * laid out by the hash directories of ESDownloadManager (/MOBILE/AA/AA/N/...): html5/preview.jpg,
 * the cube-strip preview, and LEVEL/T_LL_TT.JPG, tile TT of line LL at tile level LEVEL.
 *
 * Answers come from the files in data/: N/panorama.xml, N/links.xml (transitions and world tags),
 * N/preview.jpg and N/LEVEL/T_LL_TT.JPG. "{base}" in the XML becomes http://HOST of the request,
 * so media URLs point back at this server. Self-contained: start it on any port with
 * HttpServer.create(...).createContext("/", new PanoramaHandler()).
 */
package stubs.panorama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PanoramaHandler implements HttpHandler {
    private static final Pattern TILE = Pattern.compile("/MOBILE/(?:[A-Z2-7]{2}/)*(\\d+)/(html5/preview\\.jpg|[A-Z0-9]{3}/T_\\d{2}_\\d{2}\\.JPG)");
    private static final Pattern IDS = Pattern.compile("(?:^|&)ids=([^&]*)");
    private static final Pattern LINKED = Pattern.compile("panorama_id=\"panorama:(\\d+)\"");

    private final File data;

    public PanoramaHandler() {
        this(new File("stubs/server/stubs/panorama/data"));
    }

    public PanoramaHandler(File dataDirectory) {
        data = dataDirectory;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher tile = TILE.matcher(path);
            if (tile.matches()) {
                File file = new File(new File(data, tile.group(1)), tile.group(2).startsWith("html5/") ? "preview.jpg" : tile.group(2));
                if (file.isFile()) {
                    send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", ("No tile " + path).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/V2/API.SVC/XML/GET")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                String xml = panoramas(exchange.getRequestURI().getRawQuery()).replace("{base}", base);
                send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ("No such endpoint " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The V2 GET answer for ids=panorama:N,... or ids=videoscape:N (the tour data/videoscapes/N.xml);
     * an unknown id gives an unsuccessful status.
     */
    private String panoramas(String query) throws IOException {
        Matcher ids = IDS.matcher(query == null ? "" : query);
        Set<String> requested = new LinkedHashSet<>();
        boolean tours = false;
        if (ids.find()) {
            for (String id : URLDecoder.decode(ids.group(1), "UTF-8").split(",")) {
                requested.add(id.substring(id.lastIndexOf(':') + 1));
                tours |= id.startsWith("videoscape:");
            }
        }
        if (tours) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<status code=\"200\" is_successful=\"true\"/>\n<tours>\n");
            for (String id : requested) {
                File tour = new File(new File(data, "videoscapes"), id + ".xml");
                if (!id.matches("\\d+") || !tour.isFile()) {
                    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<status code=\"404\" is_successful=\"false\"/>\n"
                            + "<error message=\"Videoscape " + id + " not found\"/>\n</response>\n";
                }
                xml.append(read(tour));
            }
            return xml.append("</tours>\n</response>\n").toString();
        }
        StringBuilder links = new StringBuilder();
        Set<String> panoramas = new LinkedHashSet<>(requested);
        for (String id : requested) {
            File dir = new File(data, id);
            if (id.isEmpty() || !id.matches("\\d+") || !dir.isDirectory()) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<status code=\"404\" is_successful=\"false\"/>\n"
                        + "<error message=\"Panorama " + id + " not found\"/>\n</response>\n";
            }
            String text = read(new File(dir, "links.xml"));
            links.append(text);
            Matcher linked = LINKED.matcher(text);
            while (linked.find()) {
                if (new File(data, linked.group(1)).isDirectory()) {
                    panoramas.add(linked.group(1));
                }
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<status code=\"200\" is_successful=\"true\"/>\n<panoramas>\n");
        for (String id : panoramas) {
            xml.append(read(new File(new File(data, id), "panorama.xml")));
        }
        return xml.append("</panoramas>\n<related>\n").append(links).append("</related>\n</response>\n").toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
