/*
 * Drives MainActivity and ConnectActivity under Robolectric through their real views and checks
 * labels, saved preferences and the Intents they start. A depth-first helper collects views by
 * type, and text() finds a TextView by exact label. sheet() looks inside the most recent dialog,
 * so the sheets opened by menu buttons can be searched the same way. Before each test the server
 * address is set to a local port where nothing listens, which fixes the ticker text that the first
 * test expects.
 */
package com.zenvobex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Главное меню, имя страны, листы выбора режима и кода, экран адреса сервера. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before public void noServer() {
        // Порт, где никто не слушает: тикер не уходит в сеть наружу.
        Server.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9");
    }

    /**
     * Depth-first and pre-order: the root comes before its children, so get(0) gives the first
     * matching view in layout order.
     */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static TextView text(View root, String s) {
        // Returns the first exact match, or null. A missing label therefore shows up as a failed
        // assertNotNull, or as an exception when a method is called on it.
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(s)) return t;
        return null;
    }

    /** Тексты всех TextView под root, по строке на каждый. */
    static String texts(View root) {
        StringBuilder b = new StringBuilder();
        for (TextView t : all(root, TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Reads the newest dialog only, so it must be called after the sheet has been opened.
     */
    private static View sheet() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private ActivityController<MainActivity> launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the launcher Intent first checks that the manifest makes MainActivity the
        // launch activity, before the activity is built and brought to resumed.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test public void menuOpensWithAllItsParts() {
        Activity a = launch().get();
        View r = root(a);
        assertNotNull(text(r, "COUNTRY WARS"));
        assertNotNull(text(r, "бюджет · армия · зоны · 15 минут"));
        assertNotNull(text(r, "версия 0.16 · сборка 12"));
        assertNotNull(text(r, "ВАША СТРАНА"));
        // Each action label must exist and be clickable; a missing one throws on the null.
        for (String b : new String[]{"ИГРАТЬ ОНЛАЙН", "ВОЙТИ ПО КОДУ", "ТРЕНИРОВКА С БОТОМ",
                "СЕРВЕР", "ДИАГНОСТИКА СВЯЗИ"}) assertTrue(b, text(r, b).isClickable());
        boolean ticker = false;
        for (TextView t : all(r, TextView.class))
            ticker |= t.getText().toString().startsWith("● бужу сервер · 127.0.0.1:9");
        assertTrue(ticker);
        // An empty or fresh profile shows the default country name.
        assertEquals("Страна", all(r, EditText.class).get(0).getText().toString());
    }

    @Test public void countryIsSavedOnLeavingAndShownOnReturn() {
        ActivityController<MainActivity> c = launch();
        EditText f = all(root(c.get()), EditText.class).get(0);
        // The saved name is trimmed and cut to 24 characters, giving "Северная Республика Длин".
        f.setText("  Северная Республика Длинных Имён  ");
        // Leaving the menu for ConnectActivity is what triggers the save. The edit to "другое"
        // afterwards is never saved, so resume puts back the saved name.
        text(root(c.get()), "СЕРВЕР").performClick();
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        f.setText("другое");
        c.pause().resume();
        assertEquals("Северная Республика Длин", f.getText().toString());

        // A blank name is saved as the default, not as spaces.
        f.setText("   ");
        text(root(c.get()), "ТРЕНИРОВКА С БОТОМ").performClick();
        c.pause().resume();
        assertEquals("Страна", f.getText().toString());
    }

    @Test public void modeSheetOpensLobbyInCreateMode() {
        String[][] modes = {{"1 на 1", "1v1"}, {"2 на 2", "2v2"}};
        // A fresh activity per mode keeps sheets and started Intents from one pass out of the
        // next.
        for (String[] m : modes) {
            MainActivity a = launch().get();
            text(root(a), "ИГРАТЬ ОНЛАЙН").performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            assertTrue(d.isShowing());
            shadowOf(Sound.pool).clearPlayed();
            ((View) text(sheet(), m[0]).getParent()).performClick();
            assertFalse(d.isShowing());
            assertTrue(shadowOf(Sound.pool).wasResourcePlayed(R.raw.s_click));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(LobbyActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("create", i.getStringExtra("action"));
            assertEquals(m[1], i.getStringExtra("mode"));
            // Create mode carries no room code.
            assertNull(i.getStringExtra("code"));
        }
    }

    @Test public void codeSheetNormalisesTheCodeAndKeepsShortOnesOpen() {
        MainActivity a = launch().get();
        text(root(a), "ВОЙТИ ПО КОДУ").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText code = all(sheet(), EditText.class).get(0);

        // Dashes and spaces are dropped, leaving four characters "ABCD". That is short, so the
        // sheet stays open with an error and nothing starts.
        code.setText("ab-c d");
        text(sheet(), "Войти").performClick();
        assertTrue(d.isShowing());
        assertNotNull(text(sheet(), "Код состоит из 5 символов"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Normalising "ab-cd e" gives exactly five characters, uppercased to "ABCDE".
        code.setText("ab-cd e");
        text(sheet(), "Войти").performClick();
        assertFalse(d.isShowing());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LobbyActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("join", i.getStringExtra("action"));
        assertEquals("ABCDE", i.getStringExtra("code"));
    }

    @Test public void serverAddressIsChangedSavedAndPutBack() {
        ConnectActivity a = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        EditText f = all(root(a), EditText.class).get(0);
        assertEquals("http://127.0.0.1:9", f.getText().toString());

        // Surrounding spaces and all trailing slashes are removed before saving.
        f.setText(" http://localhost:8080/// ");
        text(root(a), "СОХРАНИТЬ").performClick();
        assertEquals("http://localhost:8080", Server.baseUrl(a));
        assertNotNull(text(root(a), "сейчас: http://localhost:8080"));

        // Saving an empty field falls back to Server.DEFAULT_RELAY.
        f.setText("");
        text(root(a), "СОХРАНИТЬ").performClick();
        assertEquals(Server.DEFAULT_RELAY, Server.baseUrl(a));

        // The address is moved off the default first, so the reset button has something to change
        // in both the field and the saved value.
        Server.setBaseUrl(a, "http://127.0.0.1:9");
        text(root(a), "ПО УМОЛЧАНИЮ").performClick();
        assertEquals(Server.DEFAULT_RELAY, f.getText().toString());
        assertEquals(Server.DEFAULT_RELAY, Server.baseUrl(a));
        text(root(a), "НАЗАД").performClick();
        assertTrue(a.isFinishing());
    }
}
