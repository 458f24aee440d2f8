/*
 * Draws a three-lane battle arena on a Canvas from the state of an Engine set by bind, and turns
 * touch coordinates back into lane, zone and depth. The host calls frame with the current time;
 * onDraw then layers the ground, zone tints, lanes, zone tags, buildings, placement preview,
 * units, bases, names and a short result tint. Engine positions from 0 to 1 map to screen Y
 * through sy, with 0 at the bottom edge of the field and 1 at the top, and the input helpers
 * invert the same geometry. Hit, zone-change and placement animations compare stored timestamps
 * against now, and detectChanges finds them by diffing engine values against the previous frame.
 * flash and pulse stamp System.currentTimeMillis, so they animate only when frame receives
 * wall-clock milliseconds.
 */
package com.zenvobex.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Canvas-арена боя. Рисует поле, зоны, таблички зон, юнитов со спрайтами,
 * здания обеих сторон и базы.
 */
public class BattleView extends View {

    /**
     * Team colours for units and bases, plus the red and green used for the forbidden and allowed
     * placement zones.
     */
    private static final int FOE = 0xFFFF4D4D;
    private static final int MINE = 0xFF3BF08C;
    private static final int FORBID = 0xFFEF4B4B;
    private static final int ALLOW = 0xFF46D97B;

    /**
     * Indexed by unit kind and kept parallel to SPRITE_DP, so a kind outside 0..4 would index past
     * both arrays.
     */
    private static final int[] SPRITE_RES = {
            R.drawable.unit_scout, R.drawable.unit_infantry, R.drawable.unit_tank,
            R.drawable.unit_art, R.drawable.unit_repair };
    // размер спрайта по большей стороне, dp
    private static final float[] SPRITE_DP = { 38f, 42f, 54f, 46f, 38f };

    /**
     * p is shared by every draw helper, so each helper sets the style, colour, path effect and
     * alpha it needs instead of trusting leftover state; tp is the text paint.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Decoded once in the constructor; a null entry makes drawUnit fall back to a plain circle.
     */
    private final Bitmap[] sprites = new Bitmap[SPRITE_RES.length];
    /**
     * May be null if decoding fails, in which case drawGround skips and the flat fill from onDraw
     * shows.
     */
    private final Bitmap ground;
    /**
     * Reused for every unit's chevron to avoid allocating a Path per frame.
     */
    private final Path tmpPath = new Path();

    private Engine e;
    /**
     * Placeholder names shown until bind supplies real ones.
     */
    private String playerName = "ВЫ", enemyName = "БОТ";
    /**
     * A negative lane means no placement preview; hoverY is -1 in that case.
     */
    private int hoverLane = -1;
    private float hoverY = -1f;
    /**
     * -1 means no flash, 1 a green success tint, 0 a red rejection tint.
     */
    private int flashKind = -1;
    private long flashAt;
    /**
     * Animation clock for every effect, set only by frame.
     */
    private long now;

    // ---- детекция «ударов» по базам из текущего состояния движка ----
    private int lastCannonA = -1, lastCannonB = -1;
    /**
     * Zero means no hit yet; lastCannonA and lastCannonB start at -1 so the first frame records a
     * baseline instead of reporting a hit.
     */
    private long hitA, hitB; // время последнего урона по щиту
    // ---- пульс здания и смены владельца зоны ----
    private long placeAt; private int placeLane = -1;
    /**
     * Starts at -2 because -1 is a real zoneOwner value meaning no owner, so -2 marks that no
     * frame has been seen yet.
     */
    private int lastZone0 = -2, lastZone1 = -2, lastZone2 = -2;
    private long popAt; private int popLane = -1;

