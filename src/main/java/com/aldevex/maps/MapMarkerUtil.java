/*
 * Draws listing marker bitmaps for the map. getDynamicMarker sizes a blank marker from screen
 * density and drawMarker paints it as a rounded body with a downward pointer and a white outline.
 * The other drawing methods take such a blank and return a new bitmap with price text, a cluster
 * disc or a badge added. Text is always centred on the body above the pointer, found as (height −
 * 6·scale)/2. getPinDrawable and createMarkerBitmap combine these steps, taking colours from the
 * theme list or from the listing's annotation.
 */
package com.aldevex.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.aldevex.config.AppConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;

/**
 * Draws the map's listing markers: a rounded label with a pointer at its bottom centre (a small dot
 * for mini pins), with the price or cluster count and an optional corner badge.
 */
public class MapMarkerUtil {

    /**
     * Each badge is drawn as its letter inside the badge disc.
     */
    public enum Badge {
        Favorite("F"), OpenHouse("O"), New("N"), PriceReduced("R");

        final String letter;

        Badge(String letter) {
            this.letter = letter;
        }
    }

    /** The blank marker in the colour; a previously selected one is paler. */
    public static Bitmap getDynamicMarker(Resources res, int color, boolean isMiniPin, boolean previouslySelected) {
        // Sizes are in dp scaled by density, e.g. at density 2 a full marker is 80×60 px and a
        // mini pin is 28×36 px.
        float d = res.getDisplayMetrics().density;
        int width = (int) (d * (isMiniPin ? 14 : 40)), height = (int) (d * (isMiniPin ? 18 : 30));
        // A previously selected marker keeps its RGB but gets alpha 150 of 255.
        return drawMarker(width, height, previouslySelected ? Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)) : color, d);
    }

    private static Bitmap drawMarker(int width, int height, int color, float d) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The pointer takes the bottom 6 dp; at density 2 with height 60, the pointer is 12 px and
        // the body is 48 px.
        float pointer = 6 * d, body = height - pointer;
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, width, body), 4 * d, 4 * d, Path.Direction.CW);
        // The triangle's base starts 1 px inside the body so the fill shows no seam; at width 80
        // it runs from x 28 to 52, with its tip at (40, 60).
        path.moveTo(width / 2f - pointer, body - 1);
        path.lineTo(width / 2f, height);
        path.lineTo(width / 2f + pointer, body - 1);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
        // The same path is drawn a second time as a 1 dp white stroke that outlines both body and
        // pointer.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d);
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    private static Paint textPaint(int color, Typeface typeface, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        // Centre alignment makes the x passed to drawText the middle of the text.
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private static void drawCentered(Canvas canvas, String text, Paint paint, float centerX, float centerY) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Text bounds are measured from the baseline, so subtracting their centre puts the glyphs'
        // visual middle at centerY, not the baseline.
        canvas.drawText(text, centerX, centerY - bounds.exactCenterY(), paint);
    }

    public static Bitmap drawTextOnMarker(Bitmap marker, String text, int textColor, boolean isSelected, Typeface typeface, boolean bold, float density) {
        // Copied as mutable because the source bitmap may be immutable and a Canvas needs a
        // mutable one.
        Bitmap result = marker.copy(Bitmap.Config.ARGB_8888, true);
        // Selection forces black text whatever colour is passed.
        Paint paint = textPaint(isSelected ? Color.BLACK : textColor, bold ? Typeface.create(typeface, Typeface.BOLD) : typeface, 11 * density);
        drawCentered(new Canvas(result), text, paint, result.getWidth() / 2f, (result.getHeight() - 6 * density) / 2f);
        return result;
    }

    /** The marker widened to the price text, with the text on it. */
    public static Bitmap drawPriceMarker(Bitmap marker, String text, int textColor, boolean isSelected, Typeface typeface, float scale) {
        Paint paint = textPaint(isSelected ? Color.BLACK : textColor, typeface, 12 * scale);
        // The marker widens to fit text plus 12·scale of margin, e.g. 100 px text at scale 2 gives
        // 124 px, or the marker's own width if that is larger.
        int width = Math.max(marker.getWidth(), (int) (paint.measureText(text) + 12 * scale));
        Bitmap result = Bitmap.createBitmap(width, marker.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The whole marker, pointer included, is stretched into the new width.
        canvas.drawBitmap(marker, null, new Rect(0, 0, width, marker.getHeight()), null);
        drawCentered(canvas, text, paint, width / 2f, (marker.getHeight() - 6 * scale) / 2f);
        return result;
    }

    /** The marker with the cluster's count in a white disc. */
    public static Bitmap drawClusterMarker(Bitmap marker, String text, Typeface typeface, boolean isMiniPin, float scale) {
        Bitmap result = marker.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // The disc sits at the body's centre, 2·scale inside its smaller half-size; for 80×60 at
        // scale 2, cy = 24 and radius = min(24, 40) − 4 = 20.
        float cy = (result.getHeight() - 6 * scale) / 2f, radius = Math.min(cy, result.getWidth() / 2f) - 2 * scale;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(result.getWidth() / 2f, cy, radius, paint);
        // Mini pins get the white disc but no count.
        if (!isMiniPin) {
            drawCentered(canvas, text, textPaint(Color.BLACK, typeface, 11 * scale), result.getWidth() / 2f, cy);
        }
        return result;
    }

    /** A copy with room at the top right for a badge disc with the badge's letter. */
    public static Bitmap addBadge(Bitmap marker, Badge badge, int badgeColor, float scale) {
        float radius = 7 * scale;
        int pad = (int) radius;
        // The result grows by the radius in both directions, e.g. 80×60 at scale 2 becomes 94×74,
        // and the marker is drawn shifted down by that amount.
        Bitmap result = Bitmap.createBitmap(marker.getWidth() + pad, marker.getHeight() + pad, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(marker, 0, pad, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(badgeColor);
        // The disc's centre is one radius from the top and right edges, so it touches both.
        canvas.drawCircle(result.getWidth() - radius, radius, radius, paint);
        drawCentered(canvas, badge.letter, textPaint(Color.WHITE, Typeface.DEFAULT_BOLD, 9 * scale), result.getWidth() - radius, radius);
        return result;
    }

    /** The legend's pin of a map theme, with its bounds set. */
    public static Drawable getPinDrawable(Resources res, int themeId, boolean previouslySelected) {
        // Gray is kept when the theme list is missing or no theme matches the id.
        int color = Color.GRAY;
        ThemeList themes = AppConfig.getInstance().getThemeList("mraPropertyThemeList");
        if (themes != null) {
            // The first theme with a matching id wins.
            for (ThemeItem item : themes.getThemes().values()) {
                if (item.getId() == themeId) {
                    color = item.getColor(ThemeItem.ColorType.BACKGROUND);
                    break;
                }
            }
        }
        BitmapDrawable drawable = new BitmapDrawable(res, getDynamicMarker(res, color, true, previouslySelected));
        // The bounds are set here so callers can draw the drawable without sizing it themselves.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /** One listing's price marker in its theme colour. */
    public static Bitmap createMarkerBitmap(HomeAnnotation annotation, Typeface typeface, Resources res) {
        // The density is also used as the text scale.
        float d = res.getDisplayMetrics().density;
        return drawPriceMarker(getDynamicMarker(res, annotation.getBackgroundColor(false), false, false),
                annotation.getMapMarkerPrice(), Color.WHITE, false, typeface, d);
    }
}
