/*
 * Runs the lobby screen for an online match: it either creates a room and shows the code the
 * server returns, or joins the room whose code came in the launching intent. Each network call
 * runs on its own background thread and posts its result back through the main-thread handler,
 * which alone touches views and the polling and launched flags. The order is fixed: warm the
 * server, then create or join, then poll the room until it starts, closes or the user leaves.
 * Leaving as the creator also asks the server to stop the room.
 */
package com.zenvobex.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Создание онлайн-комнаты (получаем короткий код) или вход по коду.
 * Перед основным сетевым вызовом «прогреваем» сервер ({@link Api#warm}),
 * показывая пользователю явный статус.
 * Дальше короткими пингами следим, не началась ли игра (второй игрок зашёл).
 */
public class LobbyActivity extends Activity {

    /**
     * Delay between repeat polls; the first poll after a successful create or join waits 2500 ms
     * instead.
     */
    private static final int POLL_MS = 2000;

    private Skin skin;
    /**
     * Bound to the main looper, so runnables posted from worker threads may update views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * True when the intent carried a non-empty code; it picks join over create and decides whether
     * leaving stops the room.
     */
    private boolean joining;
    private String code = "";
    private String mode = "1v1";
    /**
     * polling keeps the poller rescheduling itself; launched marks that the battle screen was
     * opened, after which neither the poller nor a late create response acts.
     */
    private boolean polling, launched;
    private int polls;

    private TextView codeView, stateView, logView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        skin = new Skin(this);

        Intent in = getIntent();
        // Falls back to "1v1" when no mode extra is given; the same value is forwarded to
        // BattleActivity.
        mode = in.getStringExtra("mode") != null ? in.getStringExtra("mode") : "1v1";
        String incoming = in.getStringExtra("code");
        // A null or empty code extra means create mode, and code stays "" until the server assigns
        // one.
        joining = incoming != null && !incoming.isEmpty();
        if (joining) code = incoming;

        // Views must exist before wakeThen, since it writes the status line at once.
        build();

        // Сначала будим сервер (холодный старт), и только потом — основное действие.
        wakeThen(new Runnable() { public void run() {
            if (joining) doJoin(); else doCreate();
        }});
    }

    /** Прогреваем сервер в фоне, сообщая о ходе ожидания, и тогда — next. */
    private void wakeThen(final Runnable next) {
        state("будим сервер…", 0xFFFFB020);
        new Thread(new Runnable() { public void run() {
            // The elapsed time is logged; for example 37500 ms of waiting prints as "37 с" because
            // of integer division by 1000.
            final long t0 = System.currentTimeMillis();
            final Api.Res r = api().warm(100_000L, new Api.Progress() {
                public void onAttempt(final int n, final long ms) {
                    // onAttempt arrives on the worker thread, so the label update is posted to the
                    // main thread; only ms is shown, n is unused here.
                    ui.post(new Runnable() { public void run() {
                        state("будим сервер · " + (ms / 1000) + " с", 0xFFFFB020);
                    }});
                }
            });
            final long took = System.currentTimeMillis() - t0;
            ui.post(new Runnable() { public void run() {
                // Left while waking (ОТМЕНИТЬ, Back): no room is made for a screen that is gone.
                if (isFinishing() || isDestroyed()) return;
                // next runs whether or not warming succeeded; the result only changes the log
                // line, and a real failure surfaces from create or join.
                if (r.error == null && r.status == 200)
                    log("сервер ответил за " + took + " мс");
                else
                    log("сервер молчит " + (took / 1000) + " с · "
                        + (r.error != null ? r.error : "HTTP " + r.status));
                next.run();
            }});
        }}).start();
    }

    private void build() {
        LinearLayout col = skin.screen();
        col.addView(skin.wordmark(joining ? "ВХОД В КОМНАТУ" : "СОЗДАНИЕ КОМНАТЫ",
            Gravity.CENTER));
        col.addView(skin.space(14));

        // крупный код
        LinearLayout codeBox = new LinearLayout(this);
        codeBox.setOrientation(LinearLayout.VERTICAL);
        codeBox.setPadding(skin.dp(12), skin.dp(18), skin.dp(12), skin.dp(18));
        codeBox.setBackground(skin.box(0xFF141C2B, 0xFF8A5A00, 14, 2));
        TextView cap = skin.caption("код комнаты");
        cap.setGravity(Gravity.CENTER);
        codeBox.addView(cap);
        codeBox.addView(skin.space(8));
        // Joiners already know the code and see it at once; creators see dashes until the server
        // answers.
        codeView = skin.wordmark(joining ? code : "-----", 46);
        codeView.setTextColor(0xFFE8EEF7);
        codeBox.addView(codeView);
        col.addView(codeBox);

        col.addView(skin.space(12));
        stateView = skin.label("…", 13, 0xFF8FA3BF);
        stateView.setGravity(Gravity.CENTER);
        col.addView(stateView);

        col.addView(skin.space(12));
        logView = skin.log();
        col.addView(skin.card("журнал", logView));

        col.addView(skin.space(12));
        col.addView(skin.ghost("ИГРАТЬ ПРОТИВ БОТА", new View.OnClickListener() {
            // launched is set first so a pending poll or create response does nothing; code may
            // still be "" if no room was created yet.
            public void onClick(View v) { launched = true; goBattle(); }
        }));
        col.addView(skin.space(8));
        col.addView(skin.danger("ОТМЕНИТЬ", new View.OnClickListener() {
            public void onClick(View v) { stopAndLeave(); }
        }));

        setContentView(skin.frame(col, 0.80f, true));
        skin.enter(col);
    }

    private void goBattle() {
        Intent i = new Intent(this, BattleActivity.class);
        i.putExtra("mode", mode);
        i.putExtra("code", code);
        skin.go(this, i);
        // Finishing removes the lobby from the back stack, so leaving the battle does not return
        // here.
        finish();
    }

    // ── живой журнал ─────────────────────────────────────────────────────────
    private void log(String m) { logView.setText(logView.getText() + "\n" + m); }
    /**
     * Like log, this touches views and so must run on the main thread.
     */
    private void state(String s, int color) { stateView.setText(s); stateView.setTextColor(color); }

    /**
     * A fresh Api is built per call from the current Server settings, so nothing about the client
     * is held in the activity.
     */
    private Api api() { return new Api(Server.baseUrl(this), Server.clientId(this)); }

    // ── создание ─────────────────────────────────────────────────────────────
    private void doCreate() {
        state("создаю комнату…", 0xFF8FA3BF);
        new Thread(new Runnable() { public void run() {
            final Api.Res r = api().create(mode, Server.country(LobbyActivity.this));
            ui.post(new Runnable() { public void run() {
                // Left (ОТМЕНИТЬ, Back) while the room was being made: the creator stops it, and
                // nothing polls.
                if (isFinishing() || isDestroyed()) {
                    // If the user left while creation was in flight and the server still made a
                    // room, its code is stored so stopAndLeave can ask the server to stop it; a
                    // bot game already launched skips this.
                    if (!launched && r.ok()) { code = r.body.optString("code").toUpperCase(); stopAndLeave(); }
                    return;
                }
                // Success needs an ok response with a non-empty code; it is upper-cased once and
                // then used for display, polling, stop and the battle intent.
                if (r.ok() && r.body != null && r.body.optString("code").length() > 0) {
                    code = r.body.optString("code").toUpperCase();
                    codeView.setText(code);
                    state("ждём второго игрока…", 0xFFFFB020);
                    log("комната " + code + " · " + r.ms + " мс");
                    // polling must be true before the first post, or the poller returns at its
                    // first check.
                    polling = true;
                    ui.postDelayed(poller, 2500L);
                } else {
                    state("не удалось создать комнату", 0xFFFF5C5C);
                    log(r.error != null ? ("сеть: " + r.error)
                        : ("сервер " + r.status + " · " + r.code()));
                    // On failure polling stays off, so nothing happens until a dialog choice.
                    offerDiagnostics();
                }
            }});
        }}).start();
    }

    private void doJoin() {
        state("подключаюсь…", 0xFF8FA3BF);
        new Thread(new Runnable() { public void run() {
            final Api.Res r = api().join(code, Server.country(LobbyActivity.this));
            ui.post(new Runnable() { public void run() {
                // A joiner who left has nothing to clean up, since only the creator stops rooms.
                if (isFinishing() || isDestroyed()) return;
                if (r.ok()) {
                    state("в комнате, ждём старт…", 0xFFFFB020);
                    log("вошёл в комнату " + code + " · " + r.ms + " мс");
                    polling = true;
                    ui.postDelayed(poller, 2500L);
                } else {
                    state("не удалось войти", 0xFFFF5C5C);
                    log(r.error != null ? ("сеть: " + r.error) : ("сервер: " + r.code()));
                    offerDiagnostics();
                }
            }});
        }}).start();
    }

    /** Предлагаем повторить попытку или открыть пошаговую диагностику. */
    private void offerDiagnostics() {
        new AlertDialog.Builder(this)
            .setTitle("Сервер не ответил")
            .setMessage("Свободный тариф засыпает после 15 минут простоя, первый запрос "
                + "будит его до минуты.\n\nПопробовать ещё раз или проверить по шагам?")
            .setPositiveButton("Ещё раз", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // Retry repeats the whole warm-then-act sequence, choosing create or join from
                    // the same joining flag.
                    wakeThen(new Runnable() { public void run() {
                        if (joining) doJoin(); else doCreate();
                    }});
                }})
            .setNeutralButton("Диагностика", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    skin.go(LobbyActivity.this, new Intent(LobbyActivity.this,
                        DiagnosticsActivity.class));
                }})
            .setNegativeButton("Позже", null).show();
    }

    // ── опрос состояния ──────────────────────────────────────────────────────
    private final Runnable poller = new Runnable() { public void run() {
        // Checked before starting a thread, because a poll posted earlier may fire after cancel,
        // onDestroy or a launch.
        if (!polling || launched) return;
        polls++;
        new Thread(new Runnable() { public void run() {
            // Reads the current code field on each poll.
            final Api.Res r = api().room(code);
            ui.post(new Runnable() { public void run() {
                // Checked again on the UI thread, because the bot button, ОТМЕНИТЬ or Back may have
                // been pressed while the request was running.
                if (launched || !polling) return;
                // For an ok reply, "started" opens the battle, "cancelled" ends polling but leaves
                // the screen open, and any other state shows the joined count, e.g. joined 1 gives
                // "игроков 1/2".
                if (r.ok() && r.body != null) {
                    String s = r.body.optString("state");
                    int n = r.body.optInt("joined");
                    if ("started".equals(s)) {
                        // второй игрок подключился — стартуем
                        polling = false;
                        state("бой начался", 0xFF35D0BA);
                        log("оба игрока в комнате — старт");
                        goBattle();
                        return;
                    } else if ("cancelled".equals(s)) {
                        polling = false;
                        state("комната закрыта", 0xFFFF5C5C);
                        return;
                    } else {
                        state("ожидание · игроков " + n + "/2", 0xFFFFB020);
                    }
                } else if (r.error != null) {
                    log("опрос " + polls + ": " + r.error);
                }
                // Rescheduled only while polling is still true, so the started and cancelled
                // branches end the loop.
                if (polling) ui.postDelayed(poller, POLL_MS);
            }});
        }}).start();
    }};

    private void stopAndLeave() {
        polling = false;
        final String c = code;
        // Only the creator stops the room, and only once a code exists; the code is copied into a
        // final local for the worker thread, and finish does not wait for the request.
        if (!joining && c != null && c.length() > 0) {
            new Thread(new Runnable() { public void run() { api().stop(c); } }).start();
        }
        finish();
    }

    /**
     * Back behaves like ОТМЕНИТЬ, including stopping a created room.
     */
    @Override public void onBackPressed() { stopAndLeave(); }
    /**
     * Clearing polling makes any poll already posted return at its first check.
     */
    @Override protected void onDestroy() { polling = false; super.onDestroy(); }
}
