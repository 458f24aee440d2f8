package com.zenvobex.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.URL;

/**
 * On-device network diagnostics. Checks DNS, wakes the server, then calls
 * /health and the room-creation API, reporting each step with its error string
 * and collecting a plain-text report that can be copied to the clipboard.
 */
public class DiagnosticsActivity extends Activity {

    private Skin skin;
    private LinearLayout list;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** The newest run's report; each run appends only to its own, so a late worker never mixes in. */
    private volatile StringBuffer report = new StringBuffer();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        skin = new Skin(this);

        LinearLayout root = skin.screen();
        root.addView(skin.wordmark("ДИАГНОСТИКА", 18));
        root.addView(skin.space(6));
        root.addView(skin.label(
                "бесплатный хостинг засыпает через 15 минут простоя — "
                + "первый запрос будит сервер до 60 секунд", 11, 0xFF8FA3BF));
        root.addView(skin.space(14));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);

        root.addView(skin.space(14));
        root.addView(skin.primary("ПРОВЕРИТЬ СНОВА", new View.OnClickListener() {
            @Override public void onClick(View v) { runChecks(); }
        }));
        root.addView(skin.space(8));
        root.addView(skin.ghost("СКОПИРОВАТЬ ОТЧЁТ", new View.OnClickListener() {
            @Override public void onClick(View v) { copyReport(); }
        }));
        root.addView(skin.space(8));
        root.addView(skin.ghost("НАЗАД", new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        }));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0B1220);
        scroll.addView(root);
        setContentView(scroll);

        runChecks();
    }

    /**
     * Builds a titled card and appends it, plus an 8 dp spacer, to the list. Rows therefore appear
     * in call order. The returned body starts as "…" until a step writes to it.
     */
    private TextView row(String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(skin.dp(12), skin.dp(10), skin.dp(12), skin.dp(10));
        card.setBackground(skin.box(0xFF141C2B, 0xFF24324A, 12, 1));

        TextView head = new TextView(this);
        head.setText(title.toUpperCase());
        head.setTextSize(10);
        head.setLetterSpacing(0.12f);
        head.setTextColor(0xFF8FA3BF);
        head.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        TextView body = new TextView(this);
        body.setText("…");
        body.setTextSize(12);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextColor(0xFFE8EEF7);
        body.setPadding(0, skin.dp(6), 0, 0);

        card.addView(head);
        card.addView(body);
        list.addView(card);
        list.addView(skin.space(8));
        return body;
    }

    private void set(final TextView tv, final String text, final int color) {
        ui.post(new Runnable() { public void run() {
            tv.setText(text);
            tv.setTextColor(color);
        }});
    }

    private static final int OK = 0xFF35D0BA, BAD = 0xFFFF5C5C, MID = 0xFFFFB020;

    // A live "step is waiting" row: shows the prefix + a running seconds counter so
    // a stalled step is visibly distinct from an empty screen. The counter is
    // driven by the UI handler and stops as soon as the step finishes.
    // Only one step waits at a time, so a single shared row is enough.
    private volatile TextView liveRow;
    private volatile String livePrefix = "";
    private volatile long liveStart;
    private volatile int generation;          // bumped per run so late results never touch a dead screen

    private void pending(final TextView tv, final String what) {
        ui.post(new Runnable() { public void run() {
            // Clearing liveRow first stops any already-queued tick from writing the old step's
            // text onto this row.
            liveRow = null;                    // park the old ticker before repainting
            tv.setText(what + "\n0 с · ждём ответ");
            tv.setTextColor(MID);
            livePrefix = what;
            liveStart = System.currentTimeMillis();
            liveRow = tv;
            // Removing before posting keeps a single ticker chain, so repeated pending calls never
            // speed up the counter.
            ui.removeCallbacks(ticker);
            ui.postDelayed(ticker, 1000);
        }});
    }

    private void done(final TextView tv, final String text, final int color) {
        ui.post(new Runnable() { public void run() {
            // Cleared on the UI thread before the final text is set, so a tick can never overwrite
            // the result with the waiting counter. A finished step of an older run leaves the
            // live row of the newer one alone.
            if (liveRow == tv) {
                liveRow = null;                // and stop it from clobbering the result
                ui.removeCallbacks(ticker);
            }
            tv.setText(text);
            tv.setTextColor(color);
        }});
    }

    private final Runnable ticker = new Runnable() { public void run() {
        TextView tv = liveRow;
        if (tv == null) return;
        // Whole seconds, rounded down: 2500 ms after liveStart this shows "2 с".
        long sec = (System.currentTimeMillis() - liveStart) / 1000;
        tv.setText(livePrefix + "\n" + sec + " с · ждём ответ");
        // The ticker reschedules itself every second until liveRow is null. done, runChecks and
        // onDestroy are what end the chain.
        ui.postDelayed(this, 1000);
    }};

    private void runChecks() {
        // Taking the new generation number first means any worker from an earlier run sees a
        // mismatch at its next check and returns before starting another step.
        final int gen = ++generation;
        liveRow = null;
        ui.removeCallbacks(ticker);
        // Rows from the previous run are detached here, so results that old workers still post
        // only repaint views no longer on screen.
        list.removeAllViews();
        final StringBuffer runReport = report = new StringBuffer();

        final String base = Server.baseUrl(this);
        final String host = Server.host(base);
        final Context ctx = this;
        runReport.append("Country Wars diagnostics\nbase=").append(base).append('\n');

        // 1 — the address the game would actually use.
        final TextView tBase = row("1. Адрес сервера");
        // Even on the UI thread this goes through the handler, so it is queued behind any earlier
        // posts.
        done(tBase, base, OK);

        final TextView tDns = row("2. DNS");
        final TextView tWarm = row("3. Пробуждение сервера");
        final TextView tHealth = row("4. HTTPS /health");
        final TextView tApi = row("5. API: создание комнаты");

        // Everything below blocks on the network; never on the UI thread.
        new Thread(new Runnable() { public void run() {
            // ---------- 2. DNS ----------
            pending(tDns, host);
            try {
                long t0 = System.currentTimeMillis();
                // host() keeps a ":port" for display; the lookup takes the URL's bare host.
                InetAddress[] addrs = InetAddress.getAllByName(new URL(base).getHost());
                long ms = System.currentTimeMillis() - t0;
                StringBuilder ips = new StringBuilder();
                // Addresses are space-separated and the trailing space is trimmed. An empty result
                // gives an empty list.
                for (InetAddress a : addrs) ips.append(a.getHostAddress()).append(' ');
                done(tDns, host + " → " + ips.toString().trim() + "  (" + ms + " мс)", OK);
                runReport.append("dns=ok ").append(ips.toString().trim())
                      .append(' ').append(ms).append("ms\n");
            } catch (Exception e) {
                done(tDns, "ОШИБКА: " + e.getClass().getSimpleName() + ": " + e.getMessage()
                        + "\nДомен не резолвится — проблема в сети или DNS телефона.", BAD);
                runReport.append("dns=fail ").append(e).append('\n');
            }
            // A DNS failure does not stop the run; the later steps still execute and report their
            // own errors. Only a newer run or onDestroy ends the worker early.
            if (gen != generation) return;   // user already re-ran; don't touch the new screen

            final Api api = new Api(base, Server.clientId(ctx));

            // ---------- 3. warm the host ----------
            pending(tWarm, "стучим в /health");
            long t1 = System.currentTimeMillis();
            // The progress callback only swaps the prefix. It is posted to the UI handler so it
            // changes on the same thread the ticker reads it, and it shows on the next one-second
            // tick.
            Api.Res warm = api.warm(100000, new Api.Progress() { public void onAttempt(int n, long ms) {
                if (gen != generation) return;   // screen is gone; let the worker unwind quietly
                final String who = "попытка " + n + " · /health";
                ui.post(new Runnable() { public void run() { livePrefix = who; } });
            }});
            long warmMs = System.currentTimeMillis() - t1;
            // Waking counts as success only with no transport error and exactly HTTP 200. Any
            // other status is reported as a failure with that status.
            if (warm.error == null && warm.status == 200) {
                done(tWarm, "сервер проснулся за " + (warmMs / 1000) + " с\n"
                        + "uptime=" + warm.body.optInt("uptime") + " с · комнат "
                        + warm.body.optInt("rooms"), OK);
                runReport.append("wake=ok ").append(warmMs).append("ms\n");
            } else {
                done(tWarm, "не добудились за " + (warmMs / 1000) + " с · "
                        + (warm.error != null ? warm.error : ("HTTP " + warm.status))
                        + "\nсервер выключен, упал или сеть блокирует запросы", BAD);
                runReport.append("wake=fail ").append(warm.error != null ? warm.error : ("http=" + warm.status)).append('\n');
            }
            if (gen != generation) return;

            // ---------- 4. plain HTTPS health, server now awake ----------
            pending(tHealth, "GET /health");
            Api.Res h = api.health();
            // An error string means no HTTP response arrived. A non-200 status still shows the
            // body, but in the failure colour.
            if (h.error != null) {
                done(tHealth, "ОШИБКА: " + h.error + "  (" + h.ms + " мс)\n"
                        + "соединение не установлено", BAD);
                runReport.append("http=fail ").append(h.error).append('\n');
            } else {
                done(tHealth, "HTTP " + h.status + " за " + h.ms + " мс\n" + trim(h.body.toString()),
                        h.status == 200 ? OK : BAD);
                runReport.append("http=").append(h.status).append(" ms=").append(h.ms).append('\n');
            }
            if (gen != generation) return;

            // ---------- 5. room creation through the API ----------
            pending(tApi, "POST /api/rooms");
            Api.Res c = api.create("1v1", Server.country(ctx));
            if (c.error != null) {
                done(tApi, "ОШИБКА: " + c.error + "  (" + c.ms + " мс)", BAD);
                runReport.append("api=fail ").append(c.error).append('\n');
            } else if (c.ok()) {
                done(tApi, "HTTP " + c.status + " за " + c.ms + " мс\n"
                        + "комната: " + c.body.optString("code"), OK);
                runReport.append("api=").append(c.status).append(" code=")
                      .append(c.body.optString("code")).append('\n');
            } else {
                done(tApi, "HTTP " + c.status + " / " + c.code() + "  (" + c.ms + " мс)", BAD);
                runReport.append("api=").append(c.status).append(' ').append(c.code()).append('\n');
            }
        }}).start();
    }

    /**
     * Null becomes "". Longer strings are cut to 220 characters plus "…", so a 300-character body
     * shows its first 220.
     */
    private static String trim(String s) {
        if (s == null) return "";
        return s.length() > 220 ? s.substring(0, 220) + "…" : s;
    }

    private void copyReport() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service, nothing is copied and no toast is shown.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("diagnostics", report.toString()));
            Toast.makeText(this, "Отчёт скопирован", Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onDestroy() {
        // Bumping the generation makes a running worker return at its next check. Removing the
        // ticker stops the handler from reposting itself after the screen is gone.
        generation++;
        liveRow = null;
        ui.removeCallbacks(ticker);
        super.onDestroy();
    }
}
