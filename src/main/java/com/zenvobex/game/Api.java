package com.zenvobex.game;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Клиент сервера комнат: /health, создание, вход, состояние и остановка комнаты.
 * Все вызовы блокирующие — только из рабочего потока.
 */
public class Api {

    /** Таймаут соединения и чтения для обычного запроса. */
    private static final int TIMEOUT_MS = 15000;
    /** Пауза между попытками в warm. */
    private static final long PAUSE_MS = 1000;

    /** Ход прогрева: номер попытки и сколько прошло с начала. */
    public interface Progress { void onAttempt(int n, long ms); }

    /** Итог запроса: error — null, если пришёл HTTP-ответ, иначе что случилось. */
    public static class Res {
        public int status;
        public long ms;
        public String error;
        /** Never null; an empty or unparsable answer gives an empty object. */
        public JSONObject body = new JSONObject();

        public boolean ok() { return error == null && status >= 200 && status < 300; }

        /** Слово ошибки, присланное сервером ("not_found", "full"…), или "". */
        public String code() { return body.optString("error"); }
    }

    private final String base;
    private final String clientId;

    public Api(String baseUrl, String clientId) {
        this.base = Server.trim(baseUrl);
        this.clientId = clientId;
    }

    /**
     * Стучит в /health, пока тот не ответит 200 или не выйдет budgetMs.
     * Возвращает последний ответ.
     */
    public Res warm(long budgetMs, Progress progress) {
        long t0 = System.currentTimeMillis();
        for (int n = 1; ; n++) {
            long spent = System.currentTimeMillis() - t0;
            if (progress != null) progress.onAttempt(n, spent);
            // Connect and read each get at most half of what is left, so an attempt ends inside
            // the budget.
            int t = (int) Math.max(1, Math.min(TIMEOUT_MS, (budgetMs - spent) / 2));
            Res r = call("GET", "/health", t);
            if (r.error == null && r.status == 200) return r;
            long left = budgetMs - (System.currentTimeMillis() - t0);
            if (left <= 0) return r;
            try {
                Thread.sleep(Math.min(PAUSE_MS, left));
            } catch (InterruptedException e) {
                return r;
            }
            if (System.currentTimeMillis() - t0 >= budgetMs) return r;
        }
    }

    public Res health() { return call("GET", "/health", TIMEOUT_MS); }

    public Res create(String mode, String country) {
        return call("POST", "/api/rooms", TIMEOUT_MS, "mode", mode, "country", country);
    }

    public Res join(String code, String country) {
        return call("POST", "/api/rooms/" + code + "/join", TIMEOUT_MS, "country", country);
    }

    public Res room(String code) { return call("GET", "/api/rooms/" + code, TIMEOUT_MS); }

    public Res stop(String code) { return call("POST", "/api/rooms/" + code + "/stop", TIMEOUT_MS); }

    /** Один запрос; kv — пары ключ/значение JSON-тела (POST). */
    private Res call(String method, String path, int timeoutMs, String... kv) {
        Res r = new Res();
        long t0 = System.currentTimeMillis();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("X-Client-Id", clientId);
            c.setRequestProperty("Accept", "application/json");
            if ("POST".equals(method)) {
                JSONObject json = new JSONObject();
                for (int i = 0; i + 1 < kv.length; i += 2) json.put(kv[i], kv[i + 1]);
                byte[] out = json.toString().getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(out);
                os.close();
            }
            r.status = c.getResponseCode();
            // 4xx/5xx bodies come through the error stream, which may be null.
            r.body = parse(r.status >= 400 ? c.getErrorStream() : c.getInputStream());
        } catch (Exception e) {
            r.error = e.getClass().getSimpleName() + ": " + e.getMessage();
        } finally {
            if (c != null) c.disconnect();
            r.ms = System.currentTimeMillis() - t0;
        }
        return r;
    }

    private static JSONObject parse(InputStream in) throws IOException {
        if (in == null) return new JSONObject();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int k;
        while ((k = in.read(b)) > 0) buf.write(b, 0, k);
        in.close();
        try {
            return new JSONObject(buf.toString("UTF-8"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
