/*
 * Renders one annotation as a rounded card with an optional thumbnail, a price title, the address
 * and a distance line. The constructor stores the placement and its cluster count, then setUp
 * precomputes the texts and, on large screens, sets a placeholder thumbnail and starts
 * ImageLoadTask to fetch the real one. The task downloads, scales and rounds the image in the
 * background and swaps it into image, which onDraw paints on its next pass. Selection state is
 * read from and written to the wrapped AnnotationPlacement rather than kept in the view.
 */
package com.aldevex.homespotter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.aldevex.BaseApplication;
import com.aldevex.DimenIds;
import com.aldevex.DrawableIds;
import com.aldevex.http.NetworkUtilsKt;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.Locale;

import timber.log.Timber;

public class HomeSpotterCoordinateView extends FrameLayout {

	protected static final String TAG = HomeSpotterCoordinateView.class.getSimpleName();

	/**
	 * Static, so every instance shares these values and each setUp call resets them.
	 */
	private static float density;
	private static boolean imagesEnabled;

	private Paint paint;
	private RectF bounds;
	protected int cornerRadius;
	protected AnnotationPlacement coordinate;
	protected Bitmap image;
	protected int annotationCount;

	protected String distanceText;
	protected String addressText;
	protected String titleText;
	protected int imageWidth;
	protected int imageHeight;

	public HomeSpotterCoordinateView(Context context, AnnotationPlacement coordinate) {
		super(context);
		this.coordinate = coordinate;
		// A cluster size of 0 is counted as one property, so the count shown never reads zero.
		annotationCount = coordinate.getAnnotation().getClusteredAnnotations().size();
		if (annotationCount == 0) {
			annotationCount = 1;
		}
		setUp();
	}

	private float scale(float f) {
		return f * density;
	}

	public void setUp() {
		imagesEnabled = BaseApplication.isLargeScreen();
		density = getResources().getDisplayMetrics().density;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		bounds = new RectF();
		cornerRadius = (int)scale(8);

		NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
		formatter.setMaximumFractionDigits(0);

		if (coordinate != null) {
			// Distance is in meters; show feet, yards or miles depending on range
			double d = coordinate.getDistance();
			// 152.4 m equals 500 feet; for example 100 m gives 328 feet, 500 m gives 546 yards and
			// 1000 m gives 0.62 miles, with feet and yards truncated rather than rounded.
			if (d < 152.4) {
				distanceText = String.format(Locale.US, "%d feet", (int)(d * 3.2808399));
			} else if (d < 822) {
				distanceText = String.format(Locale.US, "%d yards", (int)(d * 1.0936133));
			} else {
				distanceText = String.format(Locale.US, "%.2f miles", d * 0.000621371192);
			}
			// Clusters append their size, so 1000 m with 3 annotations reads 0.62 miles (3
			// properties).
			if (annotationCount > 1) {
				distanceText += String.format(Locale.US, " (%d properties)", annotationCount);
			}

			addressText = coordinate.getAnnotation().getAddress();
			titleText = coordinate.getAnnotation().getPriceText();
			if (TextUtils.isEmpty(titleText)) {
				titleText = "";
			}
			// Titles longer than 21 characters are cut to 21 plus an ellipsis, 24 characters at
			// most.
			if (titleText.length() > 21) {
				titleText = titleText.substring(0, 21) + "...";
			}

			imageWidth = Math.round(getResources().getDimensionPixelSize(DimenIds.imageWidth));
			imageHeight = Math.round(getResources().getDimensionPixelSize(DimenIds.imageHeight));

			if (imagesEnabled) {
				// The placeholder is decoded at half size and then scaled to the thumbnail
				// dimensions, so a thumbnail is shown while the download runs.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				options.inScaled = true;
				options.outWidth = imageWidth;
				options.outHeight = imageHeight;

				image = BitmapFactory.decodeResource(getResources(), DrawableIds.placeholderImage, options);
				image = Bitmap.createScaledBitmap(image, imageWidth, imageHeight, false);

				ImageLoadTask t = new ImageLoadTask();
				t.execute(coordinate.getAnnotation().getImageUrl());
			}
		}
	}

	public AnnotationPlacement getCoordinate() {
		return coordinate;
	}

