package com.zenvobex.game;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @BeforeClass public static void up() throws Exception { StandIn.start(); }
    @AfterClass public static void down() throws Exception { StandIn.stop(); }

    @Test public void warmRetriesWithinBudgetAndStopsAtFirstAnswer() throws Exception {
        int dead;
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        final List<Long> at = new ArrayList<>();
        Api.Progress p = new Api.Progress() {
            public void onAttempt(int n, long ms) { assertEquals(at.size() + 1, n); at.add(ms); }
        };
        long t0 = System.currentTimeMillis();
        Api.Res r = new Api("http://127.0.0.1:" + dead, "t").warm(1500, p);
        long took = System.currentTimeMillis() - t0;
        assertNotNull(r.error);
        assertFalse(r.ok());
        assertTrue("attempts " + at, at.size() > 1 && at.get(1) > at.get(0));
        assertTrue("took " + took, took >= 1400 && took < 3000);

        at.clear();
        r = new Api(StandIn.url, "t").warm(100000, p);
        assertTrue(r.ok() && r.body.optBoolean("ok"));
        assertEquals(1, at.size());
    }

    @Test public void serverAnswerIsStatusNotError() {
        Api api = new Api(StandIn.url + "/", "t");
        Api.Res r = api.join("00000", "X");
        assertNull(r.error);
        assertEquals(404, r.status);
        assertFalse(r.ok());
        assertEquals("not_found", r.code());

        r = api.create("1v1", "X");
        assertTrue(r.ok());
        assertEquals("", r.code());
        assertEquals(1, r.body.optInt("joined"));
    }
}