    /**
     * The ground is decoded as RGB_565 because it needs no transparency, while sprites keep the
     * default config so their alpha survives.
     */
    public BattleView(Context ctx) {
        super(ctx);
        tp.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        p.setFilterBitmap(true);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565; // фон без альфа-канала
        ground = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.arena_ground, o);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = BitmapFactory.decodeResource(ctx.getResources(), SPRITE_RES[i]);
        }
    }

    /**
     * Until this runs, onDraw only fills the background colour and returns.
     */
    public void bind(Engine engine, String pName, String eName) {
        this.e = engine;
        this.playerName = pName;
        this.enemyName = eName;
    }

    /**
     * Stores the clock for all animations and requests a redraw.
     */
    public void frame(long nowMs) {
        now = nowMs;
        invalidate();
    }

    /**
     * The field spans 10% to 90% of the view height; with H = 1000, top is 100, bottom 900, middle
     * 500, span 800, and sy(1000, 0.25) gives 900 - 200 = 700.
     */
    private float topY(int H) { return H * 0.10f; }
    private float bottomY(int H) { return H * 0.90f; }
    private float midY(int H) { return (topY(H) + bottomY(H)) / 2f; }
    private float spanY(int H) { return bottomY(H) - topY(H); }
    private float sy(int H, double x01) { return bottomY(H) - (float)x01 * spanY(H); }

    /**
     * The upper half is zone 1, the lower half zone 0, and a point exactly on the midline counts
     * as zone 0.
     */
    public int zoneAt(float y) { return y < midY(getHeight()) ? 1 : 0; }

    /** Глубина размещения в нижней зоне (0.03=у своей базы, 0.46=граница). */
    public float deployX(float y) {
        // Inverts sy and clamps to the lower zone; with H = 1000, y = 700 gives 0.25, y = 950
        // gives 0.03 and y = 300 gives 0.46.
        int H = getHeight();
        float d = (bottomY(H) - y) / spanY(H);
        if (d < 0.03f) d = 0.03f;
        if (d > 0.46f) d = 0.46f;
        return d;
    }

    /**
     * Returns -1 before layout or when y lies more than 8dp outside the field; x is clamped, so
     * with W = 900, x = 450 gives lane 1 and x = 950 gives lane 2.
     */
    public int laneAt(float x, float y) {
        int W = getWidth(), H = getHeight();
        if (W == 0 || y < topY(H) - dp(8) || y > bottomY(H) + dp(8)) return -1;
        int l = (int) (x / (W / 3f));
        if (l < 0) l = 0; else if (l > 2) l = 2;
        return l;
    }

    /** Превью размещения: курсор над полем. lane<0 → нет превью. */
    public void hover(int lane, float y) {
        hoverLane = lane;
        hoverY = lane < 0 ? -1f : y;
        invalidate();
    }

    /**
     * Integer overload that forwards to the float version.
     */
    public void hover(int lane, int y) { hover(lane, (float) y); }

    /**
     * Stamped with wall-clock time and compared with now, fading over 380 ms.
     */
    public void flash(boolean ok) {
        flashKind = ok ? 1 : 0;
        flashAt = System.currentTimeMillis();
        invalidate();
    }

    /** Пульс расставленного здания. */
    public void pulse(int lane) { placeLane = lane; placeAt = System.currentTimeMillis(); invalidate(); }

    /**
     * Layering order matters: later calls draw on top, so units cover buildings and bases cover
     * both.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int W = getWidth(), H = getHeight();
        c.drawColor(0xFF7A5F41); // подложка, если фон не загрузился
        if (e == null || W == 0) return;

        // Лёгкий «отклик» видом: при уроне по щиту арена слегка встряхивается
        long hA = now - hitA, hB = now - hitB;
        float shake = 0;
        // The shake fades from 3dp to zero over 220 ms; if both bases were hit recently, the
        // second line overrides the first. detectChanges runs later in this method, so a hit found
        // this frame starts shaking on the next one.
        if (hitA > 0 && hA < 220) shake = (float)Math.sin(hA / 18.0) * dp(3) * (1f - hA / 220f);
        if (hitB > 0 && hB < 220) shake = (float)Math.sin(hB / 18.0) * dp(3) * (1f - hB / 220f);
        // The translation covers everything up to the matching restore, including the flash
        // overlay.
        c.save();
        c.translate(0, shake);

        float yTop = topY(H), yBot = bottomY(H), yMid = midY(H);
        float lw = W / 3f;

        // Фон поля — растровая текстура с центр-кропом
        drawGround(c, W, H);

        // Красная/зелёная зоны
        drawZones(c, W, H, yMid);
        drawLanes(c, W, yTop, yBot, lw);

        // Таблички владельцев зон и ярлыки зон
        detectChanges();
        drawZoneTags(c, yMid, lw);
        drawZoneLabels(c, yMid);

        // Здания обеих сторон
        for (int o = 0; o < 2; o++) {
            // Null or dead buildings are skipped; each live one is centred in its lane at its
            // engine position.
            for (Engine.Building b : e.side(o).buildings) {
                if (b == null || !b.alive) continue;
                float bx = (b.lane + 0.5f) * lw, by = sy(H, b.x());
                drawBuilding(c, bx, by, b);
            }
        }

        // Курсор размещения
        if (hoverLane >= 0 && hoverY > 0) drawHover(c, H, lw, yTop, yBot);

        // Юниты
        for (Engine.Unit u : e.units) {
            // Units are drawn after buildings so they stay visible over them.
            drawUnit(c, (u.lane + 0.5f) * lw, sy(H, u.x), u);
        }

        // Базы
        drawBase(c, W, yTop, yBot, e.b, 0xFFFF5C5C, true, hitB);
        // The bot flag true places the base above the field, so e.b is drawn at the top with hitB
        // and e.a at the bottom with hitA.
        drawBase(c, W, yTop, yBot, e.a, 0xFF35D0BA, false, hitA);

        // Подписи игроков у левого края
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setTextSize(dp(9));
        tp.setColor(0xFFFFE7C4);
        // The enemy name sits just inside the top edge of the field.
        c.drawText(enemyName.toUpperCase(), dp(9), yTop + dp(13), tp);
        // ник игрока у нижнего края поля
        c.drawText(playerName.toUpperCase(), dp(9), yBot - dp(9), tp);

        // Подсветка результата постановки
        if (flashKind >= 0 && now - flashAt < 380) {
            // Alpha fades from 90 to 0 over 380 ms; at 190 ms it is 45.
            p.setStyle(Paint.Style.FILL);
            p.setColor(Color.argb((int)(90 * (1f - (now - flashAt) / 380f)),
                    flashKind == 1 ? 70 : 255, flashKind == 1 ? 217 : 75, flashKind == 1 ? 123 : 75));
            c.drawRect(0, 0, W, H, p);
        }
        c.restore();
    }

    // ---------------- отрисовка частей ----------------

    /** Курсор размещения: в нижней зоне — зелёная рамка вокруг точки, в верхней —
     *  красная полоса от верха поля до курсора (не ниже центральной линии). */
    private void drawHover(Canvas c, int H, float lw, float yTop, float yBot) {
        // Placement is allowed only in the lower zone; hy is clamped into the field so the preview
        // never leaves it.
        boolean ok = zoneAt(hoverY) == 0;
        float hy = Math.max(yTop, Math.min(yBot, hoverY));
        // Lane edges are inset by 3dp so neighbouring previews do not touch.
        float lx = hoverLane * lw + dp(3), rx = (hoverLane + 1) * lw - dp(3);
        float top = ok ? hy - dp(30) : yTop;
        // In the upper zone the band runs from the field top down to the cursor but stops at the
        // midline.
        float bot = ok ? hy + dp(30) : Math.min(hy, midY(H));
        p.setStyle(Paint.Style.FILL);
        p.setColor(ok ? 0x3346D97B : 0x33EF4B4B); // зелёный / красный, 20%
        c.drawRect(lx, top, rx, bot, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        p.setPathEffect(new DashPathEffect(new float[]{ dp(9), dp(6) }, 0));
        p.setColor(ok ? ALLOW : FORBID);
        c.drawRect(lx, top, rx, bot, p);
        // Clearing the dash makes the placement circle solid and leaves p clean for later helpers.
        p.setPathEffect(null);
        if (ok) c.drawCircle((hoverLane + 0.5f) * lw, hy, dp(20), p); // точка размещения
    }

    private void drawGround(Canvas c, int W, int H) {
        if (ground == null) return;
        int gw = ground.getWidth(), gh = ground.getHeight();
        // Crops the texture's centre to the view's aspect ratio; a 1024x1024 ground in a 1080x1920
        // view gives sa 0.5625, so sh = 1024, sw = 576, sx = 224 and sy = 0.
        float sa = (float) W / H, ga = (float) gw / gh;
        int sw, sh; // центр-кроп под пропорции поля, без искажения
        if (ga > sa) { sh = gh; sw = (int)(gh * sa); }
        else { sw = gw; sh = (int)(gw / sa); }
        int sx = (gw - sw) / 2, sy = (gh - sh) / 2;
        // p's alpha applies to bitmaps too, and the last frame may have left it low (the flash).
        p.setAlpha(255);
        c.drawBitmap(ground, new Rect(sx, sy, sx + sw, sy + sh),
                new RectF(0, 0, W, H), p);
        // лёгкая светлая дымка поверх фона
        p.setStyle(Paint.Style.FILL);
        // A faint warm wash laid over the texture.
        p.setColor(0x1AFFF0D2);
        c.drawRect(0, 0, W, H, p);
    }

    private void drawZones(Canvas c, int W, int H, float yMid) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x33FF3B3B);
        c.drawRect(0, 0, W, yMid - dp(2), p);
        p.setColor(0x1A5BE08C);
        c.drawRect(0, yMid + dp(2), W, H, p);
        // границы зон: бегущий пунктир — красный сверху, зелёный снизу
        float off = (now / 26f) % 1000f;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2.5f));
        p.setPathEffect(new DashPathEffect(
                new float[]{ dp(11), dp(7) }, off));
        p.setColor(FORBID);
        // Zone outlines are inset by 2dp and stop 2dp short of the midline on each side.
        c.drawRect(dp(2), dp(2), W - dp(2), yMid - dp(2), p);
        p.setColor(ALLOW);
        c.drawRect(dp(2), yMid + dp(2), W - dp(2), H - dp(2), p);
        p.setPathEffect(null);
        // центральная линия (граница зон)
        p.setStrokeWidth(dp(2));
        p.setColor(0x99F2E3C4);
        c.drawLine(0, yMid, W, yMid, p);
    }

    // Ярлыки зон у центральной линии, рамка цвета зоны
    private void drawZoneLabels(Canvas c, float yMid) {
        float w = dp(62), h = dp(17), x = dp(6);
        // верхняя — красная, над центральной линией
        RectF ft = new RectF(x, yMid - dp(46), x + w, yMid - dp(46) + h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xCC7A1B1B);
        c.drawRoundRect(ft, dp(4), dp(4), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.2f));
        p.setColor(FORBID);
        c.drawRoundRect(ft, dp(4), dp(4), p);
        // нижняя — зелёная, под центральной линией
        RectF fb = new RectF(x, yMid + dp(29), x + w, yMid + dp(29) + h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xCC0C6B50);
        c.drawRoundRect(fb, dp(4), dp(4), p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(ALLOW);
        c.drawRoundRect(fb, dp(4), dp(4), p);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTextSize(dp(8));
        tp.setColor(0xFFFFE4E4);
        c.drawText("НЕЛЬЗЯ", ft.centerX(), ft.centerY() + dp(3), tp);
        tp.setColor(0xFFE0FFEC);
        c.drawText("МОЖНО", fb.centerX(), fb.centerY() + dp(3), tp);
        // Alignment is restored to LEFT for any later text.
        tp.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLanes(Canvas c, int W, float yTop, float yBot, float lw) {
        // чередующаяся подсветка дорожек + пунктирные разделители
        for (int l = 0; l < 3; l++) {
            p.setStyle(Paint.Style.FILL);
            // Even lanes get a faint light fill and the middle lane a faint dark one.
            p.setColor(l % 2 == 0 ? 0x12FFFFFF : 0x0A000000);
            c.drawRect(l * lw, yTop, (l + 1) * lw, yBot, p);
        }
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setPathEffect(new DashPathEffect(new float[]{ dp(8), dp(8) }, 0));
        p.setColor(0x40FFF6E2);
        // Only the two inner dividers are drawn, at one third and two thirds of the width.
        for (int l = 1; l < 3; l++) c.drawLine(l * lw, yTop, l * lw, yBot, p);
        p.setPathEffect(null);
    }

    private void drawZoneTags(Canvas c, float yMid, float lw) {
        // Таблички владельцев зон: ВАША / ВРАГ / НЕТ
        for (int li = 0; li < 3; li++) {
            float cx = (li + 0.5f) * lw;
            // Owner 0 is the player, 1 the enemy, and -1 gives the neutral dark plate.
            int o = e.zoneOwner[li];
            int col = o == 0 ? 0xFF17E0A6 : (o == 1 ? 0xFFFF6B6B : 0xFFE8DCC0);
            // пружинка при смене владельца: табличка разъезжается и оседает
            float pop = (li == popLane && now - popAt < 340) ? 1f - (now - popAt) / 340f : 0f;
            float w = lw * 0.62f * (1f + 0.2f * pop), h = dp(22) * (1f + 0.3f * pop);
            RectF box = new RectF(cx - w / 2, yMid - h / 2, cx + w / 2, yMid + h / 2);
            p.setStyle(Paint.Style.FILL);
            p.setColor(o == -1 ? 0x66000000 : (o == 0 ? 0xCC0E7A5C : 0xCC8E1F1F));
            c.drawRoundRect(box, dp(6), dp(6), p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2));
            p.setColor(col);
            c.drawRoundRect(box, dp(6), dp(6), p);
            tp.setColor(0xFFFFFFFF);
            tp.setTextSize(dp(9));
            tp.setTextAlign(Paint.Align.CENTER);
            c.drawText(o == 0 ? "ВАША" : (o == 1 ? "ВРАГ" : "НЕТ"), cx, yMid + dp(3.5f), tp);
        }
        tp.setTextAlign(Paint.Align.LEFT);
    }

    private void drawUnit(Canvas c, float x, float y, Engine.Unit u) {
        // Sprite size comes from SPRITE_DP for the unit kind, converted to pixels.
        float ud = dp(SPRITE_DP[u.kind]);
        boolean mine = u.owner == 0;
        int col = mine ? MINE : FOE;
        Bitmap sp = sprites[u.kind];
        // появление: рост масштаба; покачивание и наклон при ходьбе
        long born = now - u.bornAt;
        // A new unit grows from 55% to full size over 220 ms; at 110 ms it is at 77.5%.
        float pop = born < 220 ? 0.55f + 0.45f * (born / 220f) : 1f;
        // bornAt offsets the sine phase so units spawned at different times do not bob and sway in
        // step.
        float bob = (float)Math.sin((now + (u.bornAt % 900)) / 210.0) * dp(1.6f);
        float wob = (float)Math.sin((now + (u.bornAt % 700)) / 260.0) * 4f;

        // A unit still assembling gets a progress ring and translucent sprite, then returns early
        // without plate, chevron or HP bar.
        if (u.deploying(now)) {
            // сборка: полупрозрачный юнит + кольцо прогресса
            float dp01 = u.deployProgress(now);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(2.5f));
            p.setColor(col);
            c.drawArc(new RectF(x - ud*.55f, y - ud*.55f, x + ud*.55f, y + ud*.55f),
                    -90, 360f * dp01, false, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(mine ? 0x5546D97B : 0x55FF6B6B);
            c.drawCircle(x, y, ud * .45f, p);
            if (sp != null) {
                // drawSprite paints with p, so this alpha makes the sprite translucent.
                p.setAlpha(110);
                // As progress goes from 0 to 1 the sprite rises by 10dp and grows from 0.6 to 0.9
                // of the full size.
                drawSprite(c, sp, x, y + (1f - dp01) * dp(10), ud * (0.6f + 0.3f * dp01), mine);
                p.setAlpha(255);
            }
            p.setColor(0xFFFFFFFF);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(dp(9));
            // отсчёт сборки в секундах
            float sec = Math.max(0f, (Engine.DEPLOY_MS - (u.deployUntil - now)) / 1000f);
            c.drawText(String.format("%.1fс", sec), x, y - ud * .62f, tp);
            tp.setTextAlign(Paint.Align.LEFT);
            return;
        }

        // плашка под солдатом
        p.setStyle(Paint.Style.FILL);
        p.setColor(mine ? 0x8C1F8A5C : 0x8C8C2323);
        c.drawOval(new RectF(x - ud*.46f, y + ud*.26f, x + ud*.46f, y + ud*.52f), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2));
        p.setColor(col);
        c.drawOval(new RectF(x - ud*.46f, y + ud*.26f, x + ud*.46f, y + ud*.52f), p);

        // спрайт: обводка цвета команды + анимация появления и покачивание
        p.setStyle(Paint.Style.FILL);
        // The team outline comes from drawing the sprite tinted solid with SRC_IN at 112% size,
        // then the untinted sprite on top, leaving a coloured rim.
        if (sp != null) {
            c.save();
            // The canvas is moved and rotated, so both sprite draws use the origin as their
            // centre.
            c.translate(x, y + bob);
            c.rotate(wob);
            p.setAlpha(255);
            float sz = ud * pop;
            p.setColorFilter(new PorterDuffColorFilter(col, PorterDuff.Mode.SRC_IN));
            drawSprite(c, sp, 0, 0, sz * 1.12f, mine);
            p.setColorFilter(null);
            drawSprite(c, sp, 0, 0, sz, mine);
            c.restore();
        } else {
            // Fallback when the sprite bitmap is missing.
            p.setColor(col);
            c.drawCircle(x, y, ud * .4f, p);
        }

        // бой: вспышка удара
        if (u.fighting && now - u.lastHitAt < 150) {
            float syp = u.owner == 0 ? y - ud * .52f : y + ud * .52f;
            p.setColor(0x66FFB020);
            c.drawCircle(x, syp, dp(7), p);
            p.setColor(0xFFFFE9A8);
            c.drawCircle(x, syp, dp(3.5f), p);
        }

        // пиктограмма-шеврон (▲ свой, ▼ вражий) поверх
        float ch = ud * .72f, cy = y - ch;
        tmpPath.reset();
        if (mine) {
            tmpPath.moveTo(x, cy - dp(5));
            tmpPath.lineTo(x - dp(5), cy + dp(3));
            tmpPath.lineTo(x + dp(5), cy + dp(3));
        } else {
            tmpPath.moveTo(x, cy + dp(5));
            tmpPath.lineTo(x - dp(5), cy - dp(3));
            tmpPath.lineTo(x + dp(5), cy - dp(3));
        }
        tmpPath.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(col);
        c.drawPath(tmpPath, p);

        // HP-бар
        double frac = Math.max(0, Math.min(1, u.hp / u.maxHp));
        float hy = y - ud * .60f;
        p.setColor(0xCC140C06);
        c.drawRect(x - ch / 2, hy, x + ch / 2, hy + dp(4), p);
        p.setColor(mine ? 0xFF6BFFB0 : 0xFFFF6B6B);
        c.drawRect(x - ch / 2, hy, x - ch / 2 + ch * (float) frac, hy + dp(4), p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1));
        p.setColor(0x99000000);
        c.drawRect(x - ch / 2, hy, x + ch / 2, hy + dp(4), p);
        p.setStyle(Paint.Style.FILL);
    }

    private void drawSprite(Canvas c, Bitmap sp, float cx, float cy, float targetH, boolean facePlayerUp) {
        float w = sp.getWidth(), h = sp.getHeight();
        // нормировка по большей стороне
        float scale = targetH / Math.max(w, h);
        float drawW = w * scale, drawH = h * scale;
        c.save();
        c.translate(cx, cy);
        // спрайты противника зеркалятся по горизонтали
        if (!facePlayerUp) c.scale(-1f, 1f);
        c.drawBitmap(sp, null, new RectF(-drawW / 2, -drawH / 2, drawW / 2, drawH / 2), p);
        c.restore();
    }

    private void drawBuilding(Canvas c, float x, float y, Engine.Building b) {
        float s = dp(17);
        // пружинка: только что расставленное здание «подпрыгивает» (pop-in)
        if (b.lane == placeLane && now - placeAt < 320) {
            float t = (now - placeAt) / 320f;
            s *= 1f + 0.25f * (1f - t);
        }
        int col = (b.owner == 0) ? 0xFF2FC98A : 0xFFFF6B6B;
        // тень
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x66000000);
        c.drawOval(new RectF(x - s*1.05f, y + s*.35f, x + s*1.05f, y + s*1.05f), p);
        // корпус и крыша
        RectF body = new RectF(x - s, y - s*.35f, x + s, y + s*.85f);
        // Body and roof colours are chosen by kind: warehouse, turret, or any other kind.
        p.setColor(b.kind == Engine.B_WAREHOUSE ? 0xFF8A6A34 : (b.kind == Engine.B_TURRET ? 0xFF4A5A6B : 0xFF44635C));
        c.drawRoundRect(body, dp(3), dp(3), p);
        RectF roof = new RectF(x - s, y - s, x + s, y - s*.05f);
        p.setColor(b.kind == Engine.B_WAREHOUSE ? 0xFFC39A4E : (b.kind == Engine.B_TURRET ? 0xFF6E8093 : 0xFF5F8378));
        c.drawRoundRect(roof, dp(3), dp(3), p);
        // рамка цвета команды
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.6f));
        p.setColor(col);
        c.drawRoundRect(body, dp(3), dp(3), p);
        c.drawRoundRect(roof, dp(3), dp(3), p);
        p.setStyle(Paint.Style.FILL);
        // иконка по типу
        p.setColor(0xFF10161F);
        if (b.kind == Engine.B_TURRET) {
            c.drawCircle(x, y - s*.5f, dp(4), p);
            c.drawRect(x - dp(1.5f), y - s*1.15f, x + dp(1.5f), y - s*.5f, p);
        } else if (b.kind == Engine.B_WAREHOUSE) {
            c.drawRect(x - dp(6), y - s*.5f, x + dp(6), y + dp(1), p);
        } else {
            c.drawRect(x - dp(6), y - s*.62f, x + dp(6), y - s*.28f, p);
            c.drawRect(x - dp(3), y - dp(1), x + dp(3), y + dp(5), p);
        }
        // микро-HP
        if (b.hp < b.maxHp) {
            double f = b.hp / b.maxHp;
            p.setColor(0xCC1A1208);
            c.drawRect(x - s, y + s*.95f, x + s, y + s*.95f + dp(3.5f), p);
            p.setColor(0xFF7CE0A8);
            c.drawRect(x - s, y + s*.95f, x - s + s*2*(float) f, y + s*.95f + dp(3.5f), p);
        }
    }

    private void detectChanges() {
        // A hit is recorded only when shield HP drops from the previous frame; increases are
        // ignored.
        if (lastCannonA >= 0 && e.a.cannonHp < lastCannonA) hitA = now;
        if (lastCannonB >= 0 && e.b.cannonHp < lastCannonB) hitB = now;
        lastCannonA = e.a.cannonHp; lastCannonB = e.b.cannonHp;
        // смена владельца зоны (флип или взятие) → пружинка таблички
        int z0 = e.zoneOwner[0], z1 = e.zoneOwner[1], z2 = e.zoneOwner[2];
        // Only one lane is marked per frame, so when several flip together the lowest index wins.
        if (lastZone0 != -2) {
            if (z0 != lastZone0) { popLane = 0; popAt = now; }
            else if (z1 != lastZone1) { popLane = 1; popAt = now; }
            else if (z2 != lastZone2) { popLane = 2; popAt = now; }
        }
        lastZone0 = z0; lastZone1 = z1; lastZone2 = z2;
    }

    private void drawBase(Canvas c, int W, float yTop, float yBot, Engine.Side s, int color, boolean bot, long hit) {
        // During the engine's grace period the hull uses a muted colour and the caption gets a
        // prefix.
        boolean deploy = e.elapsed(now) < Engine.GRACE_MS;
        // A top base sits above the field's top edge with its bars above it; a bottom base sits
        // below the bottom edge with its bars below it.
        float y = bot ? yTop : yBot;
        float h = dp(16), bw = W * 0.88f, bx = (W - bw) / 2;
        RectF rect = new RectF(bx, bot ? y - h - dp(4) : y + dp(4), bx + bw, bot ? y - dp(4) : y + h + dp(4));
        // тень + корпус
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x88000000);
        c.drawRoundRect(new RectF(rect.left + dp(2), rect.top + dp(2), rect.right + dp(2), rect.bottom + dp(2)), dp(5), dp(5), p);
        // A base whose cannon is gone is drawn grey regardless of grace period.
        p.setColor(s.cannonAlive() ? (deploy ? 0xFF8C7757 : color) : 0xFF5A5A5A);
        c.drawRoundRect(rect, dp(5), dp(5), p);
        // заклёпки вдоль корпуса
        p.setColor(0x22FFFFFF);
        // Decorative rivets every 14dp along the hull's centre line.
        for (float rx = rect.left + dp(6); rx < rect.right - dp(6); rx += dp(14)) {
            c.drawCircle(rx, rect.centerY(), dp(4.5f), p);
        }
        // красная вспышка при ударе
        long since = now - hit;
        // The red overlay fades from alpha 170 to 0 over 420 ms after the last shield hit.
        if (hit > 0 && since < 420) {
            p.setColor(Color.argb((int)(170 * (1f - since / 420f)), 0xFF, 0x78, 0x78));
            c.drawRoundRect(rect, dp(5), dp(5), p);
        }
        // HP базы
        float frac = (float) s.baseHp / Engine.BASE_HP;
        float hy = bot ? rect.top - dp(9) : rect.bottom + dp(3);
        p.setColor(0xCC2A1D10);
        c.drawRect(bx, hy, bx + bw, hy + dp(5), p);
        p.setColor(0xFFFFC24A);
        c.drawRect(bx, hy, bx + bw * Math.max(0f, Math.min(1f, frac)), hy + dp(5), p);
        // HP щита
        float cf = (float) s.cannonHp / Engine.CANNON_HP;
        // The shield bar sits beside the base bar on the side away from the hull.
        float gy = bot ? hy - dp(5) : hy + dp(8);
        p.setColor(0xCC2A1D10);
        c.drawRect(bx, gy, bx + bw, gy + dp(4), p);
        p.setColor(0xFF35D0BA);
        c.drawRect(bx, gy, bx + bw * Math.max(0f, Math.min(1f, cf)), gy + dp(4), p);

        tp.setTextAlign(Paint.Align.CENTER);
        tp.setTextSize(dp(9));
        tp.setColor(0xFFFFF3DC);
        // The shield part of the caption is dropped once the cannon is gone.
        String cap = s.cannonAlive()
                ? "ЩИТ " + s.cannonHp + " · БАЗА " + s.baseHp
                : "БАЗА " + s.baseHp;
        if (deploy) cap = "8С · " + cap;
        // The caption goes inside the field, below the top base or above the bottom base.
        c.drawText(cap, W / 2f, bot ? rect.bottom + dp(26) : rect.top - dp(9), tp);
        tp.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Converts dp to pixels with the current display density, read on each call; at density 2.75,
     * dp(16) is 44 px.
     */
    private float dp(float v) { return getResources().getDisplayMetrics().density * v; }
}