	public int getAnnotationCount() {
		return annotationCount;
	}

	/**
	 * Delegates to the wrapped placement, whose isSelected flag CompassView also reads when
	 * coloring its dots.
	 */
	public boolean isSelected() {
		return coordinate.isSelected();
	}

	public void setSelected(boolean selected) {
		coordinate.setSelected(selected);
	}

	@Override
	public void onMeasure(int spec, int specHeight) {
		// Same scheme as CompassView: the measured size comes from bounds, which onDraw resets to
		// the view's own edges.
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
	@Override
	public boolean equals(Object o) {
		if (o instanceof HomeSpotterCoordinateView) {
			// Equality is delegated to AnnotationPlacement.isSame on the wrapped coordinates.
			return ((HomeSpotterCoordinateView)o).getCoordinate().isSame(coordinate);
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The fill color follows the placement's selection; the outline and the three text lines
		// are then drawn on top of it.
		bounds.set(getLeft(), getTop(), getRight(), getBottom());
		paint.setColor(coordinate.isSelected() ? 0xBFFFDC4E : 0x99FFFFFF);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

		if (imagesEnabled) {
			canvas.drawBitmap(image, getLeft(), getTop(), null);
		}
		paint.setColor(0xD9CCCCCC);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(scale(2));
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xCC000000);
		paint.setTextSize(scale(16));
		// Text starts to the right of the thumbnail, at imageWidth plus the corner radius, with
		// baselines 14, 34 and 54 dp below the top inset.
		canvas.drawText(titleText, getLeft()+cornerRadius+imageWidth, getTop()+cornerRadius+scale(14), paint);
		canvas.drawText(addressText, getLeft()+cornerRadius+imageWidth, getTop()+cornerRadius+scale(34), paint);
		canvas.drawText(distanceText, getLeft()+cornerRadius+imageWidth, getTop()+cornerRadius+scale(54), paint);
		canvas.restore();
	}

	class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		private Resources resources;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, which then uses this captured
			// Resources for its fallback image.
			resources = getResources();
		}

		// Masks the image with a rounded rectangle
		private Bitmap roundCorners(Bitmap image) {
			// The mask rectangle extends cornerRadius past the bitmap's right edge, so only the
			// left corners end up rounded and the right edge stays square.
			Bitmap b = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			RectF containerView = new RectF(0, 0, imageWidth+cornerRadius, imageHeight);
			canvas.drawRoundRect(containerView, cornerRadius, cornerRadius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(b, 0, 0, paint);


			// DST_IN keeps image pixels only where the mask is opaque, clearing them outside the
			// rounded corners; drawing into image this way needs it to be mutable.
			canvas = new Canvas(image);
			canvas.drawBitmap(image, 0, 0, null);
			canvas.drawBitmap(b, 0, 0, paint);

			return image;
		}

		@Override
		protected Bitmap doInBackground(String ... params) {
			if (params == null) {
				return null;
			}
			url = params[0];
			Bitmap bitmap = null;

			try {
				// The string is URL-decoded as UTF-8 before a URL is built from it.
				URL imageUrl = new URL(URLDecoder.decode(url, "utf-8"));
				URLConnection conn = imageUrl.openConnection();
				NetworkUtilsKt.configureConnection(conn);
				BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				// Decoding is skipped once the task is cancelled, and an OutOfMemoryError during
				// decoding leaves bitmap null for the fallback below.
				if (!isCancelled()) {
					try {
						bitmap = BitmapFactory.decodeStream(bis, null, options);
					} catch (OutOfMemoryError ex) {
						bitmap = null;
					}
				}
				try {
					bis.close();
				} catch (IOException e) {}
				if (!isCancelled()) {
					bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
				}
			} catch (Exception ex) {
				Timber.e(ex, "Error downloading image: %s", params[0]);
			}
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(resources, DrawableIds.defaultImage);
			}
			// Decoded bitmaps can be immutable, and roundCorners draws into this bitmap through a
			// Canvas, which requires a mutable one.
			if (!bitmap.isMutable()) {
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			return roundCorners(bitmap);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread; the card shows the new image the next time it is drawn.
			image = result;
		}
	}

}
