/*
 * Holds the styleable arrays and attribute indices that custom widgets pass to
 * obtainStyledAttributes and then read from the returned TypedArray. Each int[] names one
 * declare-styleable set, and the ints after it are positions within that set's array, so an index
 * only means something together with its own array. There are sets for custom-font views, the flow
 * layout and its children's layout params, vector drawable buttons, web images and web image
 * pagers.
 */
package com.aldevex;

/** Styleables and attribute indices the widgets read by these names. */
public final class FragmentWebViewClient {
    /**
     * FONT_FAMILY and the four DRAWABLE_ indices are positions in FONT_ATTRS; they stand for
     * CustomFont_customFont and the CustomFont start, top, end and bottom drawable attributes
     * under shorter names.
     */
    public static final int[] FONT_ATTRS = R.styleable.CustomFont;
    public static final int FONT_FAMILY = R.styleable.CustomFont_customFont;
    public static final int DRAWABLE_START = R.styleable.CustomFont_startDrawable;
    public static final int DRAWABLE_TOP = R.styleable.CustomFont_topDrawable;
    public static final int DRAWABLE_END = R.styleable.CustomFont_endDrawable;
    public static final int DRAWABLE_BOTTOM = R.styleable.CustomFont_bottomDrawable;

    /**
     * HORIZONTAL_SPACING and VERTICAL_SPACING index into FLOW_LAYOUT_ATTRS, the attributes set on
     * the flow layout itself.
     */
    public static final int[] FLOW_LAYOUT_ATTRS = R.styleable.FlowLayout;
    public static final int HORIZONTAL_SPACING = R.styleable.FlowLayout_horizontalSpacing;
    public static final int VERTICAL_SPACING = R.styleable.FlowLayout_verticalSpacing;
    /**
     * LAYOUT_PARAMS_ATTRS is a separate set, FlowLayout_Layout, for attributes set on a child
     * view. LAYOUT_PARAMS_DIMEN and LAYOUT_PARAMS_BOOL index into it, for layout_lineLength and
     * layout_hasTail, so reading them from an array obtained with FLOW_LAYOUT_ATTRS would hit the
     * wrong slot.
     */
    public static final int[] LAYOUT_PARAMS_ATTRS = R.styleable.FlowLayout_Layout;
    public static final int LAYOUT_PARAMS_DIMEN = R.styleable.FlowLayout_Layout_layout_lineLength;
    public static final int LAYOUT_PARAMS_BOOL = R.styleable.FlowLayout_Layout_layout_hasTail;

    /**
     * The VectorDrawableButton fields keep R's own names: the array and the indices of its left,
     * right, top and bottom drawables.
     */
    public static final int[] VectorDrawableButton = R.styleable.VectorDrawableButton;
    public static final int VectorDrawableButton_drawableLeft = R.styleable.VectorDrawableButton_drawableLeft;
    public static final int VectorDrawableButton_drawableRight = R.styleable.VectorDrawableButton_drawableRight;
    public static final int VectorDrawableButton_drawableTop = R.styleable.VectorDrawableButton_drawableTop;
    public static final int VectorDrawableButton_drawableBottom = R.styleable.VectorDrawableButton_drawableBottom;

    /**
     * WebImage and WebImagePager are separate sets that share several attribute names
     * (use16BitColor, imageAspectRatio, imageScaleFactor, loadingDrawable, errorDrawable); each
     * index is valid only in its own array, so a WebImage_ index cannot stand in for the
     * WebImagePager_ one.
     */
    public static final int[] WebImage = R.styleable.WebImage;
    public static final int WebImage_imageAspectRatio = R.styleable.WebImage_imageAspectRatio;
    public static final int WebImage_hasRoundedBorder = R.styleable.WebImage_hasRoundedBorder;
    public static final int WebImage_use16BitColor = R.styleable.WebImage_use16BitColor;
    public static final int WebImage_cornerRadius = R.styleable.WebImage_cornerRadius;
    public static final int WebImage_strokeColor = R.styleable.WebImage_strokeColor;
    public static final int WebImage_strokeWidth = R.styleable.WebImage_strokeWidth;
    public static final int WebImage_imageScaleFactor = R.styleable.WebImage_imageScaleFactor;
    public static final int WebImage_badgeOverlayLocation = R.styleable.WebImage_badgeOverlayLocation;
    public static final int WebImage_badgeOverlayShape = R.styleable.WebImage_badgeOverlayShape;
    public static final int WebImage_loadingDrawable = R.styleable.WebImage_loadingDrawable;
    public static final int WebImage_errorDrawable = R.styleable.WebImage_errorDrawable;

    /**
     * Besides the shared attributes, the pager set has the image count overlay's switch, fade,
     * bound, padding on each side and alignment, plus preloadAdjacent and imageSpacing.
     */
    public static final int[] WebImagePager = R.styleable.WebImagePager;
    public static final int WebImagePager_imageCountOverlayEnabled = R.styleable.WebImagePager_imageCountOverlayEnabled;
    public static final int WebImagePager_enableOverlayFade = R.styleable.WebImagePager_enableOverlayFade;
    public static final int WebImagePager_imageCountBound = R.styleable.WebImagePager_imageCountBound;
    public static final int WebImagePager_use16BitColor = R.styleable.WebImagePager_use16BitColor;
    public static final int WebImagePager_preloadAdjacent = R.styleable.WebImagePager_preloadAdjacent;
    public static final int WebImagePager_imageAspectRatio = R.styleable.WebImagePager_imageAspectRatio;
    public static final int WebImagePager_imageScaleFactor = R.styleable.WebImagePager_imageScaleFactor;
    public static final int WebImagePager_imageCountPaddingLeft = R.styleable.WebImagePager_imageCountPaddingLeft;
    public static final int WebImagePager_imageCountPaddingTop = R.styleable.WebImagePager_imageCountPaddingTop;
    public static final int WebImagePager_imageCountPaddingRight = R.styleable.WebImagePager_imageCountPaddingRight;
    public static final int WebImagePager_imageCountPaddingBottom = R.styleable.WebImagePager_imageCountPaddingBottom;
    public static final int WebImagePager_imageCountAlignment = R.styleable.WebImagePager_imageCountAlignment;
    public static final int WebImagePager_loadingDrawable = R.styleable.WebImagePager_loadingDrawable;
    public static final int WebImagePager_errorDrawable = R.styleable.WebImagePager_errorDrawable;
    public static final int WebImagePager_imageSpacing = R.styleable.WebImagePager_imageSpacing;
}
