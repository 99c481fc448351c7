/*
 * Draws a rectangle whose four corners have separately sized radii, optionally filled and
 * outlined. setBounds builds the outline Path from the stored radii and stroke width, and draw
 * fills and then strokes that same path. After the radii change, setBounds must run again before
 * the new shape is drawn.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedRectDrawable extends Drawable {

    /**
     * Raw bounds from the last setBounds call, kept so setStrokeWidth can rebuild the path.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;

    /**
     * Starts at 0, the value of Color.TRANSPARENT, so no fill is drawn until setFillColor is
     * called.
     */
    private int fillColor;
    private int strokeWidth = 0;
    private int strokeColor = Color.CYAN;

    private int topLeftRadius;
    private int topRightRadius;
    private int bottomRightRadius;
    private int bottomLeftRadius;

    private Path path;

    private final Paint paint;
    /**
     * When true the path is pulled in by half the stroke width, so the whole stroke stays inside
     * the bounds.
     */
    private final boolean insetStroke;

    public RoundedRectDrawable(int corners, boolean insetStroke) {
        setCornerRadius(corners);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.insetStroke = insetStroke;
    }

    public RoundedRectDrawable(boolean insetStroke) {
        this(0, insetStroke);
    }

    /**
     * Reapplies the stored bounds so the inset path matches the new width.
     */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        setBounds(left, top, right, bottom);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    /**
     * Only stores the radius; the path changes at the next setBounds.
     */
    public void setCornerRadius(int radius) {
        topLeftRadius = topRightRadius = bottomLeftRadius = bottomRightRadius = radius;
    }

    /**
     * Argument order is top-left, top-right, bottom-left, bottom-right.
     */
    public void setCornerRadii(int tl, int tr, int bl, int br) {
        topLeftRadius = tl;
        topRightRadius = tr;
        bottomLeftRadius = bl;
        bottomRightRadius = br;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;

        if (insetStroke) {
            // Example: bounds (0,0,100,50) with stroke 4 give a path from (2,2) to (98,48); a
            // width of 5 still insets by 2 because of integer division.
            int offset = strokeWidth / 2;

            left += offset;
            top += offset;
            right -= offset;
            bottom -= offset;
        }

        // Traces clockwise from the end of the top-left corner; each straight edge stops one
        // radius short of a corner, and each arcTo sweeps 90 degrees inside a box twice the radius
        // across.
        path = new Path();
        path.moveTo(left + topLeftRadius, top);
        path.lineTo(right - topRightRadius, top);
        path.arcTo(new RectF(right - topRightRadius * 2, top, right, top + topRightRadius * 2), -90, 90);
        path.lineTo(right, bottom - bottomRightRadius);
        path.arcTo(new RectF(right - bottomRightRadius * 2, bottom - bottomRightRadius * 2, right, bottom), 0, 90);
        path.lineTo(left + bottomLeftRadius, bottom);
        path.arcTo(new RectF(left, bottom - bottomLeftRadius * 2, left + bottomLeftRadius * 2, bottom), 90, 90);
        path.lineTo(left, top + topLeftRadius);
        path.arcTo(new RectF(left, top, left + topLeftRadius * 2, top + topLeftRadius * 2), 180, 90);
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        // Fill and stroke share one Paint, so its color and style are set again before each pass.
        if (fillColor != Color.TRANSPARENT) {
            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawPath(path, paint);
        }

        if (strokeWidth > 0) {
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStrokeWidth(strokeWidth);

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Do nothing
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Do nothing
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
