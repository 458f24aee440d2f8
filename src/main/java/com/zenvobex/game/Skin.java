package com.zenvobex.game;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Общий вид экранов: тёмная палитра, кнопки, карточки, фон меню. */
public class Skin {

    private final Activity a;

    public Skin(Activity a) { this.a = a; }

    public int dp(int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }

    /** Колонка экрана с полями. */
    public LinearLayout screen() {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(20), dp(28), dp(20), dp(24));
        return col;
    }

    public TextView wordmark(String text, int size) {
        TextView t = label(text, size, 0xFFFFB020);
        t.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        t.setLetterSpacing(0.08f);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    public TextView label(String text, int size, int color) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(color);
        return t;
    }

    public TextView caption(String text) {
        TextView t = label(text, 10, 0xFF5F7391);
        t.setTypeface(Typeface.MONOSPACE);
        return t;
    }

    public View space(int dp) {
        View v = new View(a);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dp)));
        return v;
    }

    public GradientDrawable box(int fill, int stroke, int radiusDp, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radiusDp));
        if (strokeDp > 0) g.setStroke(dp(strokeDp), stroke);
        return g;
    }

    /** Поле ввода; mono — моноширинный жирный шрифт (для кода комнаты). */
    public EditText field(String hint, String value, boolean mono) {
        EditText f = new EditText(a);
        f.setHint(hint);
        f.setText(value);
        f.setSingleLine(true);
        f.setTextColor(0xFFE8EEF7);
        f.setHintTextColor(0xFF5F7391);
        if (mono) f.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        f.setPadding(dp(12), dp(10), dp(12), dp(10));
        f.setBackground(box(0xFF0E1522, 0xFF24324A, 8, 1));
        return f;
    }

    public LinearLayout card(String title, View content) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(12), dp(10), dp(12), dp(12));
        c.setBackground(box(0xFF141C2B, 0xFF24324A, 12, 1));
        c.addView(caption(title.toUpperCase()));
        c.addView(space(6));
        c.addView(content);
        return c;
    }

    public TextView primary(String text, View.OnClickListener l) {
        return button(text, 0xFF000000, box(0xFFFFB020, 0xFFFFD27A, 12, 1), l);
    }

    public TextView ghost(String text, View.OnClickListener l) {
        return button(text, 0xFFE8EEF7, box(0x00000000, 0xFF3A4D6B, 12, 2), l);
    }

    public TextView danger(String text, View.OnClickListener l) {
        return button(text, 0xFFFFFFFF, box(0xFFB3261E, 0xFFFF5C5C, 12, 1), l);
    }

    private TextView button(String text, int color, GradientDrawable bg, final View.OnClickListener l) {
        TextView b = label(text, 15, color);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(14), dp(14), dp(14));
        b.setBackground(bg);
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Sound.click();
                l.onClick(v);
            }
        });
        return b;
    }

    /** Журнал событий. */
    public TextView log() {
        TextView t = label("", 11, 0xFFB8C4D6);
        t.setTypeface(Typeface.MONOSPACE);
        return t;
    }

    /**
     * Фон меню под содержимым; dim — насколько затемнить фон (0..1),
     * scroll — прокручивать содержимое.
     */
    public View frame(View content, float dim, boolean scroll) {
        FrameLayout f = new FrameLayout(a);
        ImageView bg = new ImageView(a);
        bg.setImageResource(R.drawable.bg_menu);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        f.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View shade = new View(a);
        shade.setBackgroundColor(Math.round(dim * 255) << 24);
        f.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View body = content;
        if (scroll) {
            ScrollView s = new ScrollView(a);
            s.addView(content);
            body = s;
        }
        f.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return f;
    }

    public void enter(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(a, R.anim.fade_in));
    }

    public void go(Activity from, Intent i) {
        from.startActivity(i);
        from.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
