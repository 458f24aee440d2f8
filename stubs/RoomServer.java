// A stand-in for the game's server, NOT the real one: it keeps its rooms in memory and answers
// the same wire the client (Api) speaks, so the game can be run and tested against it.
// Run: java stubs/RoomServer.java PORT   (binds 127.0.0.1)
//   GET  /health                  {"ok":true,"uptime":s,"rooms":n}
//   POST /api/rooms               {mode,country} -> the new room {"code","state":"waiting","joined":1}
//   POST /api/rooms/CODE/join     {country} -> the room, 404 not_found, 409 full
//   GET  /api/rooms/CODE          the room, or 404 not_found
//   POST /api/rooms/CODE/stop     the room, now cancelled
// A room holds 2 players and starts when the second one joins.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RoomServer {

    static class Room {
        String code;
        String state = "waiting";
        int joined = 1;

        String json() {
            return "{\"code\":\"" + code + "\",\"state\":\"" + state + "\",\"joined\":" + joined + "}";
        }
    }

    static final Map<String, Room> rooms = new HashMap<>();
    static final Random rnd = new Random();
    static final long started = System.currentTimeMillis();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException { answer(x); }
        });
        s.start();
        System.out.println("RoomServer (stand-in) on 127.0.0.1:" + port);
    }

    static synchronized void answer(HttpExchange x) throws IOException {
        x.getRequestBody().readAllBytes();
        String m = x.getRequestMethod();
        String[] p = x.getRequestURI().getPath().split("/");   // "", "api", "rooms", CODE, action
        int status = 200;
        String out;
        if (m.equals("GET") && p.length == 2 && p[1].equals("health")) {
            out = "{\"ok\":true,\"uptime\":" + (System.currentTimeMillis() - started) / 1000
                    + ",\"rooms\":" + rooms.size() + "}";
        } else if (m.equals("POST") && p.length == 3 && p[1].equals("api") && p[2].equals("rooms")) {
            Room r = new Room();
            do r.code = newCode(); while (rooms.containsKey(r.code));
            rooms.put(r.code, r);
            out = r.json();
        } else if (p.length >= 4 && p.length <= 5 && p[1].equals("api") && p[2].equals("rooms")
                && rooms.containsKey(p[3])) {
            Room r = rooms.get(p[3]);
            String act = p.length == 5 ? m + " " + p[4] : m;
            if (act.equals("GET")) {
                out = r.json();
            } else if (act.equals("POST join") && !r.state.equals("cancelled")) {
                if (r.joined >= 2) {
                    status = 409;
                    out = "{\"error\":\"full\"}";
                } else {
                    r.joined++;
                    if (r.joined == 2) r.state = "started";
                    out = r.json();
                }
            } else if (act.equals("POST stop")) {
                r.state = "cancelled";
                out = r.json();
            } else {
                status = 404;
                out = "{\"error\":\"not_found\"}";
            }
        } else {
            status = 404;
            out = "{\"error\":\"not_found\"}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        OutputStream os = x.getResponseBody();
        os.write(b);
        os.close();
    }

    static String newCode() {
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < 5; i++) c.append((char) ('A' + rnd.nextInt(26)));
        return c.toString();
    }
}
