package com.zenvobex.game;

import static com.zenvobex.game.MenuTest.root;
import static com.zenvobex.game.MenuTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;

/** Экран боя и разметка арены. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {

    @Before public void noServer() {
        Server.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9");
    }

    static TextView find(View v, String prefix) {
        for (TextView t : MenuTest.all(v, TextView.class)) if (t.getText().toString().startsWith(prefix)) return t;
        return null;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static BattleActivity battle(Intent i) {
        BattleActivity b = Robolectric.buildActivity(BattleActivity.class, i).setup().get();
        idle(40);
        return b;
    }

    static ShadowSoundPool sounds() { return shadowOf(Sound.pool); }

    /** Подсветка, курсор и пульс арены видны только на экране. */
    static int viewField(BattleView v, String name) throws Exception {
        java.lang.reflect.Field f = BattleView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(v);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    @Test public void battleOpensFromMenuAndFromLobby() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(root(main), "ТРЕНИРОВКА С БОТОМ").performClick();
        BattleActivity b = battle(shadowOf(main).getNextStartedActivity());
        assertNotNull(find(root(b), "БОЙ · 1v1 · тренировка"));
        assertTrue(texts(root(b)).contains(" · зоны 0:0 · +0.48/с\n"));

        Intent j = new Intent(RuntimeEnvironment.getApplication(), LobbyActivity.class)
                .putExtra("action", "join").putExtra("code", "ABCDE");
        LobbyActivity lobby = Robolectric.buildActivity(LobbyActivity.class, j).setup().get();
        find(root(lobby), "ИГРАТЬ ПРОТИВ БОТА").performClick();
        b = battle(shadowOf(lobby).getNextStartedActivity());
        assertNotNull(find(root(b), "БОЙ · 1v1 · комната ABCDE"));
    }

    @Test public void cardsArePlayedWhereReleased() throws Exception {
        BattleActivity b = battle(null);
        BattleView v = b.view;
        Engine e = b.engine;
        float x = v.getWidth() / 2f, low = v.getHeight() * 0.75f, high = v.getHeight() * 0.25f;
        sounds().clearPlayed();

        find(root(b), "ПЕХОТА").performClick();
        touch(v, MotionEvent.ACTION_DOWN, x, low);
        assertEquals(1, viewField(v, "hoverLane"));
        double p = e.a.parts;
        touch(v, MotionEvent.ACTION_UP, x, low);
        assertEquals(-1, viewField(v, "hoverLane"));
        Engine.Unit u = e.units.get(0);
        assertEquals(Engine.C_INF, u.kind);
        assertEquals(1, u.lane);
        assertEquals(v.deployX(low), u.x, 1e-6);
        assertEquals(p - 2, e.a.parts, 1e-9);
        assertEquals(1, viewField(v, "flashKind"));
        assertTrue(sounds().wasResourcePlayed(R.raw.s_deploy));

        // upper zone: refused, nothing spent
        find(root(b), "СТРЕЛОК").performClick();
        tap(v, x, high);
        assertEquals(0, viewField(v, "flashKind"));

        // a building takes its lane's slot, in either zone
        find(root(b), "СКЛАД").performClick();
        tap(v, v.getWidth() - 1, high);
        assertEquals(Engine.B_WAREHOUSE, e.a.buildings[2].kind);
        assertEquals(p - 5, e.a.parts, 1e-9);
        assertEquals(2, viewField(v, "placeLane"));
        assertTrue(sounds().wasResourcePlayed(R.raw.s_build));

        // too few parts
        find(root(b), "СТРЕЛОК").performClick();
        e.a.parts = 0.5;
        tap(v, x, low);
        assertEquals(0, viewField(v, "flashKind"));
        assertEquals(1, e.units.size());
        assertEquals(0.5, e.a.parts, 1e-9);
    }

    @Test public void botPlaysAUnitAndBuildsInAnEmptySlot() {
        BattleActivity b = battle(null);
        assertEquals(0, b.engine.b.played);
        b.engine.b.parts = 10;
        b.botAt = 0;
        idle(40);
        assertEquals(1, b.engine.units.get(0).owner);
        assertNotNull(b.engine.b.buildings[0]);
    }

    @Test public void hitsZonesAndTheEndWithItsSheet() {
        BattleActivity b = battle(null);
        Engine e = b.engine;
        sounds().clearPlayed();
        e.a.cannonHp -= 100;
        e.zoneOwner[0] = 1;
        idle(40);
        assertTrue(sounds().wasResourcePlayed(R.raw.s_hit));
        assertTrue(sounds().wasResourcePlayed(R.raw.s_zone));

        e.b.baseHp = 1000;
        e.startedAt -= Engine.MATCH_MS;
        idle(40);
        assertTrue(e.finished);
        assertTrue(texts(root(b)).contains("00:00 · зоны 0:0 · +0.95/с · ФИНАЛ ×2\n"));
        assertTrue(sounds().wasResourcePlayed(R.raw.s_win));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String s = texts(sheet);
        assertTrue(s, s.contains("ПОБЕДА\nИтог: время вышло\nСтрана · щит 1700 · база 3600\nБОТ · щит 1800 · база 1000\n"));
        find(sheet, "В МЕНЮ").performClick();
        assertTrue(b.isFinishing());
    }

    static int groundPixel(BattleView v, long now) {
        Bitmap frame = Bitmap.createBitmap(300, 1000, Bitmap.Config.ARGB_8888);
        v.frame(now);
        v.draw(new Canvas(frame));
        return frame.getPixel(50, 300);
    }

    /** The placement flash fades over the field; the ground under it stays as it was. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void flashLeavesTheGroundOpaque() {
        BattleView v = new BattleView(RuntimeEnvironment.getApplication());
        v.bind(new Engine(EngineTest.T), "ВЫ", "БОТ");
        v.layout(0, 0, 300, 1000);
        long now = System.currentTimeMillis();
        int ground = groundPixel(v, now);
        v.flash(true);
        assertNotEquals(ground, groundPixel(v, System.currentTimeMillis()));
        assertEquals(ground, groundPixel(v, System.currentTimeMillis() + 1000));
    }

    @Test public void arenaMapsTouchesToLanesZonesAndDepth() {
        BattleView v = new BattleView(RuntimeEnvironment.getApplication());
        assertEquals(-1, v.laneAt(10, 500));   // not laid out
        v.layout(0, 0, 300, 1000);             // field 100..900; mdpi, 8 dp = 8 px
        assertEquals(0, v.laneAt(-5, 500));
        assertEquals(1, v.laneAt(150, 500));
        assertEquals(2, v.laneAt(305, 500));
        assertEquals(1, v.laneAt(150, 92));
        assertEquals(-1, v.laneAt(150, 91));
        assertEquals(1, v.laneAt(150, 908));
        assertEquals(-1, v.laneAt(150, 909));
        assertEquals(1, v.zoneAt(499.9f));
        assertEquals(0, v.zoneAt(500));
        assertEquals(0.25f, v.deployX(700), 1e-6);
        assertEquals(0.03f, v.deployX(895), 1e-6);
        assertEquals(0.46f, v.deployX(300), 1e-6);
    }
}
