/*
 * Draws a small compass overlay: a translucent disc with a red rim, the four cardinal letters, a
 * grey wedge rotated by the device heading, and one dot per annotation placed by bearing and
 * relative distance. setCoordinates copies the annotation list and recomputes the largest
 * distance, while drawWithOrientation stores the orientation array before drawing, and onDraw
 * reads both. Density, the large-screen flag and the two dot colors are static, so all instances
 * share them and each construction resets them.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.DimenIds;

import java.util.ArrayList;
import java.util.List;

public class CompassView extends FrameLayout 
{
	private static boolean insetEnabled;
	private static float density;
	private static int normalColor;
	private static int selectedColor;

	private RectF bounds;
	private Path arrowPath;

	private int arcAngle = 50;
	private int radius;
	private int textSize;
	private int strokeWidth;
	/**
	 * onDraw reads only index 0, passing it to canvas.rotate, which takes degrees.
	 */
	private float[] orientation = new float[3];
	private List<AnnotationPlacement> coordinates = new ArrayList<AnnotationPlacement>();

	private Paint paint;

	private float maxDistance;

	private int dp(float value) {
		return Math.round(value * density);
	}

	private void initialize() {
		insetEnabled = BaseApplication.isLargeScreen();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		radius = dp(46);
		textSize = dp(20);
		strokeWidth = dp(2);
		arrowPath = new Path();
		bounds = new RectF();
		paint = new Paint();

		normalColor = getResources().getColor(ColorRes.normalColor);
		selectedColor = getResources().getColor(ColorRes.selectedColor);

		// ViewGroups skip onDraw by default, so without this call the compass would never be
		// painted.
		setWillNotDraw(false);
	}

	/**
	 * Constructor for use when creating view from code.
	 * @param context
	 */
	public CompassView(Context context) {
		super(context);
		initialize();
	}

	@Override
	public void onMeasure(int spec, int specHeight) {
		// Reports the size held in bounds, which is empty until onLayout fills it; onDraw later
		// reuses bounds as the square around the compass circle.
		this.setMeasuredDimension((int) bounds.width(), (int)bounds.height());
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			bounds.left = left;
			bounds.top = top;
			bounds.right = right;
			bounds.bottom = bottom;
		}
	}

	public void drawWithOrientation(Canvas canvas, float[] orientation) {
		this.orientation = orientation;
		draw(canvas);
	}

	/**
	 * Values outside 30 to 75 fall back to 50 degrees: 20 or 90 give 50, while 60 is kept.
	 */
	public void setViewingAngle(int degrees) {
		this.arcAngle = 50;
		if (degrees >= 30 && degrees <= 75) {
			this.arcAngle = degrees;
		}
	}

	public void setCoordinates(List<AnnotationPlacement> coordinates) {
		this.coordinates.clear();
		if (coordinates != null) {
			this.coordinates.addAll(coordinates);
		}
		// maxDistance is reset when the list is replaced, so dots scale against the largest
		// distance in the current list.
		maxDistance = 0;
		for (AnnotationPlacement point : this.coordinates) {
			float f = (float)point.getDistance();
			if (f > maxDistance) {
				maxDistance = f;
			}
		}
		this.postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();

		int left = getLeft();
		int top = getTop();
		// The view's left offset also serves as padding for the vertical center and for the N and
		// S letters.
		int padding = (int) left;
		int bottom = getBottom();
		int width = getWidth();
		int height = getHeight();
		int centerX = width/2;
		int centerY = height/2;
		int offset = 0;
		double adjustedAngle = 0;
		float distance;
		double sin, cos;
		float graphicX = 0, graphicY = 0;
		AnnotationPlacement point;
		int count;
		float graphicLf;
		float graphicWidth = 1.75f;

		int textCenter = textSize/2;

		int x = getLeft() + centerX;
		int y = getBottom() - centerY - padding;

		// On large screens the disc, the wedge and all four letters shift right by the
		// compassInset dimension, since each uses x or offset.
		if (insetEnabled) {
			offset = (int) getResources().getDimension(DimenIds.compassInset);
			x += offset;
		}
		paint.setStyle(Paint.Style.FILL);
  		paint.setColor(android.graphics.Color.BLACK);
		paint.setAlpha(0xBF);

		canvas.drawCircle(x, y, radius, paint);

		paint.setColor(android.graphics.Color.RED);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);

		canvas.drawCircle(x, y, radius, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(android.graphics.Color.WHITE);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);

		canvas.drawText("N", x, top+padding, paint);
		canvas.drawText("S", x, bottom-padding, paint);
		canvas.drawText("E", this.getRight()-textCenter+offset, y+textCenter, paint);
		canvas.drawText("W", this.getLeft()+textCenter+offset, y+textCenter, paint);

		paint.setStrokeWidth(strokeWidth+2);
		paint.setColor(android.graphics.Color.GRAY);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		arrowPath.reset();
		arrowPath.setFillType(Path.FillType.EVEN_ODD);
		arrowPath.moveTo(x, y);

		// The wedge is an arc of arcAngle degrees centered on the positive x axis, so the default
		// 50 spans -25 to 25; the rotation then turns it by the heading minus 85 degrees.
		bounds.set(x-radius, y-radius, x+radius, y+radius);

		arrowPath.arcTo(bounds, -arcAngle/2, arcAngle);
		arrowPath.lineTo(x, y);
		arrowPath.close();

		canvas.save();
		canvas.rotate(orientation[0]-85, x, y);

		canvas.drawPath(arrowPath, paint);
		canvas.restore();

		// Place each annotation by its bearing, scaled to the farthest one
		for (int i = 0, len = coordinates.size(); i < len; i++)  {
			point = coordinates.get(i);

			// The farthest annotation lands at three quarters of the radius, and nearer ones
			// proportionally closer to the center.
			distance = (float)((point.getDistance()/maxDistance)*radius)*.75f;
			// Turns a bearing in radians clockwise from north into a math angle from east; y is
			// subtracted because screen y grows downward, so bearing 0 puts the dot straight above
			// the center.
			adjustedAngle = (float)(90*(Math.PI/180) - point.getBearing());
			sin = Math.sin(adjustedAngle);
			cos = Math.cos(adjustedAngle);
			graphicX = x + (float)(cos*distance);
			graphicY = y - (float)(sin*distance);

			// Dot radius in dp grows with cluster size: 1 gives 3.5, 2 and 3 give 5.25, and 4 or
			// more reach the cap of 7.
			count = Math.max(1, point.getClusterSize());
			graphicLf = graphicWidth*count;
			if (count == 1) {
				graphicLf *= 2;
			} else if (count == 2) {
				graphicLf *= 1.5;
			}
			if (graphicLf > 7) {
				graphicLf = 7;
			}
			float graphicSize = dp(graphicLf);
			paint.setColor(point.isSelected() ? selectedColor : normalColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(graphicX, graphicY, graphicSize, paint);

			paint.setStrokeWidth(2);
			paint.setColor(getResources().getColor(android.R.color.white));
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(graphicX, graphicY, graphicSize, paint);
		}

		canvas.restore();
	}
}
