/*
 * Builds the main menu: a title block, a server status chip, a country name field and five buttons
 * that lead to online play, joining by code, bot training, server settings and diagnostics. On
 * create and on every resume it runs a warm-up request on a background thread and shows the result
 * in the chip. Each check takes a new generation number, so the ticks and result of an older check
 * are ignored once a newer one starts. Every button except diagnostics saves the country name
 * first. The create and join paths open a dialog that ends in startLobby, which hands the choice
 * to LobbyActivity.
 */
package com.zenvobex.game;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Главная — в духе борд-игры: герб, тикер сервера (тап — разбудить),
 * имя страны, большие карточки с краткими аннотациями.
 */
public class MainActivity extends Activity {

    /**
     * Builds every widget and dialog on this screen; it is created in onCreate before build() uses
     * it.
     */
    private Skin skin;
    private EditText countryField;
    private TextView statusChip;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private int generation;   // bumped per check so an older check's ticks and result are dropped

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        skin = new Skin(this);
        Sound.init(this);
        // build() must run before checkServer() because knock() writes to statusChip, which only
        // exists after the layout is built.
        build();
        checkServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the stored name each time the screen returns, so any unsaved text in the field
        // is replaced by the saved value.
        if (countryField != null) countryField.setText(Server.country(this));
        // Each resume starts a new check, and its new generation stops any earlier check from
        // updating the chip.
        checkServer();
    }

    private void build() {
        LinearLayout root = skin.screen();

        // — герб —
        root.addView(skin.wordmark("COUNTRY WARS", 26));
        root.addView(skin.space(4));
        TextView tag = skin.label("бюджет · армия · зоны · 15 минут", 11, 0xFF8FA3BF);
        tag.setGravity(Gravity.CENTER);
        root.addView(tag);
        root.addView(skin.space(3));
        TextView ver = skin.caption("версия 0.16 · сборка 12");
        ver.setGravity(Gravity.CENTER);
        root.addView(ver);
        root.addView(skin.space(14));

        // — тикер-пробуждение сервера —
        statusChip = skin.label("…", 12, 0xFF8FA3BF);
        statusChip.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        statusChip.setGravity(Gravity.CENTER);
        statusChip.setPadding(skin.dp(10), skin.dp(10), skin.dp(10), skin.dp(10));
        statusChip.setBackground(skin.box(0xFF141C2B, 0xFF24324A, 10, 1));
        // Tapping the chip runs a loud check, which waits longer for a reply than the automatic
        // one.
        statusChip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                knock(true);
            }
        });
        root.addView(statusChip);
        root.addView(skin.space(16));

        // — имя страны —
        countryField = skin.field("Название страны", Server.country(this), false);
        root.addView(skin.card("ваша страна", countryField));
        root.addView(skin.space(14));

        // — режимы —
        root.addView(skin.primary("ИГРАТЬ ОНЛАЙН", new View.OnClickListener() {
            public void onClick(View v) { openLobby("create"); }
        }));
        root.addView(skin.space(10));
        root.addView(skin.ghost("ВОЙТИ ПО КОДУ", new View.OnClickListener() {
            public void onClick(View v) { openLobby("join"); }
        }));
        root.addView(skin.space(10));
        root.addView(skin.ghost("ТРЕНИРОВКА С БОТОМ", new View.OnClickListener() {
            public void onClick(View v) {
                saveCountry();
                skin.go(MainActivity.this, new Intent(MainActivity.this, BattleActivity.class));
            }
        }));
        root.addView(skin.space(10));
        root.addView(skin.ghost("СЕРВЕР", new View.OnClickListener() {
            public void onClick(View v) {
                saveCountry();
                skin.go(MainActivity.this, new Intent(MainActivity.this, ConnectActivity.class));
            }
        }));
        root.addView(skin.space(10));
        root.addView(skin.ghost("ДИАГНОСТИКА СВЯЗИ", new View.OnClickListener() {
            public void onClick(View v) {
                skin.go(MainActivity.this,
                        new Intent(MainActivity.this, DiagnosticsActivity.class));
            }
        }));

        setContentView(skin.frame(root, 0.72f, true));
        skin.enter(root);
    }

    /**
     * Server.setCountry normalises the text: a blank name becomes the default and long names are
     * cut to 24 characters.
     */
    private void saveCountry() {
        if (countryField != null) Server.setCountry(this, countryField.getText().toString());
    }

    /** Будит сервер и показывает, сколько это заняло. */
    private void checkServer() {
        knock(false);
    }

    /**
     * Стук в дверь. loud — проверка по тапу: ждём ответа дольше,
     * чем при автоматической проверке.
     */
    private void knock(final boolean loud) {
        // The address is read once so the worker thread and the status text use the same value.
        final String base = Server.baseUrl(this);
        statusChip.setTextColor(0xFF8FA3BF);
        statusChip.setText("● бужу сервер · " + Server.host(base));
        final long t0 = System.currentTimeMillis();
        final int gen = ++generation;
        // Re-posts itself every second to show the elapsed seconds. It stops when a newer check
        // changes generation or when the result handler removes it.
        final Runnable tick = new Runnable() {
            public void run() {
                if (gen != generation) return;   // a newer check took over; stop ticking
                long s = (System.currentTimeMillis() - t0) / 1000;
                statusChip.setText("● бужу сервер · " + s + " с");
                ui.postDelayed(this, 1000);
            }
        };
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, 1000);
        new Thread(new Runnable() {
            public void run() {
                // A loud check waits up to 100 seconds and an automatic one up to 45.
                long waitMs = loud ? 100000L : 45000L;
                // The warm-up call runs on this worker thread. Its result is posted back to the
                // main thread because the chip can only be changed there.
                final Api.Res r = new Api(base, Server.clientId(MainActivity.this)).warm(waitMs, null);
                ui.post(new Runnable() {
                    public void run() {
                        if (gen != generation) return;   // a newer check shows its own result
                        ui.removeCallbacks(tick);
                        // Elapsed time is measured when the result arrives; for example, an
                        // automatic check that times out shows about 45 seconds.
                        long s = (System.currentTimeMillis() - t0) / 1000;
                        // There are three outcomes. An HTTP 200 with no error shows the round-trip
                        // time from r.ms. Any error shows the seconds spent waiting. Any other
                        // status code shows that code.
                        if (r.error == null && r.status == 200) {
                            statusChip.setText("● сервер онлайн · " + r.ms + " мс\n"
                                    + Server.host(base));
                            statusChip.setTextColor(0xFF35D0BA);
                        } else if (r.error != null) {
                            statusChip.setText("● сервер спит · " + s
                                    + " с без ответа\nтап — будить снова, диагностика в меню");
                            statusChip.setTextColor(0xFFFFB020);
                        } else {
                            statusChip.setText("● сервер ответил " + r.status
                                    + "\nтап — проверить снова");
                            statusChip.setTextColor(0xFFFF5C5C);
                        }
                    }
                });
            }
        }).start();
    }

    private void openLobby(String action) {
        saveCountry();
        // Any action other than "create" opens the code dialog.
        if ("create".equals(action)) showModePicker();
        else showCodePicker();
    }

    /** Выбор режима нового боя: 1 на 1 или 2 на 2. */
    private void showModePicker() {
        // This one-element holder lets listeners built before the dialog exists dismiss it later.
        // It is filled when show() returns.
        final Dialog[] ref = new Dialog[1];

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);

        View duel = Sheet.option(this, skin, "1 на 1", "Дуэль · три полосы · пять минут",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ref[0] != null) ref[0].dismiss();
                        Sound.click();
                        // The mode "1v1" is passed to the lobby as an extra; the team option
                        // passes "2v2".
                        startLobby("create", "1v1", null);
                    }
                });
        View teams = Sheet.option(this, skin, "2 на 2", "Команда · общий бюджет · пять минут",
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (ref[0] != null) ref[0].dismiss();
                        Sound.click();
                        startLobby("create", "2v2", null);
                    }
                });

        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, skin.dp(10));
        body.addView(duel);
        // An empty view with 10dp height acts as the spacer between the two options.
        body.addView(new View(this), gap);
        body.addView(teams);

        ref[0] = new Sheet(this, skin)
                .kicker("НОВЫЙ БОЙ")
                .title("Режим боя")
                .body(body)
                .line("Матч идёт 5 минут, последние 2 минуты запчасти копятся вдвое быстрее.",
                        0xFF8FA3BF)
                .button("Отмена", false, new Runnable() {
                    public void run() { if (ref[0] != null) ref[0].dismiss(); }
                })
                .cancelable(true)
                .show();
    }

    /** Ввод пятисимвольного кода комнаты. */
    private void showCodePicker() {
        final Dialog[] ref = new Dialog[1];

        final EditText code = skin.field("ABCDE", "", true);
        code.setGravity(Gravity.CENTER);
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        code.setTextSize(22f);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(code, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ref[0] = new Sheet(this, skin)
                .kicker("ПРИСОЕДИНИТЬСЯ")
                .title("Код комнаты")
                .body(body)
                .line("Пять символов из письма-приглашения хоста.", 0xFF8FA3BF)
                .button("Войти", true, new Runnable() {
                    public void run() {
                        // Uppercases the input, then removes whitespace and hyphens; for example,
                        // " ab-cd e" becomes "ABCDE".
                        String v = code.getText().toString().toUpperCase().replaceAll("[\\s-]", "");
                        if (v.length() != 5) {
                            // A wrong length keeps the dialog open and adds a new error note below
                            // the field. Notes from earlier attempts stay on screen.
                            body.addView(note("Код состоит из 5 символов"));
                            return;
                        }
                        if (ref[0] != null) ref[0].dismiss();
                        // Join passes only the code; the mode is left to the lobby.
                        startLobby("join", null, v);
                    }
                })
                .button("Отмена", false, new Runnable() {
                    public void run() { if (ref[0] != null) ref[0].dismiss(); }
                })
                .cancelable(true)
                .show();
    }

    /**
     * Builds a red error label with top padding to separate it from the field above.
     */
    private TextView note(String text) {
        TextView n = skin.label(text, 12, 0xFFFF5C5C);
        n.setPadding(0, skin.dp(8), 0, 0);
        return n;
    }

    /**
     * Only non-null values are added as extras, so the lobby receives either a mode (create) or a
     * code (join) along with the action.
     */
    private void startLobby(String action, String mode, String code) {
        Intent i = new Intent(this, LobbyActivity.class);
        i.putExtra("action", action);
        if (mode != null) i.putExtra("mode", mode);
        if (code != null) i.putExtra("code", code);
        startActivity(i);
    }
}
