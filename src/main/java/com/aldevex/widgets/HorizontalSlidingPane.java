package com.aldevex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.core.widget.ScrollerCompat;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewGroupCompat;

import com.aldevex.R2;

import java.util.ArrayList;

import timber.log.Timber;

public class HorizontalSlidingPane extends ViewGroup implements GestureDetector.OnGestureListener {

	public interface OnPaneBackgroundClickedListener
	{
		/**
		 * Called when the pane background is clicked
		 * @param x The X coordinate location of the motion event
		 * @param y The Y coordinate location of the motion event
		 */
		public void onBackgroundClicked(int x, int y);
	}
	
	public interface OnPaneDraggedListener
	{
		/**
		 * Called when the user starts dragging the pane
		 * @param anchorIndex The index of the anchor the pane was at when dragging started
		 */
		public void onDragStarted(int anchorIndex);
		
		/**
		 * Called when the user releases the pane and it moves to the given anchor
		 * @param anchorIndex The index of the anchor the pane is moving to
		 */
		public void onDragSettled(int anchorIndex);
	}
	
	public interface OnPanePositionChangedListener
	{
		/**
		 * Called when the pane is moved to a new anchor position
		 * @param anchorIndex The index of the anchor the pane is moved to
		 */
		public void onPanePositionChanged(int anchorIndex);
	}
	
	public interface OnPaneSizeChangedListener
	{
		/**
		 * Called when the size of the pane changes
		 * @param newWidth The new pane width in pixels
		 * @param newHeight The new pane height in pixels
		 */
		public void onSizeChanged2(int newWidth, int newHeight);
	}

	private enum Direction
	{
		ANY,
		LEFT,
		RIGHT
	}
	
	private enum ScrollDirection
	{
		SCROLL_NONE,
		SCROLL_VERTICAL,
		SCROLL_HORIZONTAL
	}
	
	private enum ScrollState
	{
		IDLE,
		DRAGGING,
		SETTLING,
		IGNORE_EVENT
	}
	
	private static final String TAG = HorizontalSlidingPane.class.getSimpleName();	
	
	private View contentView;
	
	private GestureDetectorCompat gestureDetector;
	private int handleOverlap;
	private View handleView;

	private View trailingView;
	private int handleResId;
	private int contentResId;
	
	private int handleWidth;
	private ArrayList<Float> anchorPoints;
	
	private int[] anchorPositions;
	ViewGroup slidingLayout;
	private LinearLayout.LayoutParams contentParams;
	private ScrollerCompat scroller;
	private boolean areViewsAnimating;
	private boolean pendingAnchorSnap;
	private boolean pendingBackgroundTap;
	private int paneBackgroundColor = 0;
	private int touchSlop;
	
	private int touchDownX;
	private int touchDownY;
	
	private ScrollState scrollState = ScrollState.IDLE;
	private Runnable settleRunnable;
	
	private int maxPosition;
	private int minPosition;
	
	private int leftDragLimit;
	private float leftDragMargin;
	
	private ScrollDirection scrollDirection;
	
	private OnPanePositionChangedListener positionListener;
	private OnPaneDraggedListener draggedListener;
	private OnPaneSizeChangedListener sizeChangedListener;
	private OnPaneBackgroundClickedListener backgroundClickListener;
	
	/**
	 * The current anchor the pane is at
	 */
	private int currentAnchorIndex;

	public HorizontalSlidingPane(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
	public HorizontalSlidingPane(final Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R2.styleable.HorizontalSlidingPanel, defStyle, 0);
        handleResId = typedArray.getResourceId(R2.styleable.HorizontalSlidingPanel_handle, 0);
        contentResId = typedArray.getResourceId(R2.styleable.HorizontalSlidingPanel_content, 0);
        
        if (contentResId == 0)
        {
        	throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        }
        
        if (handleResId == contentResId)
        {
        	throw new IllegalArgumentException("The content and handle attributes must refer to different children.");
        }
        
        paneBackgroundColor = typedArray.getColor(R2.styleable.HorizontalSlidingPanel_paneBackgroundColor, 0);
        
		// Parse the anchor points
        float density = context.getResources().getDisplayMetrics().density;
        String anchorValue = typedArray.getString(R2.styleable.HorizontalSlidingPanel_anchorPoints);
        setAnchorPoints(parseAnchorPoints(anchorValue, density));
        
        // Handle overlap is read as a dimension in pixels
        handleOverlap = (int)typedArray.getDimension(R2.styleable.HorizontalSlidingPanel_handleOverlap, 0);

        typedArray.recycle();
        
        currentAnchorIndex = 0;
        ViewGroupCompat.setMotionEventSplittingEnabled(this, false);
        
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop() / 2;

        scroller = ScrollerCompat.create(context);
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        
        settleRunnable = new Runnable() 
        {
			@Override
			public void run() 
			{
				int newAnchor = findNearestAnchor(slidingLayout.getLeft(), Direction.ANY);
				updateCurrentAnchor(newAnchor);
			}
		};
	}
	
