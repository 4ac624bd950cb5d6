/*
 * A transparent overlay that turns a single-finger drag into closed polygon outlines. A touch down
 * starts a path, which clears earlier shapes unless multiple polygons are allowed. Moves add
 * smoothed curve segments and sample points. Lifting the finger closes the shape, stores it and
 * notifies the listener. completedPaths and completedPointLists are parallel lists, and each index
 * pairs a drawn Path with its points. onSizeChanged shifts both when the view is resized. onDraw
 * paints the stored shapes and the stroke in progress.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.aldevex.analytics.HsAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is designed to be put over a map to allow drawing polygons using touch gestures.
 */
public class PolygonDrawView extends View {

    private Paint drawStrokePaint;
    private Paint polygonStrokePaint;
    private Paint polygonFillPaint;

    private float lastX, lastY;
    /**
     * Same size and order as completedPointLists; onSizeChanged reads both lists by the same
     * index.
     */
    private final List<Path> completedPaths = new ArrayList<Path>(1);
    private final List<List<Point>> completedPointLists = new ArrayList<List<Point>>(1);
    private final Path currentPath = new Path();
    private final List<Point> currentPoints = new ArrayList<Point>();
    private OnPolygonDrawnListener onPolygonDrawnListener;

    private boolean allowMultiplePolygons = false;

