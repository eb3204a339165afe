// Stand-in for the app's API server (APIUtil.url) and for the novel sites that the fetchers in
// com.api.content.* read, none of which can be reached here. It listens on this machine's loopback
// only and answers:
//   GET  <any prefix>/getParser        {"code":0,"data":<the JSON array in the parser file>}
//   POST <any prefix>/reportBookError  keeps the form field "data" (the JSON list of ClientUserData), {"code":0}
//   GET  any other path                the file at that path under the pages folder (index.html for a path ending in /)
// Command line: java -cp <classes and libraries> com.braletor.localserver.LocalServer [port] [parser file] [pages folder]
package com.braletor.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocalServer implements HttpHandler {

    private final HttpServer server;
    private final Path parserFile;
    private final Path pagesDir;
    private final List<String> receivedReports = new ArrayList<String>();

    private LocalServer(int port, Path parserFile, Path pagesDir) throws IOException {
        this.parserFile = parserFile;
        this.pagesDir = pagesDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    /**
     * Starts serving on the loopback at the given port (0 picks a free one, see getPort()).
     */
    public static LocalServer start(int port, String parserFile, String pagesDir) throws IOException {
        LocalServer localServer = new LocalServer(port, Paths.get(parserFile), Paths.get(pagesDir));
        localServer.server.start();
        return localServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The "data" field of every reportBookError received so far, in order.
     */
    public synchronized List<String> getReceivedReports() {
        return new ArrayList<String>(receivedReports);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/getParser") && "GET".equals(method)) {
                String parsers = new String(Files.readAllBytes(parserFile), StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=UTF-8",
                        ("{\"code\":0,\"data\":" + parsers.trim() + "}").getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/reportBookError") && "POST".equals(method)) {
                String data = formField(readAll(exchange.getRequestBody()), "data");
                if (data == null) {
                    send(exchange, 400, "application/json; charset=UTF-8", "{\"code\":1}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                synchronized (this) {
                    receivedReports.add(data);
                }
                send(exchange, 200, "application/json; charset=UTF-8", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(method)) {
                Path file = pagesDir.resolve(path.replaceFirst("^/+", "") + (path.endsWith("/") ? "index.html" : "")).normalize();
                if (!file.startsWith(pagesDir) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                byte[] page = Files.readAllBytes(file);
                // The fetchers guess the charset from the bytes (strict UTF-8, else GB18030), so the
                // page goes out as stored and the header names what its bytes are.
                send(exchange, 200, "text/html; charset=" + (isUtf8(page) ? "UTF-8" : "GBK"), page);
            } else {
                send(exchange, 405, "text/plain; charset=UTF-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The value of one field of an application/x-www-form-urlencoded body (UTF-8, as the app posts it).
     */
    private static String formField(String body, String name) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static boolean isUtf8(byte[] data) {
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /**
     * Arguments: [port, default 8765] [parser file, default src/main/assets/parsers.json]
     * [pages folder, default src/test/resources/sites]; runs until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String parserFile = args.length > 1 ? args[1] : "src/main/assets/parsers.json";
        String pagesDir = args.length > 2 ? args[2] : "src/test/resources/sites";
        LocalServer localServer = start(port, parserFile, pagesDir);
        System.out.println("LocalServer on http://" + localServer.server.getAddress().getAddress().getHostAddress()
                + ":" + localServer.getPort() + "/ (parsers " + parserFile + ", pages " + pagesDir + ")");
    }
}
