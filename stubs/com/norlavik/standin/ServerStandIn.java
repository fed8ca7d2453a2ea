package com.norlavik.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the REST server the service talks to, and for the two elevation services that
 * GeoAltitudeUtil asks (reached with this server as the JVM's HTTP proxy). It keeps its state in
 * memory: the run fills in accounts, buildings, map files, calibrations and heights, and reads back
 * what it was sent. The licence check always refuses: it answers with a licence that expired at
 * the epoch.
 */
public class ServerStandIn {
    public static final String REST_PATH = "/indoors/rest/";

    /** user name to password */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** buildings by id, as the JSON objects the buildings list holds */
    public final Map<Long, String> buildings = new ConcurrentHashMap<>();
    /** map file bytes and their version name by building id */
    public final Map<Long, byte[]> mapFiles = new ConcurrentHashMap<>();
    public final Map<Long, String> mapFileVersions = new ConcurrentHashMap<>();
    /** calibration JSON by "from/to" */
    public final Map<String, String> calibrations = new ConcurrentHashMap<>();
    /** heights in metres by "lat,lon" */
    public final Map<String, Double> heights = new ConcurrentHashMap<>();
    /** a status to answer instead, by the first path segment after the REST path or the service's */
    public final Map<String, Integer> forcedStatus = new ConcurrentHashMap<>();
    /** received: recordings by building id, and the bodies sent to mobiles/positions */
    public final Map<Long, byte[]> recordings = new ConcurrentHashMap<>();
    public final List<String> positions = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public ServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(REST_PATH, this::rest);
        server.createContext("/height/", this::earthtools);
        server.createContext("/elevation/", this::mapquest);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give as norlavik.serverUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static final Pattern MAPFILE = Pattern.compile("buildings/(\\d+)/mapfile");
    private static final Pattern RECORDING = Pattern.compile("recordings/slam/building/(\\d+)");

    private void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(REST_PATH.length());
        Map<String, String> query = query(exchange);
        Integer forced = forcedStatus.get(path.split("/")[0]);
        Matcher m;
        if (forced != null) {
            answer(exchange, forced, "forced");
        } else if (path.equals("accounts")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // as a server reads it: one line of plain Base64 after "Basic "
            String[] credentials = auth == null || !auth.matches("Basic [A-Za-z0-9+/]+=*") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring("Basic ".length())),
                    StandardCharsets.UTF_8).split(":", 2);
            boolean known = credentials.length == 2 && credentials[1].equals(accounts.get(credentials[0]));
            answer(exchange, known ? 200 : 401, known ? "{}" : "wrong credentials");
        } else if (path.equals("auth/license")) {
            exchange.getResponseHeaders().add("Date", "Thu, 17 Dec 2026 00:00:00 GMT");
            answer(exchange, 200, "{\"expires\":0}");
        } else if (path.equals("buildings")) {
            answer(exchange, 200, "[" + String.join(",", buildings.values()) + "]");
        } else if ((m = MAPFILE.matcher(path)).matches() && mapFiles.containsKey(Long.valueOf(m.group(1)))) {
            long id = Long.parseLong(m.group(1));
            exchange.getResponseHeaders().add("Content-Disposition",
                    "attachment; filename=\"building_" + mapFileVersions.get(id) + ".idm\"");
            answer(exchange, 200, mapFiles.get(id));
        } else if (path.equals("calibration/")) {
            String json = calibrations.get(query.get("from") + "/" + query.get("to"));
            answer(exchange, json == null ? 404 : 200, json == null ? "no calibration" : json);
        } else if ((m = RECORDING.matcher(path)).matches() && exchange.getRequestMethod().equals("PUT")) {
            recordings.put(Long.valueOf(m.group(1)), exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "");
        } else if (path.equals("mobiles/positions") && exchange.getRequestMethod().equals("PUT")) {
            positions.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        } else {
            answer(exchange, 404, "unknown");
        }
    }

    /** GET /height/{lat}/{lon}, answered as earthtools does. */
    private void earthtools(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Double height = heights.get(parts[2] + "," + parts[3]);
        Integer forced = forcedStatus.get("height");
        if (forced != null || height == null) {
            answer(exchange, forced != null ? forced : 404, "unknown");
        } else {
            answer(exchange, 200, "<height><meters>" + height + "</meters></height>");
        }
    }

    /** GET /elevation/v1/profile?latLngCollection={lat},{lon}, answered as mapquest does. */
    private void mapquest(HttpExchange exchange) throws IOException {
        Double height = heights.get(query(exchange).get("latLngCollection"));
        if (height == null) {
            answer(exchange, 404, "unknown");
        } else {
            answer(exchange, 200, "{\"elevationProfile\":[{\"distance\":0,\"height\":" + height + "}]}");
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new ConcurrentHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in on the port given (default 8080) until the process ends. */
    public static void main(String[] args) throws IOException {
        ServerStandIn standIn = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in at " + standIn.getUrl());
    }
}
