/*
 * Stand-in for the game's update server, which is not part of this project. It serves the files of
 * one folder over HTTP on 127.0.0.1 at a free port. A URL names its file and its full size in the
 * query, as DownloadActivity reads them: /download?name=<file>&size=<bytes>. "Range: bytes=N-" is
 * honoured with 206 and Content-Range, so an interrupted download can be continued.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {

    private static final Pattern NAME = Pattern.compile("(?:^|&)name=([^&]*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final File dir;
    private final HttpServer server;

    public UpdateServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The URL of a file of the folder, with the size given. */
    public String url(String name, long size) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/download?name=" + name + "&size=" + size;
    }

    /** The URL of a file of the folder, with its size as it is now. */
    public String url(String name) {
        return url(name, new File(dir, name).length());
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Matcher name = NAME.matcher(query == null ? "" : query);
        File file = name.find() ? new File(dir, name.group(1)) : null;
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long total = file.length();
        long from = 0;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
        }
        long length = total - from;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }
}