    public PolygonDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // stroke color: translucent blue
        drawStrokePaint = createStrokePaint(0xC80000FF, 6);
        // stroke color: half-transparent dark blue; fill color: transparent blue
        polygonStrokePaint = createStrokePaint(0x80000099, 2);
        polygonFillPaint = createFillPaint(0x320000FF);
    }

    /**
     * Fewer than two points are never reported. The list passed is the live currentPoints, which
     * onTouchEvent clears right after this call, so a listener that keeps the points must copy
     * them.
     */
    private void notifyPolygonDrawn(final List<Point> points) {
        if (onPolygonDrawnListener != null && points.size() > 1) {
            onPolygonDrawnListener.onPolygonDrawn(points);
        }
    }

    /**
     * Movements under 4 px on both axes are ignored, and lastX and lastY stay put, so small moves
     * add up against the last accepted point. The segment uses the old point as control and the
     * midpoint as end: from (10,10) to (20,10) it curves to (15,10). The stored point is the raw
     * touch position, truncated to int.
     */
    private void addPoint(final float x, final float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            currentPoints.add(new Point((int)lastX, (int)lastY));
        }
    }

    /**
     * Only moves the path to the touch point. That first point is not added to currentPoints, so
     * point lists start at the first accepted move.
     */
    private void startPath(final float x, final float y) {
        currentPath.reset();
        currentPoints.clear();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * A path is kept only if it has at least two points. Stored copies are made, so the reset of
     * the current path and points after ACTION_UP does not affect them.
     */
    private void finishPath() {
        currentPath.close();
        if (currentPoints.size() > 1) {
            completedPaths.add(new Path(currentPath));
            completedPointLists.add(new ArrayList<Point>(currentPoints));
            HsAnalytics.trackEvent("draw tool", "draw on map");
        } else {
            currentPoints.clear();
            currentPath.reset();
        }
    }

    /**
     * Changes the Point objects in place and rebuilds the path from them, using the same midpoint
     * curves as addPoint. Because the points are shifted, later offsets add to earlier ones.
     */
    protected void offsetPath(final Path path, final List<Point> points, int xOffset, int yOffset) {
        if (path != null && points != null) {
            path.reset();
            int lastX = -1;
            int lastY = -1;
            for (Point point : points) {
                point.x += xOffset;
                point.y += yOffset;
                if (lastX < 0 && lastY < 0) {
                    // start the path at the first point
                    path.moveTo(point.x, point.y);
                } else {
                    // connect using a quadratic bezier curve
                    path.quadTo(lastX, lastY, (point.x + lastX) / 2, (point.y + lastY) / 2);
                }
                lastX = point.x;
                lastY = point.y;
            }
            path.close();
        }
    }

    /**
     * Does not invalidate; callers must request a redraw themselves.
     */
    public void clearPolygons() {
        completedPaths.clear();
        this.currentPath.reset();
        completedPointLists.clear();
        currentPoints.clear();
    }

    /**
     * Create a color fill paint that can draw polygons
     * 
     * @param fillColor
     *            - set the fill color for the view
     * 
     * @return a Paint object for the given fill color
     */
    protected Paint createFillPaint(int fillColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Create a stroke paint that can draw smooth, rounded-edge lines
     * 
     * @param strokeColor
     *            - set the stroke color for the view
     * @param strokeWidth
     *            - the default thickness to use for lines
     * 
     * @return a Paint object for the given stroke color and width
     */
    protected Paint createStrokePaint(int strokeColor, float strokeWidth) {
        // The width is given in dp and scaled by density, so 6 becomes 12 px at density 2.0. The
        // setters below apply raw pixels without scaling.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // use the screen density to set the stroke width
        paint.setStrokeWidth(strokeWidth * metrics.density);
        return paint;
    }

    public boolean getAllowMultiplePolygons() {
        return allowMultiplePolygons;
    }

    public int getPolygonCount() {
        return completedPointLists.size();
    }

    /**
     * Each finished path is stroked and then filled with translucent paint. The stroke in progress
     * is drawn only while it is not empty.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (Path path : completedPaths) {
            canvas.drawPath(path, polygonStrokePaint);
            canvas.drawPath(path, polygonFillPaint);
        }
        if (!currentPath.isEmpty()) {
            canvas.drawPath(currentPath, drawStrokePaint);
        }
    }

    /**
     * Half the size change is applied, so shapes stay centred: widening from 1000 to 1200 moves
     * them right by 100 px.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // center the old points if the layout changes
        int dx = (w - oldw) / 2;
        int dy = (h - oldh) / 2;
        // (dx, dy) represents the change in anchor point. Positive values move content right and down.
        for (int i = 0; i < completedPaths.size(); i++) {
            Path path = completedPaths.get(i);
            List<Point> points = completedPointLists.get(i);
            offsetPath(path, points, dx, dy);
        }
    }

    /**
     * Returns true for every event, so this view consumes the whole gesture and views below it
     * receive no touches while it is shown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!allowMultiplePolygons) {
                clearPolygons();
            }
            startPath(eventX, eventY);
            invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            addPoint(eventX, eventY);
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
            finishPath();
            invalidate();
            // finishPath has already cleared currentPoints when there were too few, so the
            // listener is skipped in that case.
            notifyPolygonDrawn(currentPoints);
            currentPath.reset();
            currentPoints.clear();
            break;
        default:
            break;
        }
        return true;
    }

    public interface OnPolygonDrawnListener {
        void onPolygonDrawn(List<Point> path);
    }

    public void setAllowMultiplePolygons(boolean allowMultiplePolygons) {
        this.allowMultiplePolygons = allowMultiplePolygons;
    }

    public void setDrawStrokeColor(int strokeColor) {
        drawStrokePaint.setColor(strokeColor);
    }

    public void setDrawStrokeWidth(float strokeWidth) {
        drawStrokePaint.setStrokeWidth(strokeWidth);
    }

    /**
     * The listener can be set only once. Any later call throws, including one that passes null to
     * clear it.
     */
    public void setOnPolygonDrawnListener(OnPolygonDrawnListener listener) {
        if (onPolygonDrawnListener != null) {
            throw new IllegalArgumentException("Listener already set");
        }
        this.onPolygonDrawnListener = listener;
    }

    public void setPolygonFillColor(int fillColor) {
        polygonFillPaint.setColor(fillColor);
    }

    public void setPolygonStrokeColor(int strokeColor) {
        polygonStrokePaint.setColor(strokeColor);
    }

    public void setPolygonStrokeWidth(float strokeWidth) {
        polygonStrokePaint.setStrokeWidth(strokeWidth);
    }

}
