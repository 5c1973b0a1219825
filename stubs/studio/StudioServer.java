/*
 * Stand-in for the two servers the app talks to and that can't be had here: the download website
 * (GET /download/<file>, served from a folder) and the play-test room server (POST /room, rooms
 * kept in memory). HTTPS on 127.0.0.1:443 with stubs/playtest.jks as its key; stubs/hosts points
 * both names at this machine.
 */
package studio;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StudioServer {
    private static final int SEATS = 6;
    private final HttpsServer server;
    private final Path downloads;
    private final Map<String, String> keys = new HashMap<>();
    private final Map<Integer, JSONObject> rooms = new LinkedHashMap<>();
    private int lastRoom;

    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    private StudioServer(Path downloads) throws Exception {
        this.downloads = downloads.toAbsolutePath().normalize();
        char[] password = "playtest".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs/playtest.jks"))) { store.load(input, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/download/", this::download);
        server.createContext("/room", this::room);
        server.start();
    }

    /** Serves the files in downloads (stubs/download for the start). */
    public static StudioServer start(Path downloads) throws Exception { return new StudioServer(downloads); }

    public void stop() { server.stop(0); }

    private void download(HttpExchange exchange) throws IOException {
        Path file = downloads.resolve(exchange.getRequestURI().getPath().substring("/download/".length())).normalize();
        if ("GET".equals(exchange.getRequestMethod()) && downloads.equals(file.getParent()) && Files.isRegularFile(file)) reply(exchange, 200, Files.readAllBytes(file));
        else reply(exchange, 404, new byte[0]);
    }

    private void room(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = new JSONObject().put("result", act(exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Refused refused) {
            status = refused.status;
            answer = new JSONObject(Map.of("error", refused.getMessage()));
        } catch (JSONException | RuntimeException bad) {
            status = 400;
            answer = new JSONObject(Map.of("error", "请求格式不对"));
        }
        reply(exchange, status, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject act(Headers headers, String body) throws Refused, JSONException {
        String authorization = headers.getFirst("Authorization"), tester = headers.getFirst("X-Tester-Id"), invite = headers.getFirst("X-Test-Invite");
        if (authorization == null || !authorization.matches("Bearer [0-9a-f]{64}")) throw new Refused(401, "设备身份无效");
        String key = authorization.substring("Bearer ".length());
        if (tester != null && tester.matches("[0-9a-f]{32}") && invite != null && invite.matches("[0-9a-f]{64}")) keys.put(tester, key);
        else if (tester == null || !key.equals(keys.get(tester))) throw new Refused(403, "请先打开内测邀请链接");
        JSONObject request = new JSONObject(body), params = request.getJSONObject("params");
        String action = request.getString("action");
        if (action.equals("rooms")) {
            JSONArray open = new JSONArray();
            for (JSONObject room : rooms.values()) if (room.getJSONArray("players").length() < SEATS) open.put(room);
            return new JSONObject().put("rooms", open);
        }
        if (action.equals("create")) {
            String name = params.optString("name").trim();
            if (name.isEmpty()) throw new Refused(400, "请填写房间名");
            rooms.put(++lastRoom, new JSONObject().put("id", lastRoom).put("name", name).put("players", new JSONArray()).put("seats", SEATS));
            params.put("room", lastRoom);
            action = "join";
        }
        if (!action.equals("join") && !action.equals("leave")) throw new Refused(400, "未知操作");
        JSONObject room = rooms.get(params.optInt("room"));
        if (room == null) throw new Refused(404, "房间不存在");
        JSONArray players = room.getJSONArray("players");
        if (action.equals("join")) {
            if (players.length() >= SEATS) throw new Refused(409, "房间已满");
            players.put(tester);
        } else {
            for (int seat = 0; seat < players.length(); seat++) if (tester.equals(players.getString(seat))) { players.remove(seat); break; }
            if (players.length() == 0) rooms.remove(room.getInt("id"));
        }
        return new JSONObject().put("room", room);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
