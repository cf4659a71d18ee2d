/*
 * Draws a color-wheel image with a dot over it and reports the pixel color under the dot while the
 * user drags. Size, dot radius and dot color come from styled attributes read once when the view
 * is built, and the view always measures itself to the scaled bitmap. A down touch inside the
 * limit radius starts the gesture. Each move then puts the dot at the finger, or on the limit
 * circle toward the finger, and passes that pixel's color to the listener. The listener is called
 * without a null check, so setOnColorChangedListener must run before any drag.
 */
package com.zenvonia.p2pComm.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvonia.ShirestarCam.R;

public class ColorPickView extends View {
    private Context context;

    /**
     * Serves both as the drawn wheel and as the source of every reported color.
     */
    private Bitmap colorWheelBitmap;

    private Point center;
    private Point indicatorPoint;

    private Paint dotPaint;
    private Paint bitmapPaint;

    private int touchDistance;

    private int outerRadius;
    private int defaultColor;
    /**
     * Used both as the dot's radius and as the inset from the wheel's edge that bounds the dot.
     */
    private int ringWidth;

    private ColorChangedListener colorChangedListener;

    /**
     * For a picker made in code: the default attributes (outer radius 100, ring 10, white dot).
     */
    public ColorPickView(Context context) {
        this(context, null);
    }

    /**
     * acos gives only 0..π, so the sign is flipped when the second point is higher on screen;
     * (100,100) to (100,50) gives acos(0)=π/2, negated to -π/2.
     */
    public static float angleBetween(Point first, Point second) {
        float delta_x = second.x - first.x;
        float delta_y = second.y - first.y;

        float angle = (float) Math.acos(delta_x / (float) Math.sqrt(delta_y * delta_y + delta_x * delta_x));

        angle *= (second.y < first.y) ? -1 : 1;
        return angle;
    }

    /**
     * The result is truncated toward zero, so a distance of 5.9 becomes 5.
     */
    public static int distanceBetween(float first_x, float first_y, float second_x, float second_y) {
        return (int) (Math.sqrt(Math.pow((first_x - second_x), 2) + Math.pow((first_y - second_y), 2)));
    }

    /**
     * Projects the direction from center toward the second point onto a circle of the given
     * radius; center (100,100), point (300,100), radius 90 gives theta 0 and (190,100).
     */
    public static Point pointOnCircle(Point center, Point angle, int radius) {
        float theta = angleBetween(center, angle);
        int xC = center.x + (int) (radius * Math.cos(theta));
        int yC = center.y + (int) (radius * Math.sin(theta));
        return new Point(xC, yC);
    }

    public ColorPickView(Context context, AttributeSet attrset) {
        super(context, attrset);
        this.context = context;
        initFromAttributes(attrset);
    }

    public ColorPickView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initFromAttributes(attributeSet);
    }

    /**
     * Missing attributes fall back to 100 px, 10 px and white, and recycle runs in finally even if
     * a read throws. The bitmap is scaled to a 2*outerRadius square drawn at the origin, so
     * (outerRadius, outerRadius) is the wheel's center in view coordinates.
     */
    private void initFromAttributes(AttributeSet attributeSet) {
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.color_picker);
        try {
            outerRadius = styledAttributes.getDimensionPixelOffset(R.styleable.color_picker_outer_radius, 100);
            ringWidth = styledAttributes.getDimensionPixelOffset(R.styleable.color_picker_ring_width, 10);
            defaultColor = styledAttributes.getColor(R.styleable.color_picker_default_color, Color.WHITE);
        } finally {
            styledAttributes.recycle();
        }

        colorWheelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.piccolor);
        colorWheelBitmap = Bitmap.createScaledBitmap(colorWheelBitmap, outerRadius * 2, outerRadius * 2, false);

        center = new Point(outerRadius, outerRadius);
        // The dot starts at the center until the first move.
        indicatorPoint = new Point(center);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        dotPaint = new Paint();
        dotPaint.setColor(defaultColor);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(colorWheelBitmap, 0.0F, 0.0F, bitmapPaint);
        canvas.drawCircle(indicatorPoint.x, indicatorPoint.y, ringWidth, dotPaint);
    }

    /**
     * The parent's measure specs are ignored.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(outerRadius * 2, outerRadius * 2);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int color;
        int limit;
        int distance;
        switch (event.getAction()) {
            // Returning true keeps receiving the gesture.
            case MotionEvent.ACTION_DOWN:
                this.touchDistance = distanceBetween(event.getX(), event.getY(), this.center.x, this.center.y);
                distance = this.touchDistance;
                // With the defaults the limit is 100 - 10 = 90 px from the center.
                limit = this.outerRadius - this.ringWidth;
                // touches that start outside the wheel are ignored: false leaves the gesture
                if (distance > limit)
                    return false;
                break;
            case MotionEvent.ACTION_MOVE:
                this.touchDistance = distanceBetween(event.getX(), event.getY(), this.center.x, this.center.y);
                distance = this.touchDistance;
                limit = this.outerRadius - this.ringWidth;
                // A finger 120 px right of the center with the defaults is outside 90, so the dot
                // is clamped to 90 px right of the center.
                if (distance <= limit)
                    this.indicatorPoint.set((int) event.getX(), (int) event.getY());
                else
                    this.indicatorPoint = pointOnCircle(this.center, new Point((int) event.getX(), (int) event.getY()), this.outerRadius - this.ringWidth);
                // The dot stays within the limit radius, so while ringWidth is positive getPixel
                // reads inside the bitmap.
                color = this.colorWheelBitmap.getPixel(this.indicatorPoint.x,
                        this.indicatorPoint.y);

                this.colorChangedListener.onColorChanged(color);
        }
        // Runs for up and other actions too, and each of them returns true.
        invalidate();
        return true;
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.colorChangedListener = listener;
    }
}
