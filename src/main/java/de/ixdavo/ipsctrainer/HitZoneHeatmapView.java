/*
 * Draws four target zones as polygons and writes each zone's rounded percentage on it. Each zone
 * is filled with a color from heatColor that depends on its percentage. setData stores the four
 * values and invalidates the view, and onDraw reads those fields on the next redraw. Zones are
 * painted from the outermost inward, and No-Shoot is painted last, so each later shape covers the
 * overlapping part of the shapes beneath it.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class HitZoneHeatmapView extends View {

    // Zone outlines as x,y pairs in a 797 x 1000 reference space
    static final float[] ALPHA    = { 358,81, 437,81, 519,341, 519,477, 439,600, 359,600, 278,477, 278,341 };
    static final float[] CHARLIE  = { 279,38, 518,38, 639,340, 639,574, 477,755, 320,755, 159,572, 159,342 };
    static final float[] DELTA    = { 278,32, 518,32, 766,340, 766,646, 518,957, 278,957, 30,646, 30,340 };
    /**
     * NO_SHOOT reaches y = 1000, the bottom edge of the reference space, and overlaps the lower
     * parts of CHARLIE and DELTA.
     */
    static final float[] NO_SHOOT = { 320,720, 477,720, 610,880, 610,1000, 187,1000, 187,880 };

    private final Paint fill = new Paint();
    private final Paint line = new Paint();
    private final Paint label = new Paint();

    /**
     * These stay 0 until setData is called, so the first draw shows every zone pale and labelled
     * 0%.
     */
    private float alphaPct, charliePct, deltaPct, noShootPct;

    public HitZoneHeatmapView(Context context) {
        super(context);
        fill.setAntiAlias(true); fill.setStyle(Paint.Style.FILL);
        line.setAntiAlias(true); line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(3f); line.setColor(Color.rgb(120, 120, 115));
        label.setAntiAlias(true); label.setTextAlign(Paint.Align.CENTER);
        label.setColor(Color.WHITE);
    }

    // Blends from a pale tone at 0% to a deep red at 100%
    int heatColor(float pct) {
        // Values outside 0..100 are clamped for the color only, so 150 gives rgb(192, 52, 28)
        // while its label still reads 150%. For 50, t = 0.5 gives rgb(222, 139, 114), since each
        // component is truncated.
        float t = pct / 100f;
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        return Color.rgb((int) (253 - 61 * t), (int) (227 - 175 * t), (int) (201 - 173 * t));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth(), height = getHeight();
        // Before layout the size can be zero, and drawing then would use a zero scale.
        if (width <= 0 || height <= 0) return;
        final float refWidth = 797f, refHeight = 1000f;
        canvas.save();
        // Fit the reference space into the view, centered
        float scale = Math.min(width / refWidth, height / refHeight);
        canvas.translate((width - refWidth * scale) / 2f, (height - refHeight * scale) / 2f);
        canvas.scale(scale, scale);


        // The outer zone is filled first so that the inner zones painted afterwards overwrite it
        // where they overlap.
        fill.setColor(heatColor(deltaPct));
        Path pathDelta = path(DELTA);
        canvas.drawPath(pathDelta, fill);
        canvas.drawPath(pathDelta, line);

        fill.setColor(heatColor(charliePct));
        Path pathCharlie = path(CHARLIE);
        canvas.drawPath(pathCharlie, fill);
        canvas.drawPath(pathCharlie, line);

        fill.setColor(heatColor(alphaPct));
        Path pathAlpha = path(ALPHA);
        canvas.drawPath(pathAlpha, fill);
        canvas.drawPath(pathAlpha, line);

        fill.setColor(heatColor(noShootPct));
        Path pathNoShoot = path(NO_SHOOT);
        canvas.drawPath(pathNoShoot, fill);
        canvas.drawPath(pathNoShoot, line);

        // Sizes and positions are in reference units and are scaled with the canvas. x ≈ 398 is
        // the horizontal centre of the 797-wide space, and the label paint is center-aligned.
        label.setTextSize(46);
        canvas.drawText(Math.round(alphaPct) + "%", 398, 380, label);
        label.setTextSize(30);
        canvas.drawText(Math.round(charliePct) + "%", 399, 460, label);
        label.setTextSize(26);
        canvas.drawText(Math.round(deltaPct) + "%", 398, 720, label);
        label.setTextSize(22);
        canvas.drawText(Math.round(noShootPct) + "%", 398, 900, label);

        // This undoes the translate and scale from the save() above, so they do not leak into
        // later drawing on the same canvas.
        canvas.restore();
    }

    /**
     * Reads the array as x,y pairs: the first pair starts the path, each later pair adds a
     * straight edge, and close() joins the last point back to the first.
     */
    Path path(float[] p) {
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        path.close();
        return path;
    }

    /**
     * Values are stored unclamped; invalidate() only schedules a redraw and is the UI-thread
     * variant.
     */
    public void setData(float alpha, float charlie, float delta, float noshoot) {
        alphaPct = alpha; charliePct = charlie; deltaPct = delta; noShootPct = noshoot;
        invalidate();
    }
}
