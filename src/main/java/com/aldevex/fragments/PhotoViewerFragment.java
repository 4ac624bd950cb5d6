/*
 * Shows a dialog with a swipeable, zoomable gallery of a listing's images, opening at a chosen
 * photo. newInstance stores the annotation and start index as arguments. createContentView reads
 * them back, fills a pager with touch-zoomable images and sends page changes and outside-image
 * touches to a listener. The listener is set in onAttach only when the host activity implements
 * PhotoViewerListener; otherwise those events are dropped. The close button runs the activity's
 * back handling and is hidden inside ListingDetailsPhotosActivity.
 */
package com.aldevex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.DrawableIds;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.ImagePagerAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.widgets.TouchImageView;
import com.aldevex.widgets.WebImage;
import com.aldevex.widgets.ZoomViewPager;

import java.util.List;

public class PhotoViewerFragment extends BaseDialogFragment {

    public static final String TAG = PhotoViewerFragment.class.getSimpleName();

    ZoomViewPager viewPager;
    PhotoViewerListener listener;
    PhotoPagerAdapter adapter;

    public PhotoViewerFragment() {
        // Required empty public constructor
    }

    /**
     * The two argument keys must match the ones createContentView reads, or the viewer opens
     * without a pager or at page 0.
     */
    public static PhotoViewerFragment newInstance(HomeAnnotation homeAnnotation, int index) {
        PhotoViewerFragment res = new PhotoViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.aldevex.ANNOTATION", homeAnnotation);
        bundle.putInt("editPhotoSelectedIndexConstant", index);
        res.setArguments(bundle);

        return res;
    }

    @Override
    public String getScreenTitle() {
        return TAG;
    }

    /**
     * Returns -1 until the pager exists, which means before createContentView runs, or always if
     * the annotation argument was missing.
     */
    public int getCurrentPosition() {
        if (viewPager != null) { return viewPager.getCurrentItem(); }

        else { return -1; }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that doesn't implement the interface leaves listener null, and every
        // callback below checks for that.
        if (activity instanceof PhotoViewerListener) {
            listener = (PhotoViewerListener) activity;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = null;

        HomeAnnotation ha = (HomeAnnotation) getArguments().getParcelable("com.aldevex.ANNOTATION");

        res = inflater.inflate(ResourceIds.fragment_photo_viewer, container, false);
        // With no annotation, the bare inflated layout is returned and neither the pager nor the
        // close button is wired.
        if (res != null && ha != null) {
            int startIndex = getArguments().getInt("editPhotoSelectedIndexConstant");

            // Setup the view pager
            adapter = new PhotoPagerAdapter(ha.getImageUrls("l"));
            viewPager = (ZoomViewPager) res.findViewById(IdRes.viewpager);
            viewPager.setAdapter(adapter);
            // Passing false jumps straight to the start page without animation. The page listener
            // is added after this line, so this first selection sends no onPageSelected.
            viewPager.setCurrentItem(startIndex, false);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) { }

                @Override
                public void onPageSelected(int position) {
                    // The field is copied into a local so that the null check and the call use the
                    // same reference.
                    PhotoViewerListener l = listener;
                    if (l != null) {
                        l.onPageSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) { }
            });

            // Setup close button
            View closeButton = res.findViewById(IdRes.closeImageButton);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getActivity returns null once the fragment is detached, so a late click
                        // does nothing.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });

                // If we are on the photos activity hide the close button
                if (getActivity() instanceof ListingDetailsPhotosActivity) {
                    closeButton.setVisibility(View.GONE);
                }
            }
        }

        return res;
    }

    @Override
    public int getTabId() {
        return 0;
    }

    /**
     * A non-static inner class, so each image's callback reads the fragment's listener field at
     * the moment of the touch.
     */
    class PhotoPagerAdapter extends ImagePagerAdapter {

        public PhotoPagerAdapter(List<String> images) {
            super(images, null);
        }

        @Override
        protected WebImage createImageView(Context context) {
            TouchImageView webImage = new TouchImageView(context);
            // FIT_CENTER scales the whole photo to fit the page. The no-photo drawable is set as
            // the loading image.
            webImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            webImage.setLoadingDrawable(ContextCompat.getDrawable(context, DrawableIds.no_photo_found));
            return webImage;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            View res = super.instantiateItem(container, position);
            // The outside-touch hook is added only to TouchImageView pages. Any other view the
            // base adapter returns is passed back unchanged.
            if (res instanceof TouchImageView) {

                final TouchImageView imageView = (TouchImageView) res;

                // Ask the listener to dismiss the viewer when the image reports an outside touch
                imageView.setOnOutsideImageListener(new TouchImageView.OnOutsideImageListener() {
                    @Override
                    public void onOutsideImage() {
                        PhotoViewerListener l = listener;
                        if (l != null) {
                            l.onDismiss();
                        }
                    }
                });
            }

            return res;
        }
    }

    /**
     * Implemented by the host activity. onPageSelected gets the zero-based index of the new page,
     * and onDismiss is called when a touch lands outside the image.
     */
    public interface PhotoViewerListener {
        void onPageSelected(int position);
        void onDismiss();
    }
}
