package com.zenvobex.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/** Короткие звуки игры из res/raw. */
public final class Sound {

    private static final int[] RAW = {
            R.raw.s_build, R.raw.s_click, R.raw.s_deploy, R.raw.s_hit,
            R.raw.s_lose, R.raw.s_tap, R.raw.s_win, R.raw.s_zone };

    static SoundPool pool;
    private static final SparseIntArray ids = new SparseIntArray();

    private Sound() {}

    /** Загружает все восемь звуков один раз. */
    public static void init(Context ctx) {
        if (pool != null) return;
        pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        for (int r : RAW) ids.put(r, pool.load(ctx.getApplicationContext(), r, 1));
    }

    public static void click() { play(R.raw.s_click); }

    public static void play(int raw) {
        if (pool != null) pool.play(ids.get(raw), 1f, 1f, 1, 0, 1f);
    }
}
