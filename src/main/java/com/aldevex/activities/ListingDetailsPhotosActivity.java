/*
 * Shows a listing's photos in a grid and expands a tapped photo into a PhotoViewerFragment laid
 * over a dimmed overlay. onImageClicked animates the expanded container from the grid cell to full
 * bounds and adds the viewer to the back stack. Back, overlay taps, the up button and the viewer's
 * dismiss callback all go through onBackPressed, which animates the collapse and pops the viewer
 * 300 ms later. The expanded container's tag holds the open photo's position; onSaveInstanceState
 * saves it and onRestoreInstanceState expands it again. The toolbar counter shows the total in
 * grid mode and position/count while a photo is open.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

import com.aldevex.DimenIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.adapters.GridSpacingDecoration;
import com.aldevex.adapters.PhotoGridAdapter2;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.WebImagePager;

import java.util.Locale;

public class ListingDetailsPhotosActivity extends BaseActivity implements PhotoGridAdapter2.PhotoClickListener, WebImagePager.OnImageChangeListener, PhotoViewerFragment.PhotoViewerListener {

   private HomeAnnotation annotation;
   private int orientation;

   /**
    * True while the collapse runs; onImageChanged ignores pager updates during it, so the counter
    * keeps the total written by onBackPressed.
    */
   private boolean transitionInProgress;
   private RecyclerView recyclerView;

   /**
    * Hosts the viewer fragment and is the view being animated; its tag holds the expanded
    * position, or -1 or no tag when none is expanded.
    */
   private View expandedImageView;
   private View overlayView;
   private int screenWidth;

   /**
    * Builds and starts a 300 ms AnimatorSet between the grid cell at position and the expanded
    * bounds. Returns null when that cell has no view holder, for example when it is scrolled off
    * screen, and callers handle that case.
    */
   private AnimatorSet animateTransition(int position, boolean expanding, boolean setBounds) {

      // get the view holder to base transition on
      RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
      if (holder == null) {
         return null;
      }
      View smallView = holder.itemView;

      // initial values
      int initialWidth = smallView.getWidth();
      int initialHeight = smallView.getHeight();
      int initialViewY = smallView.getTop();
      int initialViewX = smallView.getLeft();

      // where the expanded photo can go
      int minY = (recyclerView.getHeight() - recyclerView.getHeight()) / 2;
      // Portrait uses a 4:3 box as tall as the grid, centred across the screen: a 1080 px wide
      // screen with a 600 px tall grid gives width 799 and x (1080 - 799) / 2 = 140. Landscape
      // fills the screen width from x 0.
      int maxX = isLandscape() ? 0 : (screenWidth - (int)(recyclerView.getHeight() * 1.3333)) / 2;
      int maxWidth = isLandscape() ? screenWidth : (int)(recyclerView.getHeight() * 1.3333);
      int maxHeight = recyclerView.getHeight();

      // calculate to and from values for width, height, and position
      float fromX = (float)(expanding ? initialViewX : maxX);
      float toX = (float)(expanding ? maxX : initialViewX);
      float fromY = (float)(expanding ? initialViewY : minY);
      float toY = (float)(expanding ? minY : initialViewY);
      float fromWidth = (float)(expanding ? initialWidth : maxWidth);
      float toWidth = (float)(expanding ? maxWidth : initialWidth);
      float fromHeight = (float)(expanding ? initialHeight : maxHeight);
      float toHeight = (float)(expanding ? maxHeight : initialHeight);

      // the animation properties
      ObjectAnimator translateX = ObjectAnimator.ofFloat(expandedImageView, "translationX", fromX, toX);
      ObjectAnimator translateY = ObjectAnimator.ofFloat(expandedImageView, "translationY", fromY, toY);
      ObjectAnimator alphaImg = ObjectAnimator.ofFloat(expandedImageView, "alpha", (expanding ? 0 : 1), (expanding ? 1 : 0));
      ObjectAnimator alphaBg = ObjectAnimator.ofFloat(overlayView, "alpha", (expanding ? 0 : 0.85f), (expanding ? 0.85f : 0));

      // Width and height are applied through layout params on every frame, since ObjectAnimator
      // cannot target them as view properties.
      ValueAnimator resizeWidth = ValueAnimator.ofInt((int)fromWidth, (int)toWidth);
      resizeWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            ViewGroup.LayoutParams lp = expandedImageView.getLayoutParams();
            lp.width = (int)animation.getAnimatedValue();
            expandedImageView.setLayoutParams(lp);
         }
      });
      ValueAnimator resizeHeight = ValueAnimator.ofInt((int)fromHeight, (int)toHeight);
      resizeHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            ViewGroup.LayoutParams lp = expandedImageView.getLayoutParams();
            lp.height = (int)animation.getAnimatedValue();
            expandedImageView.setLayoutParams(lp);
         }
      });

      AnimatorSet set = new AnimatorSet();
      set.setDuration(300);
      // With setBounds, the container moves and resizes between the cell and full bounds while the
      // overlay fades. Without it, only the overlay and the image fade; collapsePhoto uses this
      // when the viewer has paged away from the photo that was expanded.
      if (setBounds) {
         set.playTogether(translateX, translateY, alphaBg, resizeWidth, resizeHeight);
      }
      else {
         set.playTogether(alphaBg, alphaImg);
      }

      set.start();
      return set;
   }

   /**
    * Records the position, shows the overlay and runs the expand animation; if the cell is off
    * screen, the overlay jumps straight to its final 0.85 alpha.
    */
   private void expandPhoto(int position) {
      expandedImageView.setTag(position);
      expandedImageView.setAlpha(1);
      overlayView.setVisibility(View.VISIBLE);

      AnimatorSet animSet = animateTransition(position, true, true);
      if (animSet == null) {
         overlayView.setAlpha(0.85f);
         expandedImageView.setAlpha(1f);
      }
   }

   private void collapsePhoto() {
      transitionInProgress = true;

      int selectedItem = -1;
      Object current = expandedImageView.getTag();
      if (current instanceof Integer) {
         selectedItem = (int)current;
      }

      // if the viewer still shows the photo that was expanded, animate it back into its grid cell
      // otherwise, fade out from full view
      PhotoViewerFragment dvf = getPhotoDetailFragment();
      // Uses -1 when no viewer exists, so the two positions match only while the viewer still
      // shows the photo that was expanded.
      boolean bothAtSamePosition = selectedItem == (dvf != null ? dvf.getCurrentPosition() : -1);

      AnimatorSet animSet = animateTransition(selectedItem, false, bothAtSamePosition);
      // Without an animation there is no end callback, so the overlay is hidden and the flag
      // cleared immediately.
      if (animSet == null) {
         overlayView.setVisibility(View.GONE);
         transitionInProgress = false;
      }
      else {

         animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               overlayView.setVisibility(View.GONE);
               transitionInProgress = false;
            }
         });
      }
   }

   private PhotoViewerFragment getPhotoDetailFragment() {
      return (PhotoViewerFragment)getSupportFragmentManager().findFragmentByTag(PhotoViewerFragment.TAG);
   }

   private boolean isLandscape() {
      return orientation == Configuration.ORIENTATION_LANDSCAPE;
   }

   /**
    * Writes the plain total into the same counter view that setPhotoCounter uses.
    */
   private void setPhotoNumber(int count) {
      TextView photoNumber = (TextView)findViewById(IdRes.photoCounter);
      photoNumber.setText(String.valueOf(count));
   }

   private void setPhotoCounter(int position, int count) {
      TextView photoCounter = (TextView)findViewById(IdRes.photoCounter);
      // Position is zero-based, so position 0 of 12 reads "1/12"; Locale.US keeps the digits
      // ASCII.
      photoCounter.setText(String.format(Locale.US, "%d/%d", position + 1, count));
   }

   private void setupGrid() {
      int cols, spanSize;
      // Landscape uses 2 columns, and every third item (positions 0, 3, 6 and so on) spans both.
      // Portrait fits as many columns as minimum-width photos allow, with integer division: 1080 /
      // 350 gives 3.
      if (isLandscape()) {
         cols = 2;
         spanSize = 3;
      }
      else {
         spanSize = 0;

         int minImageWidth = getResources().getDimensionPixelSize(DimenIds.minPhotoWidth);
         cols = screenWidth / minImageWidth;
      }

      GridLayoutManager layoutManager = new GridLayoutManager(this, cols);
      if (isLandscape()) {
         layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
               return (position % 3 == 0 ? 2 : 1);
            }
         });
      }

      recyclerView = (RecyclerView)findViewById(IdRes.photoGrid);
      recyclerView.setHasFixedSize(true);
      recyclerView.setLayoutManager(layoutManager);

      int spacing = (int)getResources().getDimension(DimenIds.photoGridSpacing);
      recyclerView.addItemDecoration(new GridSpacingDecoration(spanSize, cols, spacing));

      PhotoGridAdapter2 adapter = new PhotoGridAdapter2(annotation.getImageUrls("l"), this);
      recyclerView.setAdapter(adapter);
   }

   @Override
   public void onImageChanged(WebImagePager pager, int position) {
      if (transitionInProgress) {
         return;
      }

      setPhotoCounter(position, annotation.getImageCount());
   }

   @Override
   public void onPageSelected(int position) {
      setPhotoCounter(position, annotation.getImageCount());
   }

   @Override
   public void onImageClicked(WebImage image, int position) {

      expandPhoto(position);

      // replace keeps at most one viewer in the container, and addToBackStack lets popBackStack in
      // onBackPressed remove it.
      PhotoViewerFragment dvf = PhotoViewerFragment.newInstance(annotation, position);
      getSupportFragmentManager().beginTransaction()
         .replace(IdRes.expandedPhotoContainer, dvf, PhotoViewerFragment.TAG)
         .addToBackStack(null)
         .commit();

      setPhotoCounter(position, annotation.getImageCount());
   }

   @Override
   public void onBackPressed() {
      // A visible overlay means a photo is expanded, so back collapses it instead of leaving the
      // activity.
      if (overlayView.getVisibility() == View.VISIBLE) {

         collapsePhoto();

         // pop the viewer once the 300ms collapse animation has finished
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               try {
                  getSupportFragmentManager().popBackStack();
                  expandedImageView.setTag(-1);
               }
               catch (IllegalStateException e) {
                  e.printStackTrace();
               }
            }
         }, 300);

         // Switches the counter back to the plain total right away, while the collapse is still
         // running.
         setPhotoNumber(annotation.getImageCount());
      }
      else {
         super.onBackPressed();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      P(true);
      super.onCreate(savedInstanceState);
      setContentView(ResourceIds.activityListingDetailsPhotos);
      setTitle(null);

      annotation = getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
      if (annotation == null) {
         // The activity cannot show anything without the annotation, so it fails immediately.
         throw new RuntimeException("An annotation must be passed to " + getClass().getSimpleName());
      }

      orientation = getResources().getConfiguration().orientation;

      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      screenWidth = metrics.widthPixels;

      setPhotoNumber(annotation.getImageCount());
      setupGrid();

      final Toolbar toolbar = (Toolbar)findViewById(IdRes.toolbar);
      if (toolbar != null) {

         setSupportActionBar(toolbar);
         if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
         }

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            final View content = findViewById(android.R.id.content);
            // Moves the toolbar below the status bar and pads the grid by the same inset, with
            // clipToPadding off so rows scroll under the toolbar. The listener removes itself
            // after its first call.
            ViewCompat.setOnApplyWindowInsetsListener(content, new OnApplyWindowInsetsListener() {

               @Override
               public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {

                  int height = insets.getSystemWindowInsetTop();
                  FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)toolbar.getLayoutParams();
                  params.topMargin = height;
                  toolbar.setLayoutParams(params);

                  recyclerView.setPadding(0, height, 0, 0);
                  recyclerView.setClipToPadding(false);

                  ViewCompat.setOnApplyWindowInsetsListener(content, null);
                  return insets;
               }
            });
         }
      }

      overlayView = findViewById(IdRes.photoOverlay);
      // Tapping the dimmed area outside the photo closes it the same way as the back key.
      overlayView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });

      expandedImageView = findViewById(IdRes.expandedPhotoContainer);
   }

   @Override
   public void onDismiss() {
      onBackPressed();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

      // The viewer fragment itself is restored by the fragment manager; only the overlay and
      // expanded state are rebuilt here.
      if (savedInstanceState.containsKey("selectedItem")) {

         final int position = savedInstanceState.getInt("selectedItem");

         // Posted so expandPhoto runs after the current restore pass rather than inside it; if the
         // cell still has no view holder, expandPhoto just sets the final alphas.
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               expandPhoto(position);
            }
         });
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Only a non-negative Integer tag is saved; -1 after a collapse, or no tag at all, means no
      // photo is expanded.
      Object selectedItem = expandedImageView.getTag();
      if (selectedItem instanceof Integer) {
         if ((int)selectedItem >= 0) {
            outState.putInt("selectedItem", (int)selectedItem);
         }
      }
   }
}