	private int clampPosition(int toClamp)
	{
		// Clamps between the last anchor position (the fully expanded pane, smallest x) and
		// maxPosition (fully collapsed, largest x). Callers must keep anchorPositions non-empty;
		// setAnchorPoints sizes it to at least 2.
		return Math.min(Math.max(toClamp, anchorPositions[anchorPositions.length - 1]), maxPosition);
	}
	
	private void updateAnchorPositions(int leftPosition, int rightPosition, int handleSize)
	{
		// minPosition and maxPosition start at 0 so that an empty anchor list or a non-positive
		// available width leaves both at 0; onMeasure then recomputes them for the empty-list
		// case.
		minPosition = maxPosition = 0;
		
		// Positions count from the right edge: an anchor value is the width of pane shown left of
		// the handle. With left 0, right 400 and handle 40, availableWidth is 360, so 0.25 gives x
		// = 270 and 100 pixels gives x = 260.
		int availableWidth = rightPosition - leftPosition - handleSize;
		
		if (availableWidth > 0 && anchorPoints.size() > 0)
		{
			for (int i = 0; i < anchorPoints.size(); i++)
			{
				float anchorValue = anchorPoints.get(i);
				
				if (anchorValue < 0)
				{
					// If the anchor value is a negative number, then it represents the fixed width
					// of the content view. First check to verify the view has been created first
					if (contentView != null)
					{
						// A fixed content width places the anchor so exactly the measured content
						// fits; before the content view is found, this slot keeps its previous
						// value.
						anchorPositions[i] = leftPosition + availableWidth - contentView.getMeasuredWidth();
					}
				}
				else if (anchorValue <= 1.0f)
				{
					// Percentage from zero to 1, just multiply by available width
					anchorPositions[i] = (int)(leftPosition + availableWidth - (anchorValue * availableWidth)); 
				}
				else
				{
					// Anchor value is a static width value in pixels. Make sure it is clamped to the
					// available width, since that may change based on the size of the handle.
					anchorPositions[i] = Math.max(leftPosition + availableWidth - (int)anchorValue, 0);
				}
				
				// Only min can go negative here, since maxPosition starts at 0 and positions are
				// non-negative except fixed-width ones larger than the available width.
				minPosition = Math.min(minPosition, anchorPositions[i]);
				maxPosition = Math.max(maxPosition, anchorPositions[i]);
			}
		}
	}
	
	/**
	 * Returns the scroll orientation of the topmost visible view under the point, descending into
	 * view groups. A horizontal scroller anywhere in the hit path wins and returns at once; a
	 * vertical one only counts if nothing deeper already set a direction.
	 */
	private ScrollDirection findScrollDirection(ViewGroup parent, int xPosition, int yPosition)
	{
		ScrollDirection direction = ScrollDirection.SCROLL_NONE;
		
		// Normalize the device coordinates to the coordinate system of the parent
		xPosition -= parent.getLeft();
		// The coordinates are shifted into this parent's space before the children are tested, and
		// the recursive call shifts them again for each nested group.
		yPosition -= parent.getTop();
		
		// Note iterating in backwards order, since that returns things in drawn order.
		// Stop as soon as we find a view that implements a scrollable type. Having
		// a horizontal scrolling view overlapping a vertical one is generally something
		// that should not be done. 
		for (int i = parent.getChildCount() - 1; i >= 0; i--)
		{
			View child = parent.getChildAt(i);
			if (child == null || !child.isShown())
			{
				continue;
			}
			
			if (xPosition >= child.getLeft() && xPosition < child.getRight() &&
				yPosition >= child.getTop() && yPosition < child.getBottom())
			{
				// If the child is a ViewGroup, then we need to descend into
				// the view hierarchy to see if any of the child views implements
				// a horizontal scrolling interface
				if (child instanceof ViewGroup)
				{
					// The nested result is kept, and the checks below can still override it with
					// this child's own type.
					direction = findScrollDirection((ViewGroup)child, xPosition, yPosition);
				}
				
				// Check to see if the child implements a horizontal scroller
				if ((child instanceof HorizontalScrollView) ||
					(child instanceof ViewPager) ||
					(child instanceof WebImagePager) ||
					(child instanceof HorizontalSlidingPane))
				{
					// Horizontal scrolling detected. Any other views in the list that
					// implement a vertical scrolling interface do not need to be returned
					return ScrollDirection.SCROLL_HORIZONTAL;
				}
				
				if (direction == ScrollDirection.SCROLL_NONE &&
					(child instanceof ScrollView ||
					 child instanceof ListView ||
					 child instanceof GridView ||
					 child instanceof WebView))
				{
					direction = ScrollDirection.SCROLL_VERTICAL;
				}
			}
		}
		
		return direction;
	}
	
