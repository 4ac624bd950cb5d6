/*
 * Draws annotation icons over the camera view at screen positions derived from device orientation
 * and from each placement's bearing and ground distance, plus a compass in the bottom-left corner.
 * setAnnotations builds one coordinate view per placement, setOrientation stores azimuth and pitch
 * and requests a redraw, and onDraw lays out every icon and paints those on screen. Touches select
 * or clear an icon; on phones the selection shows in a ViewPager whose page changes come back
 * through onPageSelected, while on tablets it is posted as an AnnotationEvent. The compass is
 * created on the first measure pass with a nonzero size, so drawing relies on measure having run
 * first.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenIds;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class HomeSpotterOverlayView extends RelativeLayout implements HomeSpotterPageAdapter.OnPageSelectedListener {
    private static final String TAG = HomeSpotterOverlayView.class.getSimpleName();
    private static final float NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);
    private Context context;
    private int viewWidth;
    private int iconWidth;
    private int viewHeight;
    private int iconHeight;
    private int pixelsPerDegree;
    private int displayMode = 0;
    /**
     * Field of view in degrees, replaced by the camera's reported angles through the viewing-angle
     * setters.
     */
    private int verticalAngle = 45;
    private int horizontalAngle = 45;
    private float[] orientationValues;
    private List<HomeSpotterCoordinateView> coordinateViews;
    private CompassView compassView;
    private ViewPager viewPager;
    private HomeSpotterPageAdapter pageAdapter;
    private float pitchCenter;
    private float pitchMargin;
    private HomeSpotterCoordinateView selectedView;
    private float density;
    private Paint paint;
    /**
     * Timestamps of at most the last 60 frames, read by getFpsCount.
     */
    private LinkedList<Long> frameTimes;

    public HomeSpotterOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void addCompass() {
        final float scale = this.getResources().getDisplayMetrics().density;
        // 128 + 20 dp matches the 148 dp size that layoutCompass uses.
        int cSize = Math.round((128+20) * scale);

        LayoutParams cParams = new LayoutParams(cSize, cSize);
        compassView = new CompassView(context);
        compassView.setLayoutParams(cParams);
        layoutCompass();
    }

    private void setDetailVisible(boolean visible) {
        if (visible) {
            if (viewPager != null) {
                // The caller must have set selectedView before the detail is shown.
                pageAdapter.showPlacement(selectedView.getCoordinate());
                viewPager.setVisibility(VISIBLE);
            } else {
                HomeAnnotation homeAnnotation = selectedView.getCoordinate().getAnnotation();
                EventBusManager.post(new AnnotationEvent(AnnotationEvent.Type.Selected, homeAnnotation, 0));
            }
        }
        else if (viewPager != null) {
            viewPager.setVisibility(GONE);
        }
    }

    private HomeSpotterCoordinateView findCoordinateAt(int index) {
        // Pager pages count annotations, and one view may hold several, so a running total finds
        // the view that owns a page: counts 1, 3, 2 and index 2 give the second view. Returns null
        // when the index is past the total.
        int cnt = 0;
        for (HomeSpotterCoordinateView view : coordinateViews) {
            cnt += view.getAnnotationCount();
            if (cnt > index) {
                return view;
            }
        }
        return null;
    }

    /**
     * Both branches add a tenth of the distance from 90 to pitchCenter: with a center of 80, a
     * pitch of 100 or of 80 gives 81.
     */
    private float adjustPitch(float pitch) {
        if (pitch > 90) {
            return pitchCenter+((pitch-90.0f) * 0.10f);
        }
        else {
            return pitchCenter-((pitch-90.0f) * 0.10f);
        }
    }

    private Rect computeBounds(Rect absRect, HomeSpotterCoordinateView view) {
        double bearing = view.getCoordinate().getBearing();
        // Converts the placement's bearing from radians to degrees, so π/2 gives 90.
        float canvasBearingDegrees = (float)(bearing * 360 / (2 * Math.PI));
        float relativeBearingDegrees = absRect.left;

        float deltaBearing;
        if (relativeBearingDegrees >= canvasBearingDegrees && canvasBearingDegrees <= absRect.right) {
            deltaBearing = (360 - absRect.left) + canvasBearingDegrees;
        } else {
            deltaBearing = canvasBearingDegrees - absRect.left;
        }

        // Brings either branch's difference into -180..180, measured from the field's left edge.
        while (deltaBearing < -180 || deltaBearing > 180) {
            if (deltaBearing < -180) {
                deltaBearing += 360;
            }
            if (deltaBearing > 180) {
                deltaBearing -= 360;
            }
        }

        // Fraction of the horizontal field, turned into pixels and centered on the icon: a 45
        // degree field, 1080 px width and a delta of 22.5 give 540 px minus half the icon width.
        float pctX = deltaBearing / horizontalAngle;
        float xOffset = (pctX * viewWidth) - (iconWidth / 2);
        // Pixel width of a full 360 degree turn at this scale, 8640 px with the numbers above.
        final float fullCircle = 360.0f / horizontalAngle * viewWidth;
        if (xOffset + iconWidth > fullCircle) {
            xOffset -= fullCircle;
        }

        int yOffset = computeY(view.getCoordinate());
        int left = (int) xOffset;
        absRect.set(left, yOffset, left + iconWidth, yOffset + iconHeight);
        return absRect;
    }

    private float getFpsCount() {
        // Frames per second over the stored window: the count of timestamps divided by the seconds
        // since the oldest one. Returns 0 on the first call, when no interval exists yet.
        final long now = System.nanoTime();
        float elapsed = 0.0f;
        if (frameTimes.size() > 0) {
           elapsed =  (now - frameTimes.getFirst()) / NANOS_PER_SECOND;
        }
        frameTimes.addLast(now);
        if (frameTimes.size() > 60) {
            frameTimes.removeFirst();
        }
        if (elapsed > 0) {
            return frameTimes.size() / elapsed;
        }
        return 0.0f;
    }

    private int computeY(AnnotationPlacement coordinate) {
        double pitch = viewHeight / 2;
        // viewHeight is an int, so this is integer division and slice is a whole number of pixels.
        final double slice = viewHeight / 165;
        // The cast applies before the remainder, so the squared ground distance is truncated and
        // then reduced to 0..1599. For example 30 m gives 900, and subtracting 750 leaves an
        // offset of 150 times density.
        int loggedDist = (int)Math.pow(coordinate.getGroundDistance(), 2) % 1600;
        double distanceOffset = (loggedDist - 750) * density;

        double y = pitch + (distanceOffset * pixelsPerDegree) / (verticalAngle * slice);
        // Clamps the icon between one sixth of the view height and half an icon above the compass
        // top.
        y = Math.min(y, compassView.getTop() - (iconHeight / 2));
        y = Math.max(y, viewHeight / 6);
        return (int)y;
    }

    /**
     * Return the rectangle representing the portion of the image currently being viewed in absolute coordinates
     */
    private Rect computeCenterRect(float azimuth, float pitch) {
        // Left edge in degrees, wrapped into -180..180. Top is greater than bottom here because
        // pitch grows upward.
        int left = (int)(azimuth - (horizontalAngle / 2));
        while (left < -180 || left > 180) {
            if (left < -180) {
                left += 360;
            }
            if (left > 180) {
                left = left - 360;
            }
        }
        int right = left + horizontalAngle;

        int top = (int) (pitch + (verticalAngle / 2));
        int bottom = (int) (pitch - (verticalAngle / 2));

        return new Rect(left, top, right, bottom);
    }

    private void init(Context context) {
        this.context = context;
        iconWidth = getResources().getDimensionPixelSize(DimenIds.homespotter_icon_width);
        // The icon height doubles as the pixels-per-degree scale, which is halved on phones below.
        iconHeight = pixelsPerDegree = getResources().getDimensionPixelSize(DimenIds.homespotter_icon_height);
        orientationValues = new float[3];
        coordinateViews = new ArrayList<HomeSpotterCoordinateView>();
        density = getResources().getDisplayMetrics().density;

        frameTimes = new LinkedList<Long>();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(density * 20);
        paint.setFakeBoldText(true);

        // Only phones get the detail pager; on tablets viewPager stays null, and setDetailVisible
        // posts an event instead.
        if (!BaseApplication.isTablet()) {
            pixelsPerDegree /= 2;
            viewPager = new HomeSpotterViewPager(context);
            pageAdapter = new HomeSpotterPageAdapter(context, viewPager, this);
            viewPager.setAdapter(pageAdapter);
            viewPager.setOnPageChangeListener(pageAdapter);
            viewPager.setBackgroundResource(ColorRes.homespotter_pager_background);
            viewPager.setFitsSystemWindows(true);
            viewPager.setVisibility(GONE);

            LayoutParams vpParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            vpParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            addView(viewPager, vpParams);
        }

        pitchCenter = 80;
        // Denser screens get a smaller margin, which gives a higher pitchCenter once the vertical
        // angle is set.
        if (density >= 3.0f) {
            pitchMargin = 5f;
        }
        else if (density >= 2.0f)
            pitchMargin = 10f;
        else if (density >=  1.5f)
            pitchMargin = 15f;
        else
            pitchMargin = 20f;

        if (BaseApplication.isTablet()) {
            if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_PORTRAIT) {
                pitchCenter += 5;
            }
        }

        // A layout draws nothing by default, so onDraw would not run without this call.
        setWillNotDraw(false);
    }

    /**
     * True when the rect overlaps the view's bounds at all.
     */
    private boolean isOnScreen(Rect r) {
        if (r.right <= 0 || r.left >= viewWidth) {
            return false;
        }
        if (r.bottom <= 0 || r.top >= viewHeight) {
            return false;
        }
        return true;
    }

    private void layoutCompass() {
        final float scale = getResources().getDisplayMetrics().density;
        int margin = (int)(8 * scale);
        int size = Math.round(148 * scale);
        // Places the compass in the bottom-left corner, 8 dp from each edge, using viewHeight from
        // the latest measure.
        compassView.layout(margin, viewHeight - size - margin, size + margin, viewHeight - margin);
    }

    @Override
    public void onPageSelected(int position) {
        // Assumes a view is already selected, since the pager is shown only after selectView sets
        // one.
        selectedView.setSelected(false);
        selectedView = findCoordinateAt(position);
        if (selectedView != null) {
            selectedView.setSelected(true);
        }
    }

    /**
     * Toggles selection: the selected view given again clears it and hides the detail, another
     * view replaces it, and null clears any selection.
     */
    public void selectView(HomeSpotterCoordinateView view) {
        if (view != null) {
            if (selectedView != null) {
                selectedView.setSelected(false);
                if (selectedView.equals(view)) {
                    selectedView = null;
                    setDetailVisible(false);
                    return;
                }
            }

            view.setSelected(true);
            selectedView = view;
            setDetailVisible(true);
        }
        else {
            if (selectedView != null) {
                selectedView.setSelected(false);
                selectedView = null;
            }
            setDetailVisible(false);
        }
    }

    public void setAnnotations(List<AnnotationPlacement> placements) {
        // The pager exists only on phones, while the compass and the coordinate views get the same
        // list. The compass must already exist, which needs a nonzero measure pass, and a null
        // list leaves no coordinate views.
        if (pageAdapter != null) {
            pageAdapter.setPlacements(placements);
        }
        compassView.setCoordinates(placements);
        coordinateViews.clear();
        if (placements != null) {
            for (AnnotationPlacement placement: placements) {
                HomeSpotterCoordinateView annotationView = new HomeSpotterCoordinateView(context, placement);
                coordinateViews.add(annotationView);
            }
        }
        invalidate();
    }

    /**
     * Index 0 is read as azimuth and index 1 as pitch, both in degrees. postInvalidate lets this
     * run off the UI thread.
     */
    public void setOrientation(float[] orientationValues, int displayMode) {
        this.orientationValues = orientationValues;
        if (compassView != null) {
            compassView.setViewingAngle(horizontalAngle);
        }
        this.displayMode = displayMode;
        postInvalidate();
    }

    public boolean isOverlayEnabled() {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        compassView.drawWithOrientation(canvas, orientationValues);
        canvas.save();
        if (coordinateViews == null || coordinateViews.isEmpty()) {
            canvas.restore();
            return;
        }

        for (HomeSpotterCoordinateView cView : coordinateViews) {
            // The field rect is rebuilt for each view because computeBounds overwrites it with
            // that view's pixel bounds. Each view is then laid out there, so touch hit-testing
            // sees the drawn positions, even for views skipped as off screen.
            Rect rect = computeCenterRect(orientationValues[0], adjustPitch(orientationValues[1]));
            rect = computeBounds(rect, cView);
            cView.layout(rect.left, rect.top, rect.right, rect.bottom);

            if (isOnScreen(rect)) {
                String f = String.format("l,t,r,b: %s, %s, %s, %s", rect.left, rect.top, rect.right, rect.bottom);
                Timber.d(f);
                cView.draw(canvas);
            }
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int oW = viewWidth;
        int oH = viewHeight;
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        // The compass is created on the first nonzero measure and laid out again only when the
        // size changes.
        if (compassView == null && viewWidth != 0 && viewHeight != 0) {
            addCompass();
        }
        else if (compassView != null && (oH != viewHeight || oW != viewWidth)) {
            layoutCompass();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            float touchY = event.getY();
            boolean selected = false;
            for(HomeSpotterCoordinateView view : coordinateViews) {
                // Views never laid out sit at 0,0 and are skipped; view-relative touch coordinates
                // are compared against the view-relative left and top.
                if (view.getLeft() != 0 || view.getTop() != 0) {
                    if (touchX > view.getLeft() && touchX < view.getLeft() + iconWidth &&
                            touchY > view.getTop() && touchY < view.getTop() + iconHeight) {
                        selectView(view);
                        selected = true;
                        break;
                    }
                }
            }
            if (!selected) {
                // Tapping empty space passes the current selection back, which deselects it; with
                // nothing selected it just hides the detail.
                selectView(selectedView);
            }
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setHorizontalViewingAngle(float angle) {
        // In display mode 0 the camera's horizontal angle maps to the screen's horizontal, and any
        // other mode swaps the two. pitchCenter becomes twice the vertical angle minus the margin,
        // so 45 and a margin of 10 give 80.
        if (displayMode == 0) {
            horizontalAngle = Math.round(angle);
            if (compassView != null) {
                compassView.setViewingAngle((int)angle);
            }
        }
        else {
            verticalAngle = Math.round(angle);
            pitchCenter = verticalAngle * 2 - pitchMargin;
        }
    }

    public void setVerticalViewingAngle(float angle) {
        if (displayMode == 0) {
            verticalAngle = Math.round(angle);
            pitchCenter = verticalAngle * 2 - pitchMargin;
        }
        else {
            horizontalAngle = Math.round(angle);
            if (compassView != null) {
                compassView.setViewingAngle((int)angle);
            }
        }
    }
}
