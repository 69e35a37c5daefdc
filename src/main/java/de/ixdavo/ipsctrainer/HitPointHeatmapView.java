/*
 * Draws a target outline and semi-transparent dots for hit positions given in a fixed 797 by 1000
 * coordinate space. setData parses "x,y" strings into a flat array and invalidates; onDraw scales
 * that space uniformly to fit the view, centres it, then draws four outline polygons and one dot
 * per point, so overlapping hits build up into denser spots.
 */
package de.ixdavo.ipsctrainer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

/** Trefferpunkte auf der Scheibe.
 *
 * <p>Wird auf die Größe der View skaliert.</p> */
public class HitPointHeatmapView extends View {
    private static final float SIZE_X = 797f, SIZE_Y = 1000f;
    /**
     * Each array lists polygon corners as x,y pairs in target coordinates: DELTA, CHARLIE and
     * ALPHA have eight corners, NO_SHOOT six.
     */
    private static final float[] DELTA =    {278, 32, 518, 32, 766, 340, 766, 646, 518, 957, 278, 957, 30, 646, 30, 340};
    private static final float[] CHARLIE =  {279, 38, 518, 38, 639, 340, 639, 574, 477, 755, 320, 755, 159, 572, 159, 342};
    private static final float[] ALPHA =    {358, 81, 437, 81, 519, 341, 519, 477, 439, 600, 359, 600, 278, 477, 278, 341};
    private static final float[] NO_SHOOT = {320, 720, 477, 720, 610, 880, 610, 1000, 187, 1000, 187, 880};

    /**
     * Flat x,y pairs; only the first pointCount pairs count, and the array is longer when entries
     * were skipped.
     */
    private float[] points;
    private int pointCount;
    private final Paint outline;
    private final Paint dot;

    public HitPointHeatmapView(Context context) {
        super(context);
        outline = new Paint();
        outline.setAntiAlias(true);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2.5f);
        outline.setColor(Color.rgb(190, 190, 185));
        dot = new Paint();
        dot.setAntiAlias(true);
        dot.setStyle(Paint.Style.FILL);
        dot.setColor(Color.argb(70, 200, 30, 20));
    }

    public void setData(ArrayList<String> list) {
        int count = list.size();
        float[] temp = new float[count * 2];
        int validCount = 0;
        for (int i = 0; i < count; i++) {
            String entry = list.get(i);
            if (entry == null) continue;
            int comma = entry.indexOf(',');
            // Entries without a comma, or starting with one, are skipped; the rest must parse as
            // floats, or parseFloat throws before the previous points are replaced.
            if (comma <= 0) continue;
            float valueX = Float.parseFloat(entry.substring(0, comma));
            float valueY = Float.parseFloat(entry.substring(comma + 1));
            temp[validCount * 2] = valueX;
            temp[validCount * 2 + 1] = valueY;
            validCount++;
        }
        points = temp;
        pointCount = validCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewW = getWidth();
        int viewH = getHeight();
        if (viewW <= 0 || viewH <= 0) return;

        canvas.save();
        // Same scale on both axes keeps the shape; a 400 by 600 view gives min(0.502, 0.6) =
        // 0.502, leaving about 49 px above and below.
        float scale = Math.min(viewW / SIZE_X, viewH / SIZE_Y);
        canvas.translate((viewW - SIZE_X * scale) / 2f, (viewH - SIZE_Y * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.drawPath(path(DELTA), outline);
        canvas.drawPath(path(CHARLIE), outline);
        canvas.drawPath(path(ALPHA), outline);
        canvas.drawPath(path(NO_SHOOT), outline);

        for (int i = 0; i < pointCount; i++) {
            // Points are in target coordinates, so the 14-unit radius scales with the outline.
            canvas.drawCircle(points[i * 2], points[i * 2 + 1], 14f, dot);
        }
        canvas.restore();
    }

    /**
     * Joins the pairs in order and closes back to the first corner.
     */
    Path path(float[] drawing) {
        Path shape = new Path();
        shape.moveTo(drawing[0], drawing[1]);
        for (int i = 2; i < drawing.length; i += 2) shape.lineTo(drawing[i], drawing[i + 1]);
        shape.close();
        return shape;
    }
}