	/**
	 * Only an IDLE state can change. A mostly-horizontal move past the touch slop starts a drag
	 * and notifies the listener once. A mostly-vertical move is ignored only when the touch began
	 * over a vertical scroller, so that scroller keeps the gesture.
	 */
	private ScrollState updateScrollState(ScrollState previousScrollState, float dx, float dy)
	{
		ScrollState newScrollState = previousScrollState;
		
		if (previousScrollState == ScrollState.IDLE)
		{
			float adx = Math.abs(dx);
			
			if (adx > Math.abs(dy))
			{
         		// Strictly greater, so a move of exactly touchSlop pixels does not start a drag.
         		if (adx > touchSlop)
            	{
         			newScrollState = ScrollState.DRAGGING;
         			if (draggedListener != null)
         			{
         				draggedListener.onDragStarted(currentAnchorIndex);
         			}
            	}
			}
			else
			{
				if (scrollDirection == ScrollDirection.SCROLL_VERTICAL)
				{
					newScrollState = ScrollState.IGNORE_EVENT;
				}
			}
		}
		
		return newScrollState;
	}
	
	/**
	 * Compares screen coordinates: the touch point given relative to this pane is moved to the
	 * screen by the pane's screen position, then tested against the child's screen rectangle grown
	 * by slop on each side. Returns false for a null or not VISIBLE child.
	 */
	private boolean isTouchInView(View child, int xPosition, int yPosition, int slop)
	{
		boolean isTouchInView = false;
		
		if (child != null && child.getVisibility() == View.VISIBLE)
		{
			int[] viewPos = new int[2];
			child.getLocationOnScreen(viewPos);
			
			int[] panePos = new int[2];
			this.getLocationOnScreen(panePos);
			
			int touchX = panePos[0] + xPosition;
			int touchY = panePos[1] + yPosition;

			if (touchX >= (viewPos[0] - slop) && touchX < (viewPos[0] + child.getWidth() + slop) &&
				touchY >= (viewPos[1] - slop) && touchY < (viewPos[1] + child.getHeight() + slop))
			{
				isTouchInView = true;
			}
		}
		
		return isTouchInView;
	}
	
	private void updateBackgroundColor()
	{
		// Fades the color only when a color is set and at least two anchors exist. At or right of
		// anchor 0 (collapsed) the background is cleared. Between anchor 1 and maxPosition the
		// alpha scales linearly; for example maxPosition 300, anchor 1 at 200 and left 250 gives
		// opacity 0.5. At or past anchor 1 the alpha is full.
		if (paneBackgroundColor != 0 && anchorPositions.length > 1)
		{
			if (slidingLayout.getLeft() < anchorPositions[0])
			{
				float opacity = 1.0f;
				if (slidingLayout.getLeft() > anchorPositions[1])
				{
					opacity = ((float)(maxPosition - slidingLayout.getLeft()) / (maxPosition - anchorPositions[1]));
				}
				
				setBackgroundColor(Color.argb(Math.round(Color.alpha(paneBackgroundColor) * opacity), 
					Color.red(paneBackgroundColor),
					Color.green(paneBackgroundColor),
					Color.blue(paneBackgroundColor)));			
			}
			else
			{
				setBackgroundColor(0);
			}
		}
	}
	
	private void setPanePosition(final float xPosition)
	{
		// Clamp the position against the pane min/max positions
		int clampedXPosition = clampPosition((int)xPosition);
		
		// offsetLeftAndRight moves the layout by a delta, so the target is turned into a relative
		// shift from the current left edge.
		int xTranslation = clampedXPosition - slidingLayout.getLeft();
		slidingLayout.offsetLeftAndRight(xTranslation);
		
		updateBackgroundColor();
	}
	
	public void collapse()
	{
		collapseAnimated(true);
	}
	
	public void collapseAnimated(boolean animated)
	{
		moveToAnchor(0, 0, animated);
	}
	
	@Override
	public void computeScroll() 
	{
		if (scrollState == ScrollState.SETTLING)
		{
			// Reads the scroller before advancing it. If it reports no progress and sits at its
			// final coordinates, it is aborted so the settle ends this frame instead of idling.
			boolean scrollFinished = !scroller.computeScrollOffset();
			int scrollerX = scroller.getCurrX();
			int scrollerY = scroller.getCurrY();
			
			if (!scrollFinished && scrollerX == scroller.getFinalX() && scrollerY == scroller.getFinalY())
			{
				scroller.abortAnimation();
				scrollFinished = !scroller.isFinished();
			}
			
			if (!scrollFinished)
			{
				// The pane moves only on x; the y of the scroller is used only to detect the end.
				if (scrollerX != slidingLayout.getLeft()) 
				{
					setPanePosition(scrollerX);
				}
				
				// Keep on drawing until the animation has finished.
				ViewCompat.postInvalidateOnAnimation(this);
			}
			else if (scrollState != ScrollState.IDLE)
			{
				scrollState = ScrollState.IDLE;

	            // Post the settle handling so the current anchor is updated
	            // once the scrolling has stopped
				post(settleRunnable);
			}
		}
	}

