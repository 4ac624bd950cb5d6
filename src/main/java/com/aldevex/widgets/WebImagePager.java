/*
 * Shows a horizontally swipeable row of remote images given as URL strings, reusing three child
 * WebImage views (current, previous and next) laid side by side with a gap between them. Touches
 * reach onInterceptTouchEvent and a GestureDetector. Drags add to dragOffset through dragBy, which
 * moves the images by translating the canvas in drawChild, loads the neighbour URL that is coming
 * into view, and pulls an edge glow at either end. A release or fling calls setCurrentImage, which
 * starts the scroller. computeScroll feeds each scroller position back through dragBy and, once
 * the animation ends, posts settleRunnable to swap views and load the current URL. setScrollState
 * moves between IDLE, DRAGGING and SETTLING, firing listener callbacks and fading the optional "n
 * of m" count overlay; the three image views exist only after onFinishInflate, which every method
 * using them needs to have run.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.EdgeEffectCompat;
import androidx.core.widget.ScrollerCompat;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import com.aldevex.FragmentWebViewClient;
import com.aldevex.IdRes;
import com.aldevex.util.DrawableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class WebImagePager extends ViewGroup
{
	protected static final String TAG = WebImagePager.class.getSimpleName();
	/**
	 * Static, so setImageCountFormat on any pager changes the text of every pager. The format gets
	 * the 1-based position and then the total, giving for example 3 of 7 for index 2 in a list of
	 * seven URLs.
	 */
	private static String imageCountFormat = "%d of %d";
	
	/**
	 * Only setScrollState assigns the field holding this state, so the listener and overlay side
	 * effects of a change all happen in one place.
	 */
	protected enum ScrollState
	{
		IDLE,
		DRAGGING,
		SETTLING
	}

	/**
	 * Called from setCurrentImage with the target index as soon as a move starts, before any
	 * animated scroll has settled.
	 */
	public interface OnImageChangeListener
	{
		void onImageChanged(WebImagePager imagePager, int imageNumber);
	}
	
	public interface OnImageClickListener
	{
		void onImageClick(WebImagePager imagePager, int imageNumber);
	}
	
	/**
	 * onFling2 and onScroll2 fire before the pager checks scrollEnabled, so they are reported even
	 * while scrolling is switched off.
	 */
	public interface OnImageScrollListener
	{
		void onDragStart();

		void onFling2(float velocityX, float velocityY);

		/*
		 * Called on every scroll gesture event. Unlike onDragStart, which fires once when dragging begins,
		 * this fires for each new portion scrolled.
		 */
		void onScroll2(MotionEvent e1, MotionEvent e2);

		/**
		 * Fires when the state goes from SETTLING to IDLE, which also happens when a new touch
		 * interrupts a settle animation.
		 */
		void onScrollSettled();
	}
	
	/**
	 * Reused by showImageCount to read the alpha a running animation has reached, without
	 * allocating a new object each time.
	 */
	private Transformation transformation;
	
	protected Context context;

	/**
	 * shiftImages rotates these three references, so each field names a screen slot rather than a
	 * fixed child view. onLayout puts the current slot at 0 and the others one page to the left
	 * and right.
	 */
	protected WebImage currentImage;
	protected WebImage previousImage;
	protected WebImage nextImage;
    protected TextView imageCountView;
	/**
	 * Position in this list is the page index, and only non-empty strings are ever added.
	 */
	protected final List<String> imageUrls = new ArrayList<>();
	protected boolean alwaysShowImageCount = false;
	protected boolean imageCountOverlayEnabled = false;
	protected boolean imageCountBound = false;
	protected boolean enableOverlayFade = true;
	protected boolean scrollEnabled = true;
	protected boolean use16BitColor = false;
	protected boolean preloadAdjacent = false;
	/**
	 * Gaps between the count view and the pager edges, used by onLayout. They are read from
	 * attributes only when the overlay is enabled in XML.
	 */
	private int imageCountPaddingLeft = 0, imageCountPaddingTop = 0, imageCountPaddingRight = 0, imageCountPaddingBottom = 0;
	/**
	 * During an animated scroll this moves one step each time shiftImages crosses a full page, not
	 * only when the animation ends.
	 */
	protected int currentIndex = 0;
	// index currently shown in the image count text
	protected int displayedIndex = 0;
	/**
	 * Pixel shift of the content from the page at currentIndex. Positive values reveal nextImage
	 * and negative values reveal previousImage.
	 */
	protected int dragOffset;
	/**
	 * Posted by computeScroll once the scroller stops, so the view swap and the load run after the
	 * current frame.
	 */
	protected Runnable settleRunnable;

	protected double imageAspectRatio;
	protected float imageScaleFactor;
	protected Drawable loadingDrawable;
	protected Drawable errorDrawable;
	protected OnImageChangeListener imageChangeListener;
	protected OnImageScrollListener imageScrollListener;

	/**
	 * Loads the URLs on either side of index into the neighbour views and skips indexes outside
	 * the list, so at index 0 only the next view loads. The null checks cover calls made before
	 * onFinishInflate has created the views.
	 */
	private void preloadNeighbors(int index)
	{
		if (previousImage != null)
		{
			int i = index - 1;
			if(i >= 0 && i < imageUrls.size())
				previousImage.load(imageUrls.get(i));
		}
		
		if (nextImage != null)
		{
			int i = index + 1;
			if(i >= 0 && i < imageUrls.size())
				nextImage.load(imageUrls.get(i));
		}
	}
    
    /**
     * Sizes a count TextView so the widest expected text fits. It runs only when at least one
     * layout dimension is WRAP_CONTENT, then overwrites both dimensions with pixel values. The
     * view must already have layout params, since they are read without a null check.
     */
    public static void setupCountTextViewSize(final TextView countTextView)
    {
        if(countTextView == null)
            return;

        ViewGroup.LayoutParams params = countTextView.getLayoutParams();
        if(params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height != ViewGroup.LayoutParams.WRAP_CONTENT)
            return;

        Paint p = countTextView.getPaint();
        // Two-digit numbers in both slots stand for the widest text among counts below 100.
        String maxCountText = String.format(Locale.getDefault(), imageCountFormat, 99, 99);
        p.setTextSize(countTextView.getTextSize());
        Paint.FontMetrics fm = p.getFontMetrics();

        // Width is the rounded-up text width plus horizontal padding. Height is descent minus
        // ascent (ascent is negative) plus leading, plus vertical padding.
        params.width = (int)Math.ceil(p.measureText(maxCountText)) + countTextView.getPaddingLeft() + countTextView.getPaddingRight();
        params.height = Math.round(fm.descent - fm.ascent + fm.leading) + countTextView.getPaddingTop() + countTextView.getPaddingBottom();
        countTextView.setLayoutParams(params);
    }

	public void addImage(String url)
	{
		// -1 tells insertImage to append.
		insertImage(-1, url);
	}
	
	/**
	 * With index -1 the URL is appended; any other index goes to List.add, which throws outside
	 * 0..size. A null or empty URL is ignored. Only a redraw is requested, so no view loads the
	 * new URL here.
	 */
	public void insertImage(int index, String url)
	{
		if(url != null && url.length() > 0)
		{
			if(index != -1)
				imageUrls.add(index, url);
			else
				imageUrls.add(url);
			
			invalidate();
		}
	}
	
	/**
	 * Resets the index but leaves the child views and displayedIndex as they were.
	 */
	public void clearImages()
	{
		imageUrls.clear();
		currentIndex = 0;
	}

	public WebImagePager(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	@Override
	public void computeScroll()
	{
		// Works only while SETTLING, so finger drags never read the scroller.
		if(scrollState == ScrollState.SETTLING)
		{
			boolean needsInvalidate = scroller.computeScrollOffset();

			int prevScrollX = scroller.getCurrX();
			int prevScrollY = scroller.getCurrY();

			// The scroller works in absolute strip positions. Taking away the page position and
			// the current dragOffset gives the step that still needs to be applied. Example: width
			// 1000, spacing 10, currentIndex 2, dragOffset 300, scroller x 2400 gives 2400 − 2020
			// − 300 = 80, and dragBy raises dragOffset to 380.
			final int currentPageOffset = prevScrollX - getPageOffset(currentIndex) - dragOffset;
			if(currentPageOffset != 0)
				dragBy(currentPageOffset);
			
			// If the scroller has reached its end but still reports running, aborting it makes
			// isFinished true. One more frame is then scheduled, on which computeScrollOffset
			// returns false and the idle branch runs.
			if(needsInvalidate && prevScrollX == scroller.getFinalX() && prevScrollY == scroller.getFinalY())
			{
				scroller.abortAnimation();
				needsInvalidate = scroller.isFinished();
			}
			
			if(needsInvalidate)
			{
				ViewCompat.postInvalidateOnAnimation(this);
			}
			else if(scrollState != ScrollState.IDLE)
			{
				// Leaving SETTLING here stops the scroller, schedules the count fade-out and fires
				// onScrollSettled; settleRunnable then lines up the views.
				setScrollState(ScrollState.IDLE);
				post(settleRunnable);
			}
		}
	}
    
    /**
     * Copies the pager's current settings into a new view. Drawables are applied only when set, so
     * the view keeps its own defaults otherwise. Setters called after inflation do not reach views
     * already made.
     */
    protected WebImage createImage(Context context)
    {
        WebImage wi = new WebImage(context);
        wi.setImageAspectRatio(imageAspectRatio);
        wi.setImageScaleFactor(imageScaleFactor);
        wi.setUse16BitColor(use16BitColor);
        if (loadingDrawable != null)
            wi.setLoadingDrawable(loadingDrawable);
        if(errorDrawable != null)
            wi.setErrorDrawable(errorDrawable);
        return wi;
    }

    @Override
	public void draw(Canvas canvas)
	{
		// Children are drawn first so the edge glows paint on top of the images.
		super.draw(canvas);
		
		boolean needsInvalidate = false;

		// The left effect is rotated 270° so its glowing edge runs down the left side. Because of
		// the rotation, setSize takes the height and width swapped.
		if(!leftEdgeEffect.isFinished())
		{
			final int restoreCount = canvas.save();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();
			final int width = getWidth();
			canvas.rotate(270);
			canvas.translate(-height + getPaddingTop(), 0);
			leftEdgeEffect.setSize(height, width);
			needsInvalidate |= leftEdgeEffect.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}

		if(!rightEdgeEffect.isFinished())
		{
			final int restoreCount = canvas.save();
			final int width = getWidth();
			final int height = getHeight() - getPaddingTop() - getPaddingBottom();
			// Rotating 90° and translating by −width moves the glow onto the right edge.
			canvas.rotate(90);
			canvas.translate(-getPaddingTop(), -width);
			rightEdgeEffect.setSize(height, width);
			needsInvalidate |= rightEdgeEffect.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}

		// EdgeEffect.draw returns true while the glow still needs frames, so another frame is
		// requested until both glows finish.
		if(needsInvalidate)
		{
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		boolean drawn;
		
		// Only WebImage children are shifted by −dragOffset, which keeps the count overlay fixed
		// while the images slide. A positive offset moves them left, bringing nextImage into view.
		if(child instanceof WebImage)
		{
			canvas.save();
			canvas.translate(-dragOffset, 0);
			drawn = super.drawChild(canvas, child, drawingTime);
			canvas.restore();
		}
		else
		{
			drawn = super.drawChild(canvas, child, drawingTime);
		}
		
		return drawn;
	}

	/**
	 * Left edge of a page in the virtual strip used by the scroller. For example, width 1000,
	 * spacing 10 and index 3 give 3030.
	 */
	protected final int getPageOffset(int index)
	{
		return (getWidth() + imageSpacing) * index;
	}

    protected GestureDetectorCompat gestureDetector;
	protected ScrollerCompat scroller;
	/**
	 * Position of the last ACTION_DOWN. onInterceptTouchEvent measures total movement from it.
	 */
	protected float downX;
	protected float downY;
	protected int touchSlop;
	protected EdgeEffectCompat leftEdgeEffect;
	protected EdgeEffectCompat rightEdgeEffect;
    protected int imageSpacing;
	protected ScrollState scrollState = ScrollState.IDLE;

	/**
	 * Only IDLE can change, to DRAGGING; any other state is returned unchanged. The move counts as
	 * horizontal when |x| is over touchSlop and also over |y| − touchSlop, so fairly diagonal
	 * moves still start a drag. With touchSlop 8, x 10 and y 15 drags, but x 10 and y 20 does not.
	 */
	protected ScrollState determineScrollState(ScrollState current, float x, float y)
	{
		ScrollState scrollState = current;
		
		if(scrollState == ScrollState.IDLE)
		{
			final float xDiff = Math.abs(x);
			final float yDiff = Math.abs(y);

			if(xDiff > yDiff - touchSlop && xDiff > touchSlop)
			{
				scrollState = ScrollState.DRAGGING;
			}
		}
		
		return scrollState;
	}

	protected void dragBy(int dragBy)
	{
		// A positive delta moves toward the next page.
		dragOffset += dragBy;
		final int width = getWidth();

		// Past a full page plus spacing, shiftImages swaps views and rebases the offset, so the
		// checks below compare against the new current page.
		if(Math.abs(dragOffset) > width + imageSpacing)
		{
			shiftImages();
		}

		String targetImageUrl = null;
		WebImage targetImage;

		// At the first page pulling back, or at the last page pulling forward, the offset is held
		// at 0 and the glow gets the pull as a fraction of the width. An empty list also lands in
		// these branches, so no URL lookup happens.
		if(currentIndex == 0 && dragOffset < 0)
		{
			final float amountPulled = (float) Math.abs(dragOffset) / (float) width;
			leftEdgeEffect.onPull(amountPulled);
			dragOffset = 0;
		}
		else if(currentIndex >= imageUrls.size() - 1 && dragOffset > 0)
		{
			final float amountPulled = (float) dragOffset / (float) width;
			rightEdgeEffect.onPull(amountPulled);
			dragOffset = 0;
		}
		else
		{
			// Loads the neighbour being revealed only when that view does not already hold the
			// URL, so each move event does not start a new load.
			targetImage = dragOffset < 0 ? previousImage : nextImage;

			if(dragOffset > 0 && currentIndex < imageUrls.size() - 1)
			{
				targetImageUrl = imageUrls.get(currentIndex + 1);
			}
			else if(dragOffset < 0 && currentIndex > 0)
			{
				targetImageUrl = imageUrls.get(currentIndex - 1);
			}
			
			if (targetImageUrl != null && !targetImageUrl.equals(targetImage.getImageUrl()))
			{
				if (scrollState == ScrollState.SETTLING)
				{
					targetImage.load(targetImageUrl);
				}
				else
				{
					targetImage.load(targetImageUrl);
				}
			}
		}
		
		// The count previews where a release would land: past half the width the neighbour is
		// shown. With width 1000, an offset of 600 shows the next index and 400 shows the current
		// one.
		int index = currentIndex;

		if (dragOffset < 0 && -dragOffset > width / 2)
		{
			index--;
		}
		else if (dragOffset > 0 && dragOffset > width / 2)
		{
			index++;
		}
		
		updateImageCountText(index);

		invalidate();
	}

	public int getCurrentImage()
	{
		// Returns the index into the URL list, not a view.
		return currentIndex;
	}

	public Drawable getErrorDrawable()
	{
		return errorDrawable;
	}
	
	public double getImageAspectRatio()
	{
		return imageAspectRatio;
	}
	
	public int getImageCount()
	{
		return imageUrls.size();
	}
	
	public Drawable getLoadingDrawable()
	{
		return loadingDrawable;
	}

	/**
	 * Hides the count only when the overlay is on, not pinned visible, exists, there is more than
	 * one image and it is on screen. With fading, a 1-second alpha animation starts after
	 * startOffset ms; fillAfter keeps it transparent until the end listener sets INVISIBLE.
	 * Without fading, the view is hidden after startOffset ms.
	 */
	protected void hideImageCountDelayed(int startOffset)
	{
		if(imageCountOverlayEnabled &&
			!alwaysShowImageCount &&
			imageCountView != null &&
			imageUrls.size() > 1 &&
			imageCountView.isShown())
		{
			if(enableOverlayFade)
			{
				Animation fadeOutAnimation = new AlphaAnimation(1, 0);
				fadeOutAnimation.setDuration(1000);
				fadeOutAnimation.setStartOffset(startOffset);
				fadeOutAnimation.setFillAfter(true);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						imageCountView.setVisibility(View.INVISIBLE);
					}
	
					@Override
					public void onAnimationRepeat(Animation animation) { }
					
					@Override
					public void onAnimationStart(Animation animation) { }
				});
	
				// Clearing first cancels a fade-in still running from showImageCount.
				imageCountView.clearAnimation();
				imageCountView.startAnimation(fadeOutAnimation);
			}
			else
			{
				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						imageCountView.setVisibility(View.INVISIBLE);
					}
				}, startOffset);
			}
		}
	}

	protected void init(Context context)
	{
		// A ViewGroup skips its own draw by default, and draw here has to paint the edge glows.
		this.setWillNotDraw(false);
		
		this.context = context;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.gestureDetector = new GestureDetectorCompat(context, new GestureListener());
		this.scroller = ScrollerCompat.create(context);
		this.transformation = new Transformation();
		this.leftEdgeEffect = new EdgeEffectCompat(context);
		this.rightEdgeEffect = new EdgeEffectCompat(context);
		// Default gap of 4dp; at density 2.0 that is 8px. The constructor calls init before
		// reading the spacing attribute, so the attribute overrides this value.
		this.imageSpacing = (int) (4 * context.getResources().getDisplayMetrics().density);
		
		// shiftImages handles any offset still a full page or more, then the current view is made
		// to show the URL at currentIndex if it does not already.
		settleRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				shiftImages();
				
				String targetImageUrl = imageUrls.get(currentIndex);

				if(targetImageUrl != null && !targetImageUrl.equals(currentImage.getImageUrl()))
				{
					currentImage.load(targetImageUrl);
					invalidate();
				}
			}
		};
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Returning true keeps the detector sending the rest of the gesture. Setting IDLE also
		 * stops a running settle animation.
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			setScrollState(ScrollState.IDLE);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			if (imageScrollListener != null)
				imageScrollListener.onFling2(velocityX, velocityY);
			
			// Positive X velocity means the finger moved right, which goes to the previous page.
			// touchSlop is compared against velocities here as a small bias toward horizontal.
			// Once this moves the state to SETTLING, onTouchEvent skips its release snapping.
			boolean handled = false;
			
			if (scrollEnabled)
			{
				final float xDiff = Math.abs(velocityX);
				final float yDiff = Math.abs(velocityY);
	
				if (xDiff > yDiff - touchSlop)
				{
					if (velocityX > 0)
					{
						showPreviousImage();
					}
					else
					{
						showNextImage();
					}
					
					handled = true;
				}
			}
			
			return handled;
		}
	
		/**
		 * distanceX is the previous x minus the current x, so moving the finger left gives a
		 * positive distance and reveals the next page. The int cast drops fractional pixels.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (imageScrollListener != null)
				imageScrollListener.onScroll2(e1, e2);
			
			boolean handled = false;
	
			if (scrollEnabled)
			{
				setScrollState(determineScrollState(scrollState, distanceX, distanceY));
	
				if (scrollState == ScrollState.DRAGGING)
				{
					dragBy((int)distanceX);
					handled = true;
				}
			}
			
			return handled;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Reports currentIndex even if a settle animation is in progress.
			if(imageClickListener != null)
				imageClickListener.onImageClick(WebImagePager.this, currentIndex);
			
			return true;
		}
	}

	protected OnImageClickListener imageClickListener;
	protected DrawableUtil.Alignment imageCountAlignment;

	/**
	 * Make this WebImagePager's current image render a different Drawable.
	 */
    public void setImageDrawable(Drawable drawable)
    {
        currentImage.setImageDrawable(drawable);
    }
    
    /**
	 * Make this WebImagePager's current image render a drawable resource and clear the image list.
	 * <p>
	 * To show a resource while the image is fetching, use setLoadingDrawable.
	 * </p>
     */
    public void setImageResource(int resourceId)
    {
		try
		{
	    	currentImage.setImageResource(resourceId);
		}
		catch (OutOfMemoryError e)
		{
			Timber.e(e, "Error setting image");
			return;
		}
		
    	clearImages();
    }

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Loads the current URL on each attach, plus neighbours when preloading is on. This
		// depends on onFinishInflate having created the views.
		if(!imageUrls.isEmpty())
        {
			currentImage.load(imageUrls.get(currentIndex));

			if (preloadAdjacent)
				preloadNeighbors(currentIndex);
        }
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		final Context context = getContext();
		
		// Each view is added at index 0, so the final order is current, previous, next, then any
		// inflated children such as the count view, which is drawn last and so on top.
		nextImage = createImage(context);
		addView(nextImage, 0);
		
		previousImage = createImage(context);
		addView(previousImage, 0);

		currentImage = createImage(context);
		addView(currentImage, 0);
		
		imageCountBound = false;
		
		// Without a TextView with this id, the overlay is switched off whatever the XML attribute
		// said.
		final View imageCountView = findViewById(IdRes.image_count);
		if(imageCountView instanceof TextView)
		{
			setupImageCountView((TextView)imageCountView);
		}
		else
			imageCountOverlayEnabled = false;
	}

	/**
	 * Uses the same slope test as onScroll but on total movement since ACTION_DOWN. Once dragging
	 * it returns true, so later events go to onTouchEvent instead of a child.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		final int action = MotionEventCompat.getActionMasked(event);
		
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any settle animation through setScrollState.
			setScrollState(ScrollState.IDLE);
			// Record the start of the event
			downX = event.getX();
			downY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if(scrollEnabled)
            {
				final float xDiff = event.getX() - downX;
				final float yDiff = event.getY() - downY;
				final ScrollState oldScrollState = scrollState;
				final ScrollState newScrollState = determineScrollState(oldScrollState, xDiff, yDiff);
				
				setScrollState(newScrollState);
				
				if(newScrollState == ScrollState.DRAGGING)
				{
					// We will be handling this touch event, don't allow parent views to.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
            }
			break;
		case MotionEvent.ACTION_CANCEL:
			// Lets a scrolling parent intercept again once this gesture ends.
			getParent().requestDisallowInterceptTouchEvent(false);
			break;

		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		
		return scrollState == ScrollState.DRAGGING;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Converts parent bounds to local ones, so r and b become width and height.
		r -= l;
		b -= t;
		l = t = 0;
		
		currentImage.layout(l, t, r, b);
		// The side views sit one width plus spacing away. With width 1000 and spacing 8, previous
		// spans −1008..−8 and next spans 1008..2008.
		previousImage.layout(l - imageSpacing - r, t, l - imageSpacing, b);
		nextImage.layout(l + imageSpacing + r, t, l + imageSpacing + r * 2, b);
		
		// imageCountAlignment is null when the overlay was disabled in XML, and the count view is
		// then left unpositioned.
		if(imageCountView != null && imageCountAlignment != null)
		{
			int startImageCountLeft, startImageCountTop;
			int endImageCountLeft, endImageCountTop;

			if(imageCountAlignment == DrawableUtil.Alignment.TOP_LEFT)
			{
				startImageCountLeft = imageCountPaddingLeft;
				startImageCountTop = imageCountPaddingTop;
				endImageCountLeft = imageCountView.getMeasuredWidth() + imageCountPaddingLeft;
				endImageCountTop = imageCountView.getMeasuredHeight() + imageCountPaddingTop;
			}
			else if(imageCountAlignment == DrawableUtil.Alignment.BOTTOM_LEFT)
			{
				startImageCountLeft = imageCountPaddingLeft;
				startImageCountTop = b - imageCountView.getMeasuredHeight() - imageCountPaddingBottom;
				endImageCountLeft = imageCountView.getMeasuredWidth() + imageCountPaddingLeft;
				endImageCountTop = b - imageCountPaddingBottom;
			}
			else if(imageCountAlignment == DrawableUtil.Alignment.TOP_RIGHT)
			{
				startImageCountLeft = r - imageCountView.getMeasuredWidth() - imageCountPaddingRight;
				startImageCountTop = imageCountPaddingTop;
				endImageCountLeft = r - imageCountPaddingRight;
				endImageCountTop = imageCountView.getMeasuredHeight() + imageCountPaddingTop;
			}
			else
			{
				startImageCountLeft = r - imageCountView.getMeasuredWidth() - imageCountPaddingRight;
				startImageCountTop = b - imageCountView.getMeasuredHeight() - imageCountPaddingBottom;
				endImageCountLeft = r - imageCountPaddingRight;
				endImageCountTop = b - imageCountPaddingBottom;
			}

			imageCountView.layout(startImageCountLeft, startImageCountTop, endImageCountLeft, endImageCountTop);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With a positive aspect ratio and at least one constrained dimension, the size follows
		// that ratio. With ratio 1.5, width exactly 900 and height at most 800, the width becomes
		// 900, the height becomes round(900/1.5) = 600, and the result is 900×600.
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int width = widthSize;
		int height = heightSize;
		
		// Calculate a width/height based on aspect ratio
		if(imageAspectRatio > 0 && !(widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED))
		{
			// try to keep height and calc width
			if (heightMode != MeasureSpec.UNSPECIFIED)
			{
				width = (int) Math.round(imageAspectRatio * (double) height);

				// but make sure we don't exceed the bounds of the max width
				if (widthSize > 0)
					width = Math.min(widthSize, width);
			}

			// try to keep width and calculate height
			if (widthMode != MeasureSpec.UNSPECIFIED)
			{
				height = (int) Math.round((double) widthSize / imageAspectRatio);

				// but ensure it's less than the maximum
				if (heightSize > 0)
					height = Math.min(heightSize, height);
			}

			// Enforce the aspect ratio. Determine if the width or height should be more precise.
			double aspectRatio = (double) width / (double) height;
			
			// If the target ratio is narrower than the computed box, the width shrinks to fit;
			// otherwise the height is recomputed from the width. Either way, neither dimension
			// grows past the bounds found above.
			if(imageAspectRatio < aspectRatio)
			{
				width = (int) Math.round((double) height * imageAspectRatio);
			}
			else
			{
				height = (int) Math.round((double) width / imageAspectRatio);
			}
			
			final int widthResult = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			final int heightResult = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
			
			currentImage.measure(widthResult, heightResult);
			previousImage.measure(widthResult, heightResult);
			nextImage.measure(widthResult, heightResult);
		}
		else
		{
			// Without a ratio, the children get the parent's specs and the pager takes the current
			// view's size.
			currentImage.measure(widthMeasureSpec, heightMeasureSpec);
			previousImage.measure(widthMeasureSpec, heightMeasureSpec);
			nextImage.measure(widthMeasureSpec, heightMeasureSpec);
			
			width = currentImage.getMeasuredWidth();
			height = currentImage.getMeasuredHeight();
		}
		
		if(imageCountView != null)
		{
			// Measure the image count view at exactly the size of its layout params
			final ViewGroup.LayoutParams lpImageCountView = imageCountView.getLayoutParams();
			// Measured exactly at its layout-param sizes, which setupCountTextViewSize sets to
			// pixel values when one of them was wrap_content.
			final int imageCountViewWidthSpec = MeasureSpec.makeMeasureSpec(lpImageCountView.width, MeasureSpec.EXACTLY);
			final int imageCountViewHeightSpec = MeasureSpec.makeMeasureSpec(lpImageCountView.height, MeasureSpec.EXACTLY);
			imageCountView.measure(imageCountViewWidthSpec, imageCountViewHeightSpec);
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The detector runs first, so a successful fling has already moved the state to SETTLING
		// and the snapping below is skipped.
		boolean handled = gestureDetector.onTouchEvent(ev);

		final int action = MotionEventCompat.getActionMasked(ev);
		
		// Handle drag end
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			if(scrollState == ScrollState.DRAGGING)
            {
				final int width = getWidth();
		
				// Less than half a width springs back to the current page; otherwise it goes to
				// the neighbour in the drag direction. With width 1000, an offset of −600 goes to
				// currentIndex − 1.
				if(Math.abs(dragOffset) < width / 2)
				{
					setCurrentImage(currentIndex, true);
				}
				else
				{
					setCurrentImage(dragOffset > 0 ? currentIndex + 1 : currentIndex - 1, true);
				}
				
				// The non-short-circuit | makes sure both glows are released.
				if(leftEdgeEffect.onRelease() | rightEdgeEffect.onRelease())
		        {
					ViewCompat.postInvalidateOnAnimation(this);
		        }
            }
		}
		
		// Returns true while dragging so the event stream keeps coming even if the detector did
		// not consume this event.
		return handled || scrollState == ScrollState.DRAGGING;
	}
	
	protected void shiftImages()
	{
		final int width = getWidth();
		
		// When the offset reaches a full page plus spacing, the neighbour on the drag side becomes
		// current and the old current view takes that neighbour's slot. The offset is rebased:
		// with width 1000 and spacing 8, an offset of 1010 becomes index + 1 with offset 2.
		if(Math.abs(dragOffset) >= width + imageSpacing)
		{
			final WebImage oldCurrent = currentImage;
			
			if(dragOffset < 0)
			{
				currentIndex--;
				currentImage = previousImage;
				previousImage = oldCurrent;
				dragOffset += width + imageSpacing;
			}
			else
			{
				currentIndex++;
				currentImage = nextImage;
				nextImage = oldCurrent;
				dragOffset -= width + imageSpacing;
			}
			
			updateImageCountText(currentIndex);
			
			if (preloadAdjacent)
				preloadNeighbors(currentIndex);
			
			// Calls onLayout directly with the current bounds so the swapped references move at
			// once, without waiting for a layout pass.
			onLayout(false, getLeft(), getTop(), getRight(), getBottom());
		}
	}

	public void setAlwaysShowImageCount(boolean alwaysShowImageCount)
	{
		// While this flag is true, showImageCount and hideImageCountDelayed do nothing, so the
		// view stays as set here.
		this.alwaysShowImageCount = alwaysShowImageCount;
		
		if(imageCountView != null)
		{
			imageCountView.setVisibility(View.VISIBLE);
			
			// Uses displayedIndex, so the text matches whatever the last drag or settle showed.
			String imageCountText = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
			imageCountView.setText(imageCountText);
		}
	}
	
	public void setEnableOverlayFade(boolean enableOverlayFade)
	{
		this.enableOverlayFade = enableOverlayFade;
	}
	
	public void setErrorDrawable(Drawable errorDrawable)
	{
		this.errorDrawable = errorDrawable;
	}
	
	public void setImageAspectRatio(double imageAspectRatio)
	{
		// Read only in onMeasure and createImage. Views that already exist keep the ratio they
		// were given.
		this.imageAspectRatio = imageAspectRatio;
	}

    /**
	 * Set image number alignment.
	 * @param imageCountAlignment a constant specified by {@link DrawableUtil.Alignment}
	 */
	public void setImageCountAlignment(DrawableUtil.Alignment imageCountAlignment)
	{
		this.imageCountAlignment = imageCountAlignment;
	}

	public void setImageCountFormat(String imageCountFormat)
	{
		// Sets the shared static format for every pager. It must accept two integers: position,
		// then total.
		WebImagePager.imageCountFormat = imageCountFormat;
	}
	
	/**
	 * Display the number of the image on this WebImagePager; also toggles the overlay fade.
	 */
	public void setImageCountOverlayEnabled(boolean enableImageCountOverlay)
	{
		// Also switches the fade, so call setEnableOverlayFade afterwards to mix the two.
		this.imageCountOverlayEnabled = enableImageCountOverlay;
		this.enableOverlayFade = enableImageCountOverlay;
	}

	/**
	 * Determines the space in pixels between WebImage renderer views. Default value: 4dp.
	 */
	public void setImageSpacing(int padding)
	{
		// Applies from the next layout and page-offset calculation.
		this.imageSpacing = padding;
	}
	
	/**
	 * Make this WebImagePager's images render a loading drawable before their image content
	 * has been fetched and decoded.
	 */
	public void setLoadingDrawable(Drawable loadingDrawable)
	{
		this.loadingDrawable = loadingDrawable;
	}

	public void setOnImageChangeListener(OnImageChangeListener imageChangeListener)
	{
		this.imageChangeListener = imageChangeListener;
	}

	public void setOnImageClickListener(OnImageClickListener clickListener)
	{
		this.imageClickListener = clickListener;
	}

	/**
	 * Fire events whenever this WebImagePager is scrolled.
	 */
	public void setOnImageScrollListener(OnImageScrollListener imageScrollListener)
	{
		this.imageScrollListener = imageScrollListener;
	}

	/**
	 * Changes the ScaleType of the WebImagePager.
	 */
	public void setScaleType(ImageView.ScaleType scaleType)
	{
		currentImage.setScaleType(scaleType);
		previousImage.setScaleType(scaleType);
		nextImage.setScaleType(scaleType);
	}

    public void setCurrentImage(final int imageNumber, boolean animate)
    {
        // An index outside the list is ignored without notifying the listener.
        if(imageNumber >= 0 && imageUrls.size() > imageNumber)
        {
            if (animate && getWidth() > 0)
            {
                // Scroll to destination image
                final int curX = getPageOffset(currentIndex) + dragOffset;
                final int destX = getPageOffset(imageNumber) - curX;
                // 100 ms per page, held between 500 and 2000 ms: 3 pages take 500 ms, 12 take 1200
                // ms and 30 take 2000 ms.
                final int duration = Math.min(2000, Math.max(500, Math.abs(imageNumber - currentIndex) * 100));
                scroller.startScroll(curX, 0, destX, 0, duration);
                setScrollState(ScrollState.SETTLING);
            }
            else
            {
                // Without animation, or before the first layout when the width is 0, the target is
                // loaded straight into the current view and the offset is reset. Neighbour views
                // are not loaded here.
                setScrollState(ScrollState.IDLE);
                String imageUrl = imageUrls.get(imageNumber);
                currentImage.load(imageUrl);
                currentIndex = imageNumber;
                dragOffset = 0;
                updateImageCountText(imageNumber);
            }

            invalidate();

            // Fires at once with the target index, before any animation finishes.
            if(imageChangeListener != null)
                imageChangeListener.onImageChanged(this, imageNumber);
        }
    }

	public void showNextImage()
	{
		setCurrentImage(currentIndex + 1, true);
	}

	public void showPreviousImage()
	{
		setCurrentImage(currentIndex - 1, true);
	}
	
	protected void updateImageCountText(int imageCountNumText)
	{
		// Skips the update when unchanged to avoid extra setText calls. displayedIndex still
		// changes without a view, so showImageCount uses it later. The total is the current list
		// size.
		if (imageCountNumText != displayedIndex)
		{
			displayedIndex = imageCountNumText;
			
			if(imageCountView != null)
			{
				// imageCountText is 0 based but we want to display it 1 based
				String imageCountText = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
				imageCountView.setText(imageCountText);
			}	
		}
	}
	
	/**
	 * Side effects happen only on transitions. SETTLING to IDLE stops the scroller, schedules a
	 * fade-out after 1 second and reports settling. Entering DRAGGING from another state shows the
	 * count and reports the drag start. Entering SETTLING has no extra effect.
	 */
	protected void setScrollState(ScrollState newState)
	{
		switch(newState)
		{
			case IDLE:
				if (scrollState == ScrollState.SETTLING)
				{
					scroller.abortAnimation();
					hideImageCountDelayed(1000);

					if(imageScrollListener != null)
						imageScrollListener.onScrollSettled();
				}
				break;
			
			case DRAGGING:
				if (scrollState != ScrollState.DRAGGING)
				{
					showImageCount();
					
					if(imageScrollListener != null)
						imageScrollListener.onDragStart();
				}
				break;
		}
		
		scrollState = newState;
	}
	
    /**
     * The count starts INVISIBLE and appears when a drag begins. Sizing reads the layout params,
     * so the view needs them before this call.
     */
    public void setupImageCountView(TextView imageCountView)
    {
        this.imageCountView = imageCountView;
        imageCountView.setClickable(false);
        imageCountView.setSingleLine(true);
        imageCountView.setEllipsize(null);
        imageCountView.setVisibility(View.INVISIBLE);

        // Size the view from its existing LayoutParams.
        setupCountTextViewSize(imageCountView);
    }
	
	protected void showImageCount()
	{
		if(imageCountOverlayEnabled &&
			!alwaysShowImageCount &&
			imageCountView != null &&
			imageUrls.size() > 1)
		{
			String imageCountText = String.format(Locale.getDefault(), imageCountFormat, displayedIndex + 1, imageUrls.size());
			imageCountView.setText(imageCountText);
			imageCountView.setVisibility(View.VISIBLE);

			if(enableOverlayFade)
			{
				// Starts from the alpha an interrupted fade-out had reached, so the overlay does
				// not jump back to fully transparent.
				float startAlpha = 0;
	
				final Animation existingAnimation = imageCountView.getAnimation();
	
				if(existingAnimation != null)
				{
					existingAnimation.getTransformation(imageCountView.getDrawingTime(),
						transformation);
	
					startAlpha = transformation.getAlpha();
				}
	
				Animation showOverlayAnimation = new AlphaAnimation(startAlpha, 1);
				showOverlayAnimation.setDuration(1000);
				showOverlayAnimation.setFillAfter(true);
	
				imageCountView.clearAnimation();
				imageCountView.startAnimation(showOverlayAnimation);
			}
		}
	}

	public WebImagePager(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);

		// Overlay and fade default to on, while preloading and 16-bit colour default to off.
		final TypedArray a = context.obtainStyledAttributes(attrs, FragmentWebViewClient.WebImagePager, defStyle, 0);
		imageCountOverlayEnabled = a.getBoolean(FragmentWebViewClient.WebImagePager_imageCountOverlayEnabled, true);
		enableOverlayFade = a.getBoolean(FragmentWebViewClient.WebImagePager_enableOverlayFade, true);
		imageCountBound = a.getBoolean(FragmentWebViewClient.WebImagePager_imageCountBound, false);
		use16BitColor = a.getBoolean(FragmentWebViewClient.WebImagePager_use16BitColor, false);
		preloadAdjacent = a.getBoolean(FragmentWebViewClient.WebImagePager_preloadAdjacent, false);
		imageAspectRatio = a.getFloat(FragmentWebViewClient.WebImagePager_imageAspectRatio, 0f);
		imageScaleFactor = a.getFloat(FragmentWebViewClient.WebImagePager_imageScaleFactor, 0f);

		if(imageCountOverlayEnabled)
		{
			imageCountPaddingLeft = a.getDimensionPixelOffset(FragmentWebViewClient.WebImagePager_imageCountPaddingLeft, 0);
			imageCountPaddingTop = a.getDimensionPixelOffset(FragmentWebViewClient.WebImagePager_imageCountPaddingTop, 0);
			imageCountPaddingRight = a.getDimensionPixelOffset(FragmentWebViewClient.WebImagePager_imageCountPaddingRight, 0);
			imageCountPaddingBottom = a.getDimensionPixelOffset(FragmentWebViewClient.WebImagePager_imageCountPaddingBottom, 0);
	
			// The value indexes DrawableUtil.ALIGNMENTS; the −1 default means no attribute was
			// given and gives bottom-right.
			int gravity = a.getInt(FragmentWebViewClient.WebImagePager_imageCountAlignment, -1);
			if (gravity >= 0)
			{
				imageCountAlignment = DrawableUtil.ALIGNMENTS[gravity];
			}
			else
			{
				// default when no alignment is given
				imageCountAlignment = DrawableUtil.Alignment.BOTTOM_RIGHT;
			}
		}
		
		Drawable loadingDrawable = a.getDrawable(FragmentWebViewClient.WebImagePager_loadingDrawable);

		if (loadingDrawable != null)
		{
			this.loadingDrawable = loadingDrawable;
		}
		
		Drawable errorDrawable = a.getDrawable(FragmentWebViewClient.WebImagePager_errorDrawable);
		
		if(errorDrawable != null)
		{
			this.errorDrawable = errorDrawable;
		}
		
		// init runs before the spacing attribute is read, so its 4dp value becomes that
		// attribute's default.
		init(context);

		imageSpacing = a.getDimensionPixelSize(FragmentWebViewClient.WebImagePager_imageSpacing, imageSpacing);
		// The TypedArray is returned to the pool only after the last attribute is read.
		a.recycle();
	}
}
