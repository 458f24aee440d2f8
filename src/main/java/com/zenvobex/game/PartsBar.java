/*
 * Draws a bar of ten equal segments filled up to a fractional value; for example, 3.5 fills three
 * segments and half of the fourth. set() stores the value and the highlight flag and asks for a
 * redraw. onDraw lays the segments out with 2dp gaps and draws, for each segment, a dark
 * background, any fill with a light band on top, and an outline. The segment currently being
 * filled gets a brighter outline. A negative value fills nothing, and 10 or more fills every
 * segment.
 */
package com.zenvobex.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Полоса из десяти делений. */
public class PartsBar extends View {

    private double value = 0;      // 0.0 .. 10.0
    private boolean hot;           // подсветить заливку
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF r = new RectF();

    public PartsBar(Context c) {
        super(c);
        p.setFilterBitmap(true);
    }

    public void set(double value, boolean hot) {
        this.value = value;
        this.hot = hot;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        int W = getWidth(), H = getHeight();
        // Nothing is drawn before the view has been laid out.
        if (W == 0) return;
        float gap = dp(2);
        // Ten segments have nine gaps between them; for example, a width of 300px at density 2
        // gives (300 - 36) / 10 = 26.4px per segment.
        float seg = (W - gap * 9) / 10f;
        int full = (int) Math.floor(value);
        float frac = (float) (value - full);

        for (int i = 0; i < 10; i++) {
            float left = i * (seg + gap);
            r.set(left, 0, left + seg, H);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xCC1A1409);                       // пустое деление
            c.drawRoundRect(r, dp(2), dp(2), p);

            // Segments below full are filled completely, the segment at index full is filled to
            // frac, and later segments are left empty.
            float fill = i < full ? 1f : (i == full ? frac : 0f);
            // Fills under 2% are skipped so they don't show as a thin sliver.
            if (fill > 0.02f) {
                RectF rf = new RectF(left, 0, left + seg * fill, H);
                p.setColor(hot ? 0xFFFF7A45 : 0xFF62D98A);
                c.drawRoundRect(rf, dp(2), dp(2), p);
                // блик сверху
                p.setColor(0x33FFFFFF);
                c.drawRect(rf.left, 0, rf.right, H * 0.4f, p);
            }
            // обводка деления
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1));
            // With a whole value such as 4.0, segment 4 has no fill and gets the bright outline,
            // which marks the next segment to fill.
            p.setColor(i == full && fill < 0.98f ? 0xFFFFE9A8 : 0x55F2E3C4);
            c.drawRoundRect(r, dp(2), dp(2), p);
        }
    }

    private float dp(float v) {
        // Converts dp to pixels using the screen density.
        return v * getResources().getDisplayMetrics().density;
    }
}