	/**
	 * Wrap all of the providing views in a horizontal linear layout and return the layout container.
	 * Inheriting classes can override this method if they want to change the default behavior.
	 * @param handleView The handle view, may be null
	 * @param contentView The content view
	 * @param trailingView The view behind the pane, may be null
	 * @return The container holding the views
	 */
	protected ViewGroup wrapPanes(View handleView, View contentView, View trailingView)
	{
        LinearLayout container = new LinearLayout(this.getContext());
        
        container.setOrientation(LinearLayout.HORIZONTAL);
		container.setClickable(false);
		
		// Now move all the views as children of the newly created layout
		this.removeAllViews();
		
		// Create the layout parameters for the linear layout container
		if (handleView != null)
		{
			ViewGroup.LayoutParams vlp = handleView.getLayoutParams();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vlp.width, vlp.height);
			
			params.gravity = Gravity.CENTER_VERTICAL;
			
            // Apply the handle overlap: shift the handle left and pad it
            // on the right by the same amount
            params.rightMargin = handleOverlap;
            // Negative left and positive right margin of the same size leave the handle's total
            // width unchanged while moving it left by handleOverlap, so it overlaps whatever is to
            // its left.
            params.leftMargin = -handleOverlap;
            
			container.addView(handleView, params);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

		container.addView(contentView, params);
		
		// Trailing view means there are more than two anchors defined, so we need
		// a third container to hold the background of everything behind the
		// drawer that will make things appear to be transparent
		if (trailingView != null)
		{
			// Set the background on the trailing view so that the colors will show through
			// the transparent pane. Then remove the background from the sliding pane so we 
			// are not drawing things unnecessarily
			trailingView.setBackgroundDrawable(this.getBackground());
			this.setBackgroundDrawable(null);
			
			// Zero width with weight 1 makes the trailing view take all space left after handle
			// and content.
			params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight = 1.0f;
			container.addView(trailingView, params);
		}

		this.addView(container, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		return container;
	}

	/**
	 * Returns the index of the nearest anchor, preferring higher indexes on ties since the loop
	 * runs from the end and only a strictly closer anchor replaces the choice. LEFT accepts only
	 * anchors at or left of the position, RIGHT only those at or right. Returns -1 when no anchor
	 * qualifies.
	 */
	int findNearestAnchor(int currentPosition, Direction direction)
	{
		int anchorIndex = -1;
		
		// If the current position is greater than or equal to the fully collapsed
		// pane position, then always settle left since that is the fully collapsed
		// position.
		if (currentPosition >= anchorPositions[0])
		{
			anchorIndex = 0;
		}
		else
		{
			float closestAnchorDistance = 0;
			
			for (int i = anchorPositions.length - 1; i >= 0; i--)
			{
				int nextAnchor = anchorPositions[i];
				
				if ((direction == Direction.LEFT && nextAnchor > currentPosition) ||
					(direction == Direction.RIGHT && nextAnchor < currentPosition))
				{
					continue;
				}
				
				float distance = Math.abs(nextAnchor - currentPosition);
				if (anchorIndex < 0 || distance < closestAnchorDistance)
				{
					anchorIndex = i;
					closestAnchorDistance = distance;
				}
			}
		}
		
		return anchorIndex;
	}

	public int getAnchorCount()
	{
		return anchorPoints.size();
	}

	public float[] getAnchorPositions()
	{
		float[] positions = new float[anchorPoints.size()];
		for (int i = 0; i < positions.length; i++)
		{
			positions[i] = anchorPoints.get(i);
		}
		return positions;
	}
	
	public int getCurrentAnchorIndex()
	{
		return currentAnchorIndex;
	}

	public View getHandle()
	{
		return handleView;
	}

	public float getLeftDragMargin()
	{
		return leftDragMargin;
	}

	/**
	 * Return the maximum size, in pixels, that the content view can be in this pane.
	 * This value may be greater than the size of the content view measured size if 
	 * the anchor positions are spaced wider than that.   
	 * @return The maximum content size in pixels
	 */
	public int getMaxContentSize()
	{
		// Width from the last anchor to the right edge, less the handle.
		return getWidth() - anchorPositions[anchorPositions.length - 1] - handleWidth;
	}
	
	/**
	 * Computes and returns the number of milliseconds the sliding pane animation
	 * should run. This method can be overridden by inheriting classes to adjust
	 * the time. 
	 * @param dx The distance the pane moves in pixels
	 * @param velocity The fling velocity, or 0 if there is none
	 * @return The duration in milliseconds
	 */
	protected int computeSettleDuration(int dx, float velocity)
	{
		// A fling gives twice the time needed at that velocity, capped at 750 ms; without velocity
		// the time grows from 250 ms to 750 ms across the pane width. For example dx 300 at width
		// 600 gives 500 ms. The result is always clamped to 250..750 ms.
		int result = 0;
		int width = getWidth();
		
		if (velocity != 0)
		{
			// This is a release from a scroll
			velocity = Math.abs(velocity);
			// dx is an int and velocity a float, so this divides in floating point.
			result = Math.min(Math.round(Math.abs(dx / velocity) * 750.0f) * 2, 750);						
		}
		else if (width > 0)
		{
			result = (int)((Math.abs((float)dx / width) * 500.0f) + 250);
		}
		
		return Math.max(250, Math.min(result, 750));
	}

	public boolean isCurrentAnchor(int anchorIndex)
	{
		return (anchorIndex == this.currentAnchorIndex);
	}

	public boolean isContentVisible()
	{
		// If there are not enough anchor points to check to see if we
		// should hide the content, then fall back to checking the actual
		// pane location
		if (anchorPoints.size() > currentAnchorIndex)
		{
			// Check the anchor position first to see if the content is
			// flagged to be shown. This will work for both fixed width panes
			// and anchor positions that actually hit the very edge of the pane
			return (anchorPoints.get(currentAnchorIndex) != 0);
		}
		else 
		{
			// Reached when there are no anchor points and positions come from the measured
			// content.
			return (anchorPositions[currentAnchorIndex] < (getWidth() - getPaddingRight() - handleWidth));
		}
	}

	protected void animateToAnchor(int anchorIndex, float velocity)
	{
		moveToAnchor(anchorIndex, velocity, true);
	}

	/**
	 * Indexes past the end are clamped to the last anchor; negative indexes do nothing. When the
	 * pane is already at the target no animation starts, and the anchor callback runs only if the
	 * index changed; otherwise updateCurrentAnchor runs later from the settle runnable.
	 */
	protected void moveToAnchor(int anchorIndex, float velocity, boolean animate) 
	{
		// A requested move cancels a pending snap, so onLayout uses the anchor position again.
		pendingAnchorSnap = false;
		
		if (anchorIndex >= anchorPositions.length)
		{
			anchorIndex = anchorPositions.length - 1;
		}
		 
		if (anchorIndex >= 0)
		{
			boolean anchorChanged = (anchorIndex != currentAnchorIndex);
			
			int leftOffset = slidingLayout.getLeft();
			int topOffset = slidingLayout.getTop();
			
			int dx = this.anchorPositions[anchorIndex] - leftOffset;
			if (dx != 0) 
			{
				int duration = 0;
				
				if (animate)
				{
					duration = computeSettleDuration(dx, velocity);
				}
				
				// A duration of 0 when not animating still goes through the scroller, so the jump
				// happens in computeScroll.
				scroller.startScroll(leftOffset, topOffset, dx, 0, duration);
				scrollState = ScrollState.SETTLING;
				
				invalidate();
			}
			else if (anchorChanged)
			{
				updateCurrentAnchor(anchorIndex);
			}
		}
	}

    public void showAnchor(int anchorIndex)
    {
    	setChildVisibility(View.VISIBLE);
    	animateToAnchor(anchorIndex, 0);
    }
	
	@Override
	public boolean onDown(MotionEvent e) {

		// When collapsed, the content is made visible on touch down so it can be seen as soon as a
		// drag reveals it.
		if (currentAnchorIndex == 0)
		{
			setChildVisibility(View.VISIBLE);
		}
		
		return true;
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		
        this.handleView = findViewById(handleResId);
        this.contentView = findViewById(contentResId);
        
        if (this.contentView == null)
        {
        	throw new IllegalArgumentException("The content attribute is must refer to an existing child.");
        }
        
        // If there are more than two anchor points defined, we need to create a
        // view to represent the space behind the pane.
        if (anchorPoints.size() > 2)
        {
        	trailingView = new View(this.getContext());
        }
        
        slidingLayout = wrapPanes(handleView, contentView, trailingView);
        // These params are reused and rewritten in every onMeasure to control the content width.
        contentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		int targetAnchor = -1;

		// A leftward fling opens toward a higher index and a rightward one closes toward a lower
		// index; a fling past either end does nothing.
		if (velocityX < 0 && currentAnchorIndex < (anchorPositions.length - 1))
		{
			targetAnchor = findNearestAnchor(slidingLayout.getLeft(), Direction.LEFT);
		}
		else if (velocityX > 0 && currentAnchorIndex > 0)
		{
			targetAnchor = findNearestAnchor(slidingLayout.getLeft(), Direction.RIGHT);
		}
		
		if (targetAnchor >= 0)
		{
			animateToAnchor(targetAnchor, velocityX);
			if (draggedListener != null)
			{
				draggedListener.onDragSettled(targetAnchor);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		boolean intercept = false;
		
		switch(MotionEventCompat.getActionMasked(ev))
		{
			case MotionEvent.ACTION_DOWN:
			{
				scrollState = ScrollState.IDLE;
				touchDownX = (int)ev.getX();
				touchDownY = (int)ev.getY();
				pendingBackgroundTap = false;
				
				// Branch order matters: cancelling an active settle comes first, then touches on
				// content, then background taps, then the handle; anything else is ignored for the
				// whole gesture.
				boolean isTouchingContentView = isTouchInView(contentView, touchDownX, touchDownY, 0);
        		// The scroller still running means a settle is active; catching it turns the touch
        		// straight into a drag.
        		if (!scroller.isFinished())
        		{
        			// We're currently settling, so just cancel the operation
        			// so the user can stop the animation and begin dragging
        			scroller.abortAnimation();
					scrollState = ScrollState.DRAGGING;
        			intercept = true;
        		}
				else if (isTouchingContentView)
				{
					// Touched directly on the content view, but of we've defined a left
					// drag margin, then make sure we've touched that as well.
					if (leftDragMargin > 0.0f && touchDownX < leftDragLimit)
					{
						intercept = true;
					}
					else
					{
						scrollDirection = findScrollDirection(slidingLayout, touchDownX, touchDownY);
						if (scrollDirection == ScrollDirection.SCROLL_HORIZONTAL)
						{
							// The touch happened inside a horizontally scrolling view. Flag
							// the scroll state to ignore all events and just pass them through
							// to the contained scrolling interface.
							scrollState = ScrollState.IGNORE_EVENT;
						}
					}
       			}
        		else if (!isTouchingContentView && paneBackgroundColor != 0 && currentAnchorIndex > 0)
 				{
        			pendingBackgroundTap = true;
 					intercept = true;
 				}
        		else if (isTouchInView(handleView, touchDownX, touchDownY, touchSlop))
		        {
        			// User touched the handle view. Start the drag operation
	        		intercept = true;
		        }
        		else
		        {
        			// User touched outside the handle, ignore the rest of the events.
        			// The touch could have originated outside the panel boundaries.
        			scrollState = ScrollState.IGNORE_EVENT;
		        }
	
        		// The detector must see the down event, or it cannot later report scrolls, flings
        		// and taps for this gesture.
        		if (scrollState != ScrollState.IGNORE_EVENT)
        		{
					gestureDetector.onTouchEvent(ev);
        		}
				break;
			}
			
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - touchDownX;
				float dy = ev.getY() - touchDownY;
          	
				scrollState = updateScrollState(scrollState, dx, dy);
         		if (scrollState == ScrollState.DRAGGING)
         		{
         			intercept = true;
         		}
				break;
		}
		
		return intercept;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		if (areViewsAnimating)
		{
			return;
		}
		
		// After setCurrentAnchorIndex, the pane stays where it is instead of jumping to the anchor
		// position.
		int xPos = pendingAnchorSnap ? slidingLayout.getLeft() : anchorPositions[currentAnchorIndex];
		int topOffset = getPaddingTop();
		
		// The pane width is limited to the width of the container.
		int paneWidth = Math.min(slidingLayout.getMeasuredWidth(), r - l);
		int paneHeight = slidingLayout.getMeasuredHeight();
		
		slidingLayout.layout(xPos, topOffset, xPos + paneWidth, topOffset + paneHeight);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
        // Measuring needs real bounds to turn anchors into pixels, so unbounded specs are
        // rejected.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED)
        {
            throw new RuntimeException("HorizontalSlidingPane cannot have UNSPECIFIED dimensions");
        }

        if (handleView != null)
        {
        	measureChild(handleView, widthMeasureSpec, heightMeasureSpec);
        	handleWidth = handleView.getMeasuredWidth();
        }
        
        int childWidthSpec;
        int childWidthSize;
        int childHeightSpecSize = heightSpecSize - getPaddingTop() - getPaddingBottom();
        
        if (anchorPoints.size() > 0)
        {
        	int leftPadding = 0;
        	
        	if (trailingView != null)
        	{
    			// With a trailing view, the container is measured a full width wider so the
    			// trailing view covers the area behind the pane.
    			leftPadding = widthSpecSize;
        	}

        	updateAnchorPositions(getPaddingLeft(), widthSpecSize - getPaddingRight(), handleWidth);
        	
        	if (currentAnchorIndex > 0)
        	{
        		// If the current anchor is greater than zero, then we need to calculate the size
        		// of the content view based on how far apart the next anchor is from the current
        		// one so we can properly handle the dimensions of "wrap_content" type that has a 
        		// variable size depending on where we are in the pane.
        		childWidthSize = anchorPositions[0] - anchorPositions[Math.max(currentAnchorIndex, 1)];
        	}
        	else
        	{
        		// When collapsed, the content is measured at its widest so it is ready when
        		// opened.
        		childWidthSize = anchorPositions[0] - anchorPositions[anchorPositions.length - 1];
        	}
        	
        	contentParams.width = childWidthSize;
            childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize + leftPadding, MeasureSpec.EXACTLY);
        }
        else
        {
        	childWidthSize = widthSpecSize - getPaddingLeft() - getPaddingRight() - handleWidth;
        	contentParams.width = LayoutParams.WRAP_CONTENT;
        	childWidthSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.AT_MOST);
        }
        
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeightSpecSize, MeasureSpec.EXACTLY);
        
        // Update the content view layout parameters and measure the content view
        contentView.setLayoutParams(contentParams);
        slidingLayout.measure(childWidthSpec, childHeightSpec);
        
        // If no anchor points were defined, then just use the width of the content view. This will work
        // with content views that use either a fixed size or the wrap_content flag.
		if (anchorPoints.isEmpty())
		{
			// Position the pane so the handle is always fully displayed
			maxPosition = widthSpecSize - getPaddingRight() - handleWidth;
			anchorPositions[0] = maxPosition;
			anchorPositions[1] = anchorPositions[0] - contentView.getMeasuredWidth();
			minPosition = anchorPositions[1];
		}
		
		// When we are in 'wrap_content' mode, the width of the pane will change as it moves around. We 
		// need to check that on layout that we are still inside the margin.
		setMeasuredDimension(widthSpecSize, heightSpecSize);
		
		if (leftDragMargin > 0)
		{
			if (currentAnchorIndex > 0)
			{
				// Since were are wrapping the content, we need to figure out 
				// what the percentage is of the dragable space
				int availableScrollSpace = widthSpecSize - anchorPositions[currentAnchorIndex] - handleWidth;
				// For example width 600, anchor 200 and handle 40 leave 360 pixels; a margin of
				// 0.25 sets the limit at 290.
				leftDragLimit = anchorPositions[currentAnchorIndex] + (int)(availableScrollSpace * leftDragMargin);
			}
			else
			{
				// The pane has zero size, so use everything
				leftDragLimit = widthSpecSize;
			}
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) 
	{
		if (!(state instanceof SlidingPaneSavedState))
		{
			super.onRestoreInstanceState(state);
			return;
		}
		
		SlidingPaneSavedState savedState = (SlidingPaneSavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		
		// Only the index is restored; the next layout places the pane at that anchor.
		currentAnchorIndex = savedState.currentAnchorIndex;
	}
	
	@Override
	public Parcelable onSaveInstanceState() 
	{
		final Parcelable superState = super.onSaveInstanceState();
		SlidingPaneSavedState ss = new SlidingPaneSavedState(superState);
		ss.currentAnchorIndex = getCurrentAnchorIndex();
		return ss;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	{
		scrollState = updateScrollState(scrollState, distanceX, distanceY);
		if (scrollState == ScrollState.DRAGGING)
		{
			if (distanceX != 0)
			{
				// distanceX is last minus current, so subtracting it follows the finger.
				setPanePosition(slidingLayout.getLeft() - distanceX);
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		boolean consumeEvent = false;
		
 		if (pendingBackgroundTap && backgroundClickListener != null)
 		{
 			// The mask tap event was flagged as pending, so return 
 			// true to consume the event.
 			consumeEvent = true;
 			backgroundClickListener.onBackgroundClicked((int)e.getX(), (int)e.getY());
 		}
 		else if (pendingBackgroundTap || isTouchInView(handleView, (int)e.getX(), (int)e.getY(), touchSlop))
 		{
 			// Without a background listener, a background tap toggles the pane like a handle tap
 			consumeEvent = true;
 			if (currentAnchorIndex > 0)
 			{
 				collapse();
 			}
 			else
 			{
 				showAnchor(1);
 			}
 		}

 		return consumeEvent;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (sizeChangedListener != null)
		{
			sizeChangedListener.onSizeChanged2(w, h);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		boolean handled = false;

        // Forward the event to the gesture detector unless events are being ignored
		if (scrollState != ScrollState.IGNORE_EVENT)
		{
			handled = gestureDetector.onTouchEvent(ev);
		}
		
		int action = MotionEventCompat.getActionMasked(ev); 
		// Only a release after a real drag snaps to the nearest anchor; flings are handled by
		// onFling through the detector.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && 
			(scrollState == ScrollState.DRAGGING))
        {
			Direction direction = Direction.ANY;
			int currentX = slidingLayout.getLeft();
			
			int targetAnchor = findNearestAnchor(currentX, direction);
			if (targetAnchor >= 0)
			{
				animateToAnchor(targetAnchor, 0);
				if (draggedListener != null)
				{
					draggedListener.onDragSettled(targetAnchor);
				}
			}
        }
		
		return (handled || scrollState == ScrollState.DRAGGING);
	}
	
	/**
	 * Percentages become fractions in 0..1 and other values are density-scaled pixels.
	 * Out-of-range percents, pixel values that end up in (0, 1] and would read as fractions,
	 * unparsable values and duplicates are skipped. Empty or null input yields an empty list.
	 */
	protected ArrayList<Float> parseAnchorPoints(String anchorPointsString, float density)
	{
		ArrayList<Float> anchors = new ArrayList<Float>();
		
		if (!TextUtils.isEmpty(anchorPointsString))
		{
			String[] anchors2 = TextUtils.split(anchorPointsString.trim(), 
				"\\s*,\\s*");
			
			for (String anchorValue : anchors2)
			{
				if (anchorValue.length() > 0)
				{
					float actualValue = 0;
					
					if (anchorValue.endsWith("%"))
					{
						try
						{
							// Negative pixel values are kept and later mean the content's fixed
							// width.
							actualValue = Float.parseFloat(anchorValue.substring(0, anchorValue.length() - 1));
							actualValue /= 100.0f;
							
							if (actualValue < 0 || actualValue > 1.0f)
							{
								continue;
							}
						}
						catch(NumberFormatException ex)
						{
							Timber.e("Invalid sliding panel anchor percent value: " + anchorValue);
							continue;
						}
					}
					else
					{
						try
						{
							actualValue = Float.parseFloat(anchorValue);
							actualValue *= density;
							
							if (actualValue > 0 && actualValue <= 1.0f)
							{
								continue;
							}
						}
						catch(NumberFormatException ex)
						{
							Timber.e("Invalid sliding panel anchor size value: " + anchorValue);
							continue;
						}
					}
					
					if (!anchors.contains(actualValue))
					{
						anchors.add(actualValue);
					}
				}
			}
		}
		
		return(anchors);
	}

	/**
	 * Always notifies the position listener, even when the index is unchanged. A hidden state sets
	 * content and trailing views to GONE so they take no space while collapsed.
	 */
	protected void updateCurrentAnchor(int anchorIndex)
	{
		if (anchorIndex != currentAnchorIndex)
		{
			currentAnchorIndex = anchorIndex;
			
			// If state of the content visibility has changed from visible to not,
			// then we need to make sure the views get moved off to the side instead
			// of taking up space in the layout. Doing it here saves us from having
			// to do it in the onLayout method which gets called repeatedly during
			// a pane animation.
			if (isContentVisible())
			{
				requestLayout();
				if (paneBackgroundColor != 0)
				{
					setBackgroundColor(paneBackgroundColor);
				}
			}
			else
			{
				setChildVisibility(View.GONE);
				if (paneBackgroundColor != 0)
				{
					setBackgroundColor(0);
				}
			}
		}
		else if (isContentVisible())
		{
			// Even though we are not collapsing the pane, the content measurement
			// may have changed, such as when we reverse rotate. Layout the pane
			// with the current anchor.
			requestLayout();
		}
		
		if (positionListener != null)
		{
			positionListener.onPanePositionChanged(currentAnchorIndex);
		}
	}
	
	public void setAnchorPoints(float[] values)
	{
		ArrayList<Float> anchorPoints = new ArrayList<Float>(
			(values != null) ? values.length : 0);
		
		if (values != null)
		{
			for (float value : values)
			{
				anchorPoints.add(value);
			}
		}
		
		setAnchorPoints(anchorPoints);
	}

	public void setAnchorPoints(ArrayList<Float> anchorPoints)
	{
		this.anchorPoints = anchorPoints != null ? anchorPoints : new ArrayList<Float>();
		// At least two slots, because the empty-anchor path in onMeasure writes anchorPositions[0]
		// and [1].
		this.anchorPositions = new int[Math.max(this.anchorPoints.size(), 2)];
		
		updateAnchorPositions(getPaddingLeft(), getWidth() - getPaddingRight(), handleWidth);
		
		// The clamp limit is the last anchor point, or 0 when the list is empty.
		currentAnchorIndex = Math.min(currentAnchorIndex, Math.max(this.anchorPoints.size() - 1, 0));
		requestLayout();
	}

	public void setAreViewsAnimating(boolean areViewsAnimating)
	{
		this.areViewsAnimating = areViewsAnimating;
	}

	protected void setChildVisibility(int visibility)
	{
		// Content gets toggled first, then the trailing view gets whatever was
		// set on the content.
		contentView.setVisibility(visibility);
		if (trailingView != null)
		{
			trailingView.setVisibility(visibility);
		}
	}

	public void setCurrentAnchorIndex(int anchorIndex)
	{
		// The anchor is set without animation; the next layout keeps the pane
		// at its current position.
		pendingAnchorSnap = true;
		updateCurrentAnchor(anchorIndex);
	}
	
	public void setLeftDragMargin(float leftDragMargin)
	{
		this.leftDragMargin = leftDragMargin;
	}

	public void setOnPaneBackgroundClickedListener(OnPaneBackgroundClickedListener backgroundClickListener)
	{
		this.backgroundClickListener = backgroundClickListener;
	}

	public void setOnPaneDraggedListener(OnPaneDraggedListener draggedListener)
	{
		this.draggedListener = draggedListener;
	}

	public void setOnPanePositionChangedListener(OnPanePositionChangedListener positionListener)
	{
		this.positionListener = positionListener;
	}

	public void setOnPaneSizeChangedListener(OnPaneSizeChangedListener listener)
	{
		this.sizeChangedListener = listener;
	}

	@Override
	public void onLongPress(MotionEvent e) {}

	@Override
	public void onShowPress(MotionEvent e) {}

	static class SlidingPaneSavedState extends BaseSavedState
	{
		int currentAnchorIndex;

		/**
         * Creator from the Parcel.
         */
        public static final Creator<SlidingPaneSavedState> CREATOR = new Creator<SlidingPaneSavedState>() {
            @Override
            public SlidingPaneSavedState createFromParcel(Parcel in) {
                return new SlidingPaneSavedState(in);
            }

            @Override
            public SlidingPaneSavedState[] newArray(int size) {
                return new SlidingPaneSavedState[size];
            }
        };
		
		SlidingPaneSavedState(Parcel source)
		{
			super(source);
			// Field order must match writeToParcel.
			currentAnchorIndex = source.readInt();
		}

		SlidingPaneSavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
	        out.writeInt(currentAnchorIndex);
		}
	}
}
