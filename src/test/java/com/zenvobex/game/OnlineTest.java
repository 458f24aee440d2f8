/*
 * Exercises the menu ticker, the lobby and diagnostics screens against the local room server that
 * StandIn launches once per class. The same server is also driven directly through a second Api
 * client acting as the other player. Each test repoints the app's saved server address at it. The
 * last two tests instead use Held, a server that parks every request on a latch so the screens can
 * be interrupted mid-request. Network work runs on background threads, so every check polls:
 * pause() advances Robolectric's main looper and sleeps briefly, for up to a few hundred rounds.
 */
package com.zenvobex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens against the stand-in server (stubs/RoomServer.java). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * Client for the opponent's side, made fresh per test with the country name "other".
     */
    private Api api;

    @BeforeClass public static void up() throws Exception { StandIn.start(); }
    @AfterClass public static void down() throws Exception { StandIn.stop(); }

    @Before public void point() {
        Server.setBaseUrl(RuntimeEnvironment.getApplication(), StandIn.url);
        api = new Api(StandIn.url, "other");
    }

    /** Opened on a dead address, then back from СЕРВЕР on the stand-in: only the newest check shows. */
    @Test public void menuTickerShowsServerOnline() throws Exception {
        // The first ticker check goes to a port where nothing listens. Only after pause and resume
        // is the address switched, so the stale check is still in flight.
        Server.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Server.setBaseUrl(a, StandIn.url);
        c.pause().resume();
        String online = "(?s).*● сервер онлайн · \\d+ мс\n" + StandIn.url.substring(7) + "\n.*";
        for (int i = 0; i < 300 && !text(a).contains("онлайн"); i++) pause();
        assertTrue(text(a), text(a).matches(online));
        // Two more seconds let the earlier check against the dead address finish. The text must
        // still show only the newer, online result.
        BattleTest.idle(2000);
        assertTrue(text(a), text(a).matches(online));
    }

    @Test public void createdRoomShowsCodeAndStartsWhenSecondJoins() throws Exception {
        LobbyActivity a = lobby(new Intent().putExtra("action", "create").putExtra("mode", "1v1"));
        String code = code(a);
        // Right after creation the room waits with one player.
        assertEquals("waiting", api.room(code).body.optString("state"));
        // The second join moves the room to started. The lobby's poller must see this and open the
        // battle.
        assertTrue(api.join(code, "Вторая").ok());
        Intent next = started(a);
        assertEquals(BattleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1v1", next.getStringExtra("mode"));
        assertEquals(code, next.getStringExtra("code"));
    }

    @Test public void joinByCodeStartsBattle() throws Exception {
        String code = api.create("1v1", "Хозяин").body.optString("code");
        LobbyActivity a = lobby(new Intent().putExtra("action", "join").putExtra("code", code));
        Intent next = started(a);
        assertEquals(BattleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(code, next.getStringExtra("code"));
    }

    @Test public void cancelStopsRoomAndFailedJoinOffersDialog() throws Exception {
        LobbyActivity a = lobby(new Intent().putExtra("action", "create").putExtra("mode", "1v1"));
        String code = code(a);
        click(a, "ОТМЕНИТЬ");
        assertTrue(a.isFinishing());
        String s = "";
        // Polls because the room's state changes only once the stop request, sent after finish,
        // reaches the server.
        for (int i = 0; i < 200 && !(s = api.room(code).body.optString("state")).equals("cancelled"); i++)
            Thread.sleep(10);
        assertEquals("cancelled", s);

        // The room server makes codes from letters A–Z only, so "00000" can never be a room and
        // the join fails.
        lobby(new Intent().putExtra("action", "join").putExtra("code", "00000"));
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) pause();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Сервер не ответил", shadowOf(d).getTitle().toString());
    }

    @Test public void diagnosticsFillsStepsAndCopiesReport() throws Exception {
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        for (int i = 0; i < 300 && !text(a).contains("комната: "); i++) pause();
        String t = text(a);
        // Requires the address lookup, the wake, the HTTP 200 step and a room line with a
        // five-letter code.
        assertTrue(t, t.contains(" → 127.0.0.1  (") && t.contains("сервер проснулся")
                && t.contains("HTTP 200") && t.matches("(?s).*комната: [A-Z]{5}\n.*"));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The worker appends the report line just after posting the row.
        String clip = "";
        // Copies repeatedly until the report also holds the api line, which is written to it just
        // after its row appears.
        for (int i = 0; i < 100 && !clip.contains("api=200 code="); i++) {
            click(a, "СКОПИРОВАТЬ ОТЧЁТ");
            ClipData c = cm.getPrimaryClip();
            clip = c.getItemAt(0).getText().toString();
            pause();
        }
        assertTrue(clip, clip.contains("http=200") && clip.contains("api=200 code="));
    }

    /** A server that holds every request until let go, and notes each path asked. */
    static final class Held {
        /**
         * Released once by the test. Every handler waits on it for up to ten seconds, then answers
         * anyway.
         */
        final CountDownLatch go = new CountDownLatch(1);
        /**
         * Handler threads add to it while the test thread reads it, hence a copy-on-write list.
         */
        final List<String> asked = new CopyOnWriteArrayList<>();
        final HttpServer http;

        Held() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets several held requests wait at once, instead of queuing behind the
            // first.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", x -> {
                String path = x.getRequestURI().getPath();
                asked.add(path);
                try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                // Only /health gets 200; any other path gets 404 with the two-byte body "{}".
                x.sendResponseHeaders(path.equals("/health") ? 200 : 404, 2);
                x.getResponseBody().write("{}".getBytes());
                x.close();
            });
            http.start();
            // Port 0 picks a free port, and the app is then pointed at it.
            Server.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + http.getAddress().getPort());
        }

        void waitFor(int n) throws Exception {
            // Waits until at least n requests have arrived, giving up after 300 pauses.
            for (int i = 0; i < 300 && asked.size() < n; i++) pause();
        }
    }

    /** ОТМЕНИТЬ while the server still wakes: no room is made for the gone screen. */
    @Test public void cancelWhileWakingMakesNoRoom() throws Exception {
        Held h = new Held();
        LobbyActivity a = lobby(new Intent().putExtra("action", "create").putExtra("mode", "1v1"));
        // The lobby is now blocked inside its /health wake call.
        h.waitFor(1);
        click(a, "ОТМЕНИТЬ");
        h.go.countDown();
        // After release, a room request would arrive as a second path. Up to 60 pauses pass while
        // waiting for one.
        for (int i = 0; i < 60 && h.asked.size() < 2; i++) pause();
        h.http.stop(0);
        // Only the wake was ever asked, so cancelling stopped the lobby before it created a room.
        assertEquals("[/health]", h.asked.toString());
    }

    /** ПРОВЕРИТЬ СНОВА while the last run still wakes the server: the report is the new run's alone. */
    @Test public void recheckKeepsTheOldRunOutOfTheReport() throws Exception {
        Held h = new Held();
        DiagnosticsActivity a = Robolectric.buildActivity(DiagnosticsActivity.class).setup().get();
        h.waitFor(1);
        // The recheck starts while the first run's /health is still held, so two wakes are
        // pending.
        click(a, "ПРОВЕРИТЬ СНОВА");
        h.waitFor(2);
        h.go.countDown();
        // Both runs wake and each sends one follow-up request, making four in all. That request
        // gets the 404 shown next.
        h.waitFor(4);
        for (int i = 0; i < 300 && !text(a).contains("HTTP 404 / "); i++) pause();
        h.http.stop(0);
        click(a, "СКОПИРОВАТЬ ОТЧЁТ");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = cm.getPrimaryClip().getItemAt(0).getText().toString();
        // Exactly one "wake=" entry shows that the abandoned run wrote nothing to the report.
        assertTrue(clip, clip.contains("wake=ok") && clip.indexOf("wake=") == clip.lastIndexOf("wake="));
    }

    private LobbyActivity lobby(Intent extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LobbyActivity.class);
        return Robolectric.buildActivity(LobbyActivity.class, i.putExtras(extras)).setup().get();
    }

    private static String code(Activity a) throws Exception {
        // Multiline mode: a whole line of exactly five capitals, which is how the lobby shows the
        // room code.
        Pattern p = Pattern.compile("(?m)^[A-Z]{5}$");
        // Starts as a matcher on "", so m is never null even if no round runs.
        Matcher m = p.matcher("");
        for (int i = 0; i < 300 && !(m = p.matcher(text(a))).find(); i++) pause();
        // find(0) resets and searches from the start, because the loop's find may already have
        // moved past the match.
        assertTrue(text(a), m.find(0));
        return m.group();
    }

    /** The poller first fires 2500 ms after the room is had; pause() moves the clock on. */
    private static Intent started(Activity a) throws Exception {
        Intent next = null;
        // Polls until the activity has started another one, for up to 300 pauses.
        for (int i = 0; i < 300 && (next = shadowOf(a).getNextStartedActivity()) == null; i++) pause();
        assertNotNull(text(a), next);
        return next;
    }

    private static void pause() throws InterruptedException {
        BattleTest.idle(100);
        // Real time for the HTTP threads; the idle call above only moves the looper's clock.
        Thread.sleep(15);
    }

    /**
     * Every TextView text on the screen, one per line, for contains and regex checks.
     */
    private static String text(Activity a) { return MenuTest.texts(MenuTest.root(a)); }

    private static void click(Activity a, String label) {
        // Fails with the label as message when no TextView shows that exact text.
        View v = MenuTest.text(MenuTest.root(a), label);
        assertNotNull(label, v);
        v.performClick();
    }
}
