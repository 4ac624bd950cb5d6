/*
 * A FrameLayout that inflates the balloon layout into itself and holds one caller-supplied view in
 * a content container. It shows either the top or the bottom pointer arrow and sends taps to a
 * dedicated clickable container. initViews runs from the constructor and fills the view fields
 * that every other method uses. Setting content also hooks any WebImagePager inside it, so image
 * taps reach the same listener as the container.
 */
package com.aldevex.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.widgets.WebImagePager;

/**
 * Basic view class for our custom map balloon with pointer arrow and clickable area
 */
public class MapBalloonView extends FrameLayout {

    public enum PointerPosition {
        TOP, BOTTOM
    }

    protected ViewGroup topContainer;
    protected ViewGroup clickContainer;
    protected ViewGroup contentContainer;
    protected ImageView topArrow;
    protected ImageView bottomArrow;

    public MapBalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    protected void initViews(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // give a little padding so that the drop shadow of the balloon shows fully
        float widthOffsetDp = 10;
        // 10 dp becomes pixels by scaling with density, e.g. 20 px on each side at density 2.0.
        int widthOffset = Math.round(widthOffsetDp * metrics.density);
        this.setPadding(widthOffset, 0, widthOffset, 0);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because this view is passed as the root, the layout is attached to the balloon, and the
        // lookups below search its new children.
        View inflatedView = inflater.inflate(ResourceIds.map_balloon, this);
        topContainer = (ViewGroup)inflatedView.findViewById(IdRes.balloon_top_container);
        clickContainer = (ViewGroup)inflatedView.findViewById(IdRes.balloon_click_container);
        clickContainer.setClickable(true);
        contentContainer = (ViewGroup)inflatedView.findViewById(IdRes.balloon_content_container);
        topArrow = (ImageView)inflatedView.findViewById(IdRes.balloon_top_arrow);
        bottomArrow = (ImageView)inflatedView.findViewById(IdRes.balloon_bottom_arrow);
    }

    /**
     * Shows only the requested arrow and hides the other. The arrow's left padding is the offset
     * minus half its drawable width, rounded up: a 15 px arrow gives 8, so offset 100 becomes
     * padding 92. requestLayout is needed because only padding changed.
     */
    public void setPointerPosition(PointerPosition position, int balloonPointerOffset) {
        ImageView pointerToMakeVisible = null;
        if (position == PointerPosition.TOP) {
            pointerToMakeVisible = topArrow;
            bottomArrow.setVisibility(View.GONE);
        } else {
            pointerToMakeVisible = bottomArrow;
            topArrow.setVisibility(View.GONE);
        }
        pointerToMakeVisible.setVisibility(View.VISIBLE);
        Drawable arrowDrawable = pointerToMakeVisible.getDrawable();
        int arrowWidth = 0;
        // With no drawable the whole offset is used as padding.
        if (arrowDrawable != null) {
            arrowWidth = arrowDrawable.getIntrinsicWidth();
            arrowWidth = (arrowWidth + 1) / 2;
        }
        int adjustedOffset = balloonPointerOffset - arrowWidth;
        pointerToMakeVisible.setPadding(adjustedOffset, 0, 0, 0);
        requestLayout();
    }

    public View getContentView() {
        View contentView = null;
        if (contentContainer != null && contentContainer.getChildCount() > 0) {
            contentView = contentContainer.getChildAt(0);
        }
        return contentView;
    }

    /**
     * A null view is ignored. Otherwise earlier content is removed first, so the container holds
     * at most one child, which getContentView returns.
     */
    public void setContentView(View contentView) {
        if (contentView != null && contentContainer != null) {
            contentContainer.removeAllViews();
            LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentContainer.addView(contentView, layoutParams);
            setImagePagerListener(contentContainer);
        }
    }

    /**
     * Searches the subtree depth first. A pager's own children are not searched.
     */
    protected void setImagePagerListener(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebImagePager) {
                WebImagePager imagePager = (WebImagePager)child;
                imagePager.setOnImageClickListener(new WebImagePager.OnImageClickListener() {
                    @Override
                    public void onImageClick(WebImagePager clickedPager, final int onPagerIndex) {
                        // forward image clicks to the handler set on clickContainer
                        clickContainer.performClick();
                    }
                });
            } else if (child instanceof ViewGroup) {
                setImagePagerListener((ViewGroup)child);
            }

        }
    }

    /**
     * The listener is attached to clickContainer, not to the balloon itself. Only taps in that
     * area, plus image taps forwarded from pagers, invoke it.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.clickContainer.setOnClickListener(onClickListener);
    }
}
