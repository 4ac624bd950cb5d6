/*
 * Displays one listing handed over in the launch intent as an annotation, with a photo grid, a
 * collapsing header, and tabbed details loaded in the background. onCreate wires the
 * recent-conversations panel, header, action buttons and photo grid in that order, then either
 * restores saved details or starts a PropertyLoadTask. That task's PropertyLoadCallback writes
 * listingDetails and detailsLoaded back into this activity and calls setupTabs. Request info,
 * recent conversations and the photo viewer sit over the screen as animated overlays that back
 * presses close one at a time. Favorite and hide toggles set resultChanged, which makes finish
 * return the annotation to the caller.
 */
package com.aldevex.activities;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.adapters.GridSpacingItemDecoration;
import com.aldevex.adapters.PhotoGridAdapter2;
import com.aldevex.agent.AccountUtils;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.saveto.SaveToHelper;
import com.aldevex.behaviors.NestedScrollViewBehavior;
import com.aldevex.branding.TaskUtils;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.exceptions.ChatAuthenticationException;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.fragments.AccountEventFragment;
import com.aldevex.events.CalendarEvent;
import com.aldevex.events.NavigationButtonEvent;
import com.aldevex.events.SaveToEvent;
import com.aldevex.fragments.FragmentNavigator;
import com.aldevex.fragments.ListingDetailsTabFragment;
import com.aldevex.fragments.PhotoViewerFragment;
import com.aldevex.listingdetails.AppBarStateChangeListener;
import com.aldevex.listingdetails.OverlayBehavior;
import com.aldevex.listingdetails.WidgetType;
import com.aldevex.listingdetails.events.OpenHouseDateEvent;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.listingdetails.models.ListingDetails;
import com.aldevex.listingdetails.models.ListingDetailsTab;
import com.aldevex.listingdetails.tasks.PropertyLoadTask;
import com.aldevex.listingdetails.tasks.RecentConversationsLoadTask;
import com.aldevex.listingdetails.views.HeaderView;
import com.aldevex.listingdetails.views.RecentConversationsAdapter;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.session.DeviceInfo;
import com.aldevex.session.FavoritesListener;
import com.aldevex.session.FavoritesManager;
import com.aldevex.session.FavoritesSnapshot;
import com.aldevex.session.HiddenListingsListener;
import com.aldevex.session.HiddenListingsManager;
import com.aldevex.session.HiddenSnapshot;
import com.aldevex.util.ButtonUtil;
import com.aldevex.util.KeyboardUtils;
import com.aldevex.util.ListingUtils;
import com.aldevex.viewmodel.AskForReviewPrefs;
import com.aldevex.viewmodel.AskForReviewPrompt;
import com.aldevex.views.NavigationMenuView;
import com.aldevex.widgets.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows detailed information specific for a listing including a photo viewer, details and more
 */
public class ListingDetailsActivity extends BaseActivity implements FavoritesListener, HiddenListingsListener {

    /**
     * Listing passed in by the caller; null only when onCreate bailed out early. Package-private
     * so PropertyLoadCallback can hand it to the parser.
     */
    HomeAnnotation annotation;
    /**
     * Most recent details load; onStart checks whether it is still running before starting
     * another, and onStop cancels it.
     */
    PropertyLoadTask propertyLoadTask;
    ListingDetails listingDetails;
    /**
     * Becomes true once setupTabs has run, either from a saved bundle or from a finished load.
     * onStart only reloads while it is false.
     */
    boolean detailsLoaded;

    private TextView titleView;
    private TextView photoCountView;

    /**
     * Shown in the title view while the header is expanded, while listingName is shown once it
     * collapses.
     */
    private CharSequence headerTitle;
    private String listingName;
    /**
     * Last state reported by the app bar listener. It is null until the first report, so that
     * first report never triggers a title swap. Saved as toolbarState only when it equals
     * EXPANDED.
     */
    private AppBarStateChangeListener.State appBarState;

    /**
     * Grid scroll state read from the saved bundle; it is carried forward on the next save if the
     * grid view is absent.
     */
    private Parcelable photoGridState;

    private ImageView hideButton;
    /**
     * Current tint of the hide button, or 0 when it has no tint list; 0 turns off tint animations
     * in the header listener.
     */
    private int hideButtonTint;

    /**
     * Set while the request-info slide runs so that toggleRequestInfo ignores new toggles until
     * the slide ends or is cancelled.
     */
    private boolean requestInfoAnimating;
    /**
     * Read only in finish.
     */
    private boolean resultChanged; // Changed listing favorite or hidden state

    private AppBarLayout appBarLayout;
    /**
     * Created in setupTabs, so it stays null until details are shown; the header listener checks
     * for null before using it.
     */
    private NestedScrollViewBehavior scrollBehavior;

    private RecentConversationsAdapter recentConversationsAdapter;
    /**
     * Kept so onStop can cancel a conversation load that is still running.
     */
    private RecentConversationsLoadTask recentConversationsLoadTask;

    /**
     * The callback keeps both this activity and the URL, so its Retry button can call back here
     * with the same URL. The task is stored before it runs so onStart and onStop can query or
     * cancel it.
     */
    final void loadListingDetails(String detailsUrl) {
        PropertyLoadTask propertyLoadTask = new PropertyLoadTask(annotation, new PropertyLoadCallback(this, detailsUrl));
        this.propertyLoadTask = propertyLoadTask;
        propertyLoadTask.execute(detailsUrl);
    }

    private void loadRecentConversations() {
        // Loads only when the adapter is empty, so conversations restored from the bundle or
        // loaded earlier are reused each time the panel opens.
        if (!recentConversationsAdapter.hasItems()) {
            RecentConversationsLoadTask recentConversationsLoadTask = new RecentConversationsLoadTask(new RecentConversationsLoadTask.Callback() {
                @Override
                public void onLoaded(List<ChatConversation> conversations) {
                    recentConversationsAdapter.setConversations(conversations, false);
                }

                @Override
                public void onError(Exception e) {
                    // Only authentication failures get a response, and only while the activity is
                    // active: the panel closes and the chat service shows its error. Other errors
                    // leave the panel as it is.
                    if (isActivityActive() && e instanceof ChatAuthenticationException) {
                        hideRecentConversations(null);
                        ChatService.showAuthError(ListingDetailsActivity.this, (ChatAuthenticationException) e, true);
                    }
                }
            });
            this.recentConversationsLoadTask = recentConversationsLoadTask;
            recentConversationsLoadTask.execute();
        }
    }

    /**
     * Null-safe so callbacks can pass the result of findViewById directly.
     */
    private void setFavoriteSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    /**
     * Same null guard as setFavoriteSelected, used for the hide button.
     */
    private void setHideSelected(View view, boolean selected) {
        if (view != null) {
            view.setSelected(selected);
        }
    }

    private void setRecentConversationsVisible(boolean visible) {
        View view = findViewById(R.id.recent_conversations);
        if (view != null) {
            // Visibility switches at once, and the slide then plays on top of it.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);

            // Offsets are fractions of the panel's own height. Showing slides it from 1 (one
            // height down) to 0, and hiding slides it from 0 to 1. Each slide lasts 350 ms.
            float fromY = visible ? 1f : 0f;
            float toY = visible ? 0f : 1f;

            // animate layout
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, fromY,
                    Animation.RELATIVE_TO_SELF, toY);
            animation.setDuration(350);
            view.startAnimation(animation);
        }
    }

    private void openPhotoViewer(HomeAnnotation annotation) {
        // Opens a separate photos screen under the same extra key this activity reads its own
        // annotation from.
        Intent intent = new Intent(this, ListingDetailsPhotosActivity.class);
        intent.putExtra("com.aldevex.ANNOTATION", annotation);
        startActivity(intent);
    }

    /**
     * Must run before anything calls loadRecentConversations or onSaveInstanceState, since both
     * use the adapter created here.
     */
    private void setupRecentConversations(Bundle savedInstanceState) {
        View closeButton = findViewById(R.id.close_recent_conversations);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideRecentConversations(view);
            }
        });

        recentConversationsAdapter = new RecentConversationsAdapter(this);

        if (savedInstanceState != null) {
            // Reads the list that onSaveInstanceState stored under this key; an empty or missing
            // list leaves the adapter empty so the panel loads afresh.
            List<ChatConversation> conversations = savedInstanceState.getParcelableArrayList("recentConversationsState");
            if (conversations != null && conversations.size() > 0) {
                recentConversationsAdapter.setConversations(conversations, true);
            }

            // Reopens the panel if it was open at save time; because the adapter already holds
            // restored items, no reload starts.
            if (savedInstanceState.getBoolean("recentConversationsViewState")) {
                showRecentConversations(null);
            }
        }

        RecyclerView verticalList = (RecyclerView) findViewById(R.id.recent_conversations_container);
        // Conversations scroll horizontally in a single row.
        verticalList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        verticalList.setAdapter(recentConversationsAdapter);
    }

    private void setupActionButtons(HomeAnnotation annotation) {
        AppConfig config = AppConfig.getInstance();
        // Chat requires all three conditions: mraEnableChat on, mraDisableIdx off, and a non-empty
        // email-friend URL.
        boolean showChatButton = config.isEnabled("mraEnableChat");
        if (showChatButton) {
            boolean hasDetailsScreen = !config.isEnabled("mraDisableIdx");
            boolean hasContactForm = !TextUtils.isEmpty(annotation.getEmailFriendUrl());
            showChatButton = hasDetailsScreen && hasContactForm;
        }

        TextView chatButton = findViewById(R.id.chat_button);
        if (!showChatButton) {
            // INVISIBLE rather than GONE keeps the button's slot, so the other buttons do not
            // shift.
            chatButton.setVisibility(View.INVISIBLE);
        }

        boolean showShareButton = ButtonUtil.isEnabled(config, annotation, ButtonUtil.Type.Share);
        // Sharing also needs the email-friend URL, the same check that shareProperty repeats at
        // click time.
        showShareButton = showShareButton && !TextUtils.isEmpty(annotation.getEmailFriendUrl());
        View shareButton = findViewById(R.id.share_button);
        if (showShareButton) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareProperty();
                }
            });
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        // Stays null unless the favorite conditions below pass; a null value here hides the button
        // afterwards.
        View favoriteButton = null;
        final boolean agentOnly = config.isEnabled("mraAgentAccessOnly");
        final boolean enableAgentFavorites = config.isEnabled("mraEnableAgentFavorites");
        boolean isListingActive = annotation.isActive();
        // Under agent-only mode the regular favorite path also needs mraEnableAgentFavorites.
        boolean enabled = ButtonUtil.isEnabled(config, annotation, ButtonUtil.Type.Favorite) && (!agentOnly || enableAgentFavorites);
        boolean isLoggedIn = ApiManager.getInstance().isLoggedIn();
        // The listing must be active, plus either a logged-in agent-only session or the regular
        // path. Example: agent-only on, agent favorites off, logged in gives enabled false, yet
        // the button still shows and its clicks go to the save-to flow.
        if (isListingActive && ((agentOnly && isLoggedIn) || enabled)) {
            favoriteButton = findViewById(R.id.favorite_button);

            // default state
            favoriteButton.setSelected(FavoritesManager.getInstance().isFavorite(annotation.getMlsNumber()));

            // add listener
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isLoggedIn was captured at setup, so the click route does not change if
                    // login state changes while the screen is open.
                    if (isLoggedIn && agentOnly) {
                        onAgentFavoriteClicked(view);
                    } else {
                        onFavoriteClicked(view);
                    }
                }
            });
        }

        if (favoriteButton == null) {
            findViewById(R.id.favorite_button).setVisibility(View.INVISIBLE);
        }

        //position pager so that its bottom is attached to the bottom button bar
        final View anchorView = findViewById(R.id.listing_details_line_separator);
        if (anchorView != null) {
            // A one-shot layout listener: after the first layout pass it removes itself and sets
            // the pager's bottom margin to the separator's height. It fetches the observer from
            // the view again at removal because the observer captured earlier can stop being
            // alive.
            final ViewTreeObserver viewTreeObserver = anchorView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        View pager = findViewById(R.id.listing_details_pager);
                        if (pager != null) {
                            // The cast assumes the pager is a direct child of a CoordinatorLayout.
                            CoordinatorLayout.LayoutParams param = (CoordinatorLayout.LayoutParams) pager.getLayoutParams();
                            param.bottomMargin = anchorView.getHeight();
                            pager.setLayoutParams(param);
                        }
                    }
                });
            }
        }
    }

    private void setupHeader(HomeAnnotation annotation) {
        // set the default title
        String label = (annotation.getPropertyType() != null ? annotation.getPropertyType().getName() : "") + " <b>" + annotation.getPropertyStatus() + "</b>";
        headerTitle = Html.fromHtml(label);
        titleView.setText(headerTitle);

        // set label and price in header
        HeaderView headerView = (HeaderView) findViewById(R.id.listing_details_header);
        if (headerView != null) {

            // photo count overlay
            photoCountView = (TextView) findViewById(R.id.listing_details_photo_count);
            headerView.bindPhotoCount(photoCountView, annotation);
            headerView.bindDetails(annotation);
            headerView.setTitleView(titleView);

            if (photoCountView != null) {
                // let's add a click listener on the photo icon in the header
                photoCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the activity's annotation field, which holds the same object as
                        // this method's parameter.
                        openPhotoViewer(ListingDetailsActivity.this.annotation);
                        HsAnalytics.trackEvent("ldp", "open photo viewer", "from photo count view", null, null, ListingDetailsActivity.this.annotation);
                        HsAnalytics.track(AnalyticsEvent.create("Connect Listing Photos Opened"));
                    }
                });
            }
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
        if (appBarLayout != null) {
            // listen for app bar state change events
            int threshold = getResources().getDimensionPixelSize(R.dimen.appbar_expansion_threshold);
            // Only two transitions do anything: COLLAPSED to IDLE (expanding) and IDLE to
            // COLLAPSED. Any other pair leaves resId at 0, so the background pulse does nothing,
            // although the new state is still recorded.
            appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener(threshold) {
                @Override
                public void onStateChanged(AppBarLayout appBarLayout, State state) {

                    int resId = 0;

                    if (appBarState == State.COLLAPSED && state == State.IDLE) {
                        resId = R.drawable.listing_details_info_background_expanded;

                        // expand title
                        animateTitle(headerTitle, true);

                        // Scrolling through the behavior is turned on while expanding and off
                        // while collapsing.
                        if (scrollBehavior != null) {
                            scrollBehavior.setScrollEnabled(true);
                        }

                        if (hideButtonTint != 0) {
                            animateHideButtonTint(ContextCompat.getColor(ListingDetailsActivity.this, R.color.header_text_color_expanded));
                        }
                    } else if (appBarState == State.IDLE && state == State.COLLAPSED) {
                        resId = R.drawable.listing_details_info_background_collapsed;

                        animateTitle(listingName, false);

                        if (scrollBehavior != null) {
                            scrollBehavior.setScrollEnabled(false);
                        }

                        if (hideButtonTint != 0) {
                            animateHideButtonTint(ContextCompat.getColor(ListingDetailsActivity.this, R.color.header_text_color_collapsed));
                        }
                    }

                    pulsePhotoCountBackground(resId);

                    // Recorded last, so the next call compares against this state.
                    appBarState = state;
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The up arrow reaches onOptionsItemSelected, which finishes the activity.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // The toolbar title is cleared because titleView carries the header text instead.
            setTitle(""); // remove title

            // params.topMargin = top inset
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Applies the status-bar top inset to the toolbar's top margin and to the
                // navigation menu, then unregisters itself. Insets are therefore applied only
                // once, and later inset changes are ignored.
                ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), new OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                        int top = insets.getSystemWindowInsetTop();

                        CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
                        params.topMargin = top;
                        toolbar.setLayoutParams(params);

                        NavigationMenuView menuView = (NavigationMenuView) findViewById(R.id.navigation_menu);
                        if (menuView != null) {
                            menuView.setStatusBarHeight(top);
                        }

                        // disable insets listener
                        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), null);

                        return insets;
                    }
                });

            }

            hideButton = (ImageView) findViewById(R.id.hide_button);
            if (hideButton != null) {

                AppConfig config = AppConfig.getInstance();
                boolean isListingActive = annotation.isActive();
                // Hiding is off for inactive listings, when hiding is unsupported or disabled for
                // this listing, and for agents. GONE removes the button from the layout.
                boolean hide_disabled = !config.isHideSupported() || !ButtonUtil.isEnabled(config, annotation, ButtonUtil.Type.Hide);
                boolean isAgent = AccountUtils.isAgent();
                if (!isListingActive || hide_disabled || isAgent) {
                    hideButton.setVisibility(View.GONE);
                } else {
                    // save default tint color
                    ColorStateList colorStateList = ImageViewCompat.getImageTintList(hideButton);
                    // The default tint colour becomes the starting point for tint animations, and
                    // 0 when there is no tint list.
                    hideButtonTint = colorStateList != null ? colorStateList.getDefaultColor() : 0;
                    // The initial selection reflects the manager's current hidden set for this
                    // listing number.
                    hideButton.setSelected(HiddenListingsManager.getInstance().isHidden(annotation.getMlsNumber()));
                    hideButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onHideClicked(view);
                        }
                    });
                }
            }
        }
    }

    private void onAgentFavoriteClicked(View view) {
        // Agent sessions save through the save-to flow instead of toggling favorites directly.
        SaveToHelper.showForListing(this, view, annotation);
    }

    private void onFavoriteClicked(View view) {
        // With neither agent favorites nor a device account, the login flow opens instead of
        // toggling.
        if (AppConfig.getInstance().isEnabled("mraEnableAgentFavorites") || DeviceInfo.hasAccount()) {
            FavoritesManager favoritesManager = FavoritesManager.getInstance();
            String listingNumber = annotation.getMlsNumber();
            int mlsId = annotation.getMlsId();

            // update UI state (might be slow)
            setFavoriteSelected(view, favoritesManager.isFavorite(listingNumber));

            String analyticsAction;
            String analyticsLabel;
            String hubspotEvent;
            // Branches on the current state. Removing deselects at once, before the manager call.
            // Adding selects only if addFavorite reports success; onFavoriteUpdated later resyncs
            // the button either way.
            if (favoritesManager.isFavorite(listingNumber)) {
                // unfavorite listing
                analyticsAction = "unsave property";
                analyticsLabel = null;
                hubspotEvent = "Connect Property Unsaved";

                setFavoriteSelected(view, false);
                favoritesManager.removeFavorite(mlsId, listingNumber);
            } else {
                // favorite listing
                analyticsAction = "save property";
                analyticsLabel = "FavoritedListing";
                hubspotEvent = "Connect Property Saved";

                boolean isFavoriteNow = favoritesManager.addFavorite(mlsId, listingNumber);
                setFavoriteSelected(view, isFavoriteNow);
            }

            // analytics
            HsAnalytics.trackEvent("account", analyticsAction, "from ldp", analyticsLabel, null, annotation);
            HsAnalytics.track(AnalyticsEvent.createFromAnnotation(hubspotEvent, annotation, null, null));

            // Set on either branch, so finish hands the annotation back to the caller.
            resultChanged = true;
        } else {
            // start login flow
            AccountEventFragment newFragment = AccountEventFragment.newInstance(new AccountEvent(0, 0));
            FragmentNavigator.show(getSupportFragmentManager(), newFragment);
        }
    }

    private void onHideClicked(View view) {
        // Unlike favorites, hiding needs a device account, with no agent-favorites exception.
        if (DeviceInfo.hasAccount()) {
            HiddenListingsManager hiddenManager = HiddenListingsManager.getInstance();
            String listingNumber = annotation.getMlsNumber();
            int mlsId = annotation.getMlsId();

            // update UI state (might be slow)
            setHideSelected(view, hiddenManager.isHidden(listingNumber));

            String analyticsAction;
            String hubspotEvent;
            // Same pattern as favorites: unhide deselects at once, while hide selects only if the
            // manager reports success.
            if (hiddenManager.isHidden(listingNumber)) {
                // unhide listing
                analyticsAction = "unhide property";
                hubspotEvent = "Connect Property Unhidden";

                setHideSelected(view, false);
                hiddenManager.unhide(mlsId, listingNumber);
            } else {
                // hide listing
                analyticsAction = "hide property";
                hubspotEvent = "Connect Property Hidden";

                boolean isHiddenNow = hiddenManager.hide(mlsId, listingNumber);
                setHideSelected(view, isHiddenNow);
            }

            // analytics
            HsAnalytics.trackEvent("account", analyticsAction, "from ldp", null, null, annotation);
            HsAnalytics.track(AnalyticsEvent.createFromAnnotation(hubspotEvent, annotation, null, null));

            resultChanged = true;
        } else {
            // start login flow
            AccountEventFragment newFragment = AccountEventFragment.newInstance(new AccountEvent(3, 0));
            FragmentNavigator.show(getSupportFragmentManager(), newFragment);
        }
    }

    private void shareProperty() {
        if (!TextUtils.isEmpty(annotation.getEmailFriendUrl())) {
            Intent shareIntent = ListingUtils.createShareIntent(annotation);
            // A null share intent starts nothing, but the share is still tracked.
            if (shareIntent != null) {
                startActivity(shareIntent);
            }

            HsAnalytics.trackEvent("ldp", "open share property", "from ldp");
        } else {
            // Reached only when there is no email-friend URL.
            Toast.makeText(this, "We're sorry, this property can't be shared at this time.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        // With no favorite or hide change the result is left untouched. Otherwise it is replaced
        // by RESULT_OK carrying the annotation, even if a navigation event set a result first.
        if (resultChanged) {
            Intent i = new Intent();
            i.putExtra("com.aldevex.ANNOTATION", annotation);
            setResult(RESULT_OK, i);
        }

        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Closes one layer per press, in priority order: photo viewer, then request info, then
        // recent conversations. Only when none is visible does the default back action run.
        View photoViewerContainer = findViewById(R.id.photo_viewer_container);
        if (photoViewerContainer != null && photoViewerContainer.getVisibility() == View.VISIBLE) {
            togglePhotoViewer(false, 0);
        } else {
            View requestInfoView = findViewById(R.id.request_info_layout_container);
            if (requestInfoView != null && requestInfoView.getVisibility() == View.VISIBLE) {
                hideRequestInfo(null);
            } else {
                View recentConversations = findViewById(R.id.recent_conversations);
                if (recentConversations != null && recentConversations.getVisibility() == View.VISIBLE) {
                    hideRecentConversations(null);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    public void showRecentConversations(View view) {
        // make sure we have conversations loaded in recent conversations view
        loadRecentConversations();

        // true selects the overlay dedicated to recent conversations.
        toggleOverlay(true, true);
        setRecentConversationsVisible(true);
    }

    public void hideRecentConversations(View view) {
        toggleOverlay(false, true);
        setRecentConversationsVisible(false);
    }

    private void hideRequestInfo(View view) {
        toggleRequestInfo(false, null);
        // false with an existing main overlay fades R.id.overlay rather than the conversations
        // overlay.
        toggleOverlay(false, false);
    }

    public void onBackgroundTouched(View view) {
        // hide both overlays
        boolean alternate = view == null || view.getId() != R.id.overlay; // toggle alternate overlay if not overlay
        toggleOverlay(false, alternate);
        toggleRequestInfo(false, null);
        setRecentConversationsVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any of the findViewById lookups below.
        setContentView(R.layout.listing_details_layout);
        AskForReviewPrompt.attach(this);

        Intent intent = getIntent();

        // annotation passed from the search list or map activity
        annotation = intent.getParcelableExtra("com.aldevex.ANNOTATION");

        // Without an annotation nothing else is set up; onStart also checks annotation before
        // loading.
        if (annotation == null) {
            showError("There was an unknown error loading the property details. Please try again", true);
            return;
        }

        // Needed before setupHeader, which writes the default title into it.
        titleView = (TextView) findViewById(R.id.listing_details_header_title_count);

        // setup recent conversations view
        setupRecentConversations(savedInstanceState);

        // setup sticky header
        setupHeader(annotation);

        // fade in action buttons
        setupActionButtons(annotation);

        setupPhotoGrid(annotation, savedInstanceState);

        // highlight the navigation button
        NavigationMenuView navigationMenuView = (NavigationMenuView) findViewById(R.id.navigation_menu);
        if (navigationMenuView != null) {
            NavigationMenuView.MenuButton button = NavigationMenuView.MenuButton.ListingDetails;
            // Only the value 7 selects the second listing-details button; any other value, or no
            // extra, keeps the default.
            int resourceId = intent.getIntExtra("navigationMenuButton", -1);
            if (resourceId == 7) {
                button = NavigationMenuView.MenuButton.ListingDetailsHomeSpotter;
            }

            navigationMenuView.setSelectedButton(button, false);
        }

        if (savedInstanceState != null) {
            // see if we should restore the request info widget
            if (savedInstanceState.getBoolean("requestShowingIsVisible")) {
                // The saved date index, or -1 when absent, goes through the same handler as a live
                // date event, which rebuilds the request-info panel and shows the overlay.
                int date = savedInstanceState.getInt("requestShowingSelectedDate", -1);

                OpenHouseDateEvent event = new OpenHouseDateEvent(date);
                onEventMainThread(event);
            }

            // Saved details are rebuilt without a network load. The saved expansion flag, true by
            // default, decides whether the header starts expanded, and returning here skips the
            // fetch.
            listingDetails = savedInstanceState.getParcelable("listingDetailsObject");
            if (listingDetails != null) {
                // see if the title bar should be collapsed or not
                boolean expanded = savedInstanceState.getBoolean("toolbarState", true);
                setupTabs(listingDetails, expanded);

                detailsLoaded = true;
                return;
            }
        }

        // With a load now running, onStart sees the task active and does not start a second one.
        loadListingDetails(annotation.getDetailsJsonUrl());
    }

    private void setupPhotoGrid(HomeAnnotation annotation, Bundle savedInstanceState) {

        // get photo grid saved state
        if (savedInstanceState != null) {
            photoGridState = savedInstanceState.getParcelable("photoGridSavedState");
        }

        RecyclerView grid = (RecyclerView) findViewById(R.id.photo_grid);
        if (grid != null) {
            // Six columns split evenly into one, two or three photos per row.
            final int spanCount = 6; // for best results, set to a multiple of 3 (must match span sizes below)

            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, spanCount);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The span pattern repeats every six positions. Example: positions 0 to 7 get
                    // spans 6, 3, 3, 2, 2, 2, 6, 3, which gives one full-width row, then two
                    // halves, then three thirds, then repeats.
                    int remainder = position % spanCount;
                    if (remainder == 0) {
                        return 6; // first photo, span 6 / 6
                    } else if (remainder < 3) {
                        return 3; // second photo and next span 3 / 6
                    }

                    return 2; // every third photo after first and beyond second span 2 / 6
                }
            });

            if (photoGridState != null) {
                // Restored before the layout manager and adapter are attached, so the first layout
                // pass uses the saved scroll position.
                gridLayoutManager.onRestoreInstanceState(photoGridState);
            }

            grid.setHasFixedSize(true);
            grid.setLayoutManager(gridLayoutManager);

            // add margins for all child items
            int margin = (int) getResources().getDimension(R.dimen.photo_grid_margin);
            grid.addItemDecoration(new GridSpacingItemDecoration(spanCount, 3, margin, true));

            String sizeSuffix = getResources().getString(R.string.image_size_suffix);
            // The size suffix comes from resources, so the requested image size can differ by
            // device configuration.
            List<String> images = annotation.getImageUrls(sizeSuffix);

            RecyclerView.Adapter adapter = new PhotoGridAdapter2(images, new PhotoGridAdapter2.PhotoClickListener() {
                @Override
                public void onImageClicked(WebImage image, int index) {
                    // Photo taps open the in-screen viewer at the tapped index, while the photo
                    // count opens the separate photos activity instead.
                    togglePhotoViewer(true, index);
                }
            });

            grid.setAdapter(adapter);
        }
    }

    /**
     * Called with true after a fresh load and with the saved flag on restore. It expects
     * appBarLayout to be set already, which only happens in setupHeader.
     */
    final void setupTabs(ListingDetails listingDetails, boolean animateTitle) {
        // set tab page header view
        HeaderView headerView = (HeaderView) findViewById(R.id.listing_details_header);
        if (headerView != null) {
            headerView.bindHeader(listingDetails.getHeader(), annotation);
        }

        // pager with tab fragments
        TabsAdapter tabsAdapter = new TabsAdapter(getSupportFragmentManager(), listingDetails.getTabs());
        ViewPager pager = (ViewPager) findViewById(R.id.listing_details_pager);
        if (pager != null) {
            pager.setAdapter(tabsAdapter);
            pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.details_tab_page_margin));

            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            if (tabLayout != null) {
                tabLayout.setupWithViewPager(pager);

                // apply the custom tab layout
                int tabCount = tabLayout.getTabCount();
                for (int i = 0; i < tabCount; i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        // Runs after setupWithViewPager, because that call is what creates the
                        // tabs that receive the custom views.
                        tab.setCustomView(R.layout.listing_details_tab);
                    }
                }
            }

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) pager.getLayoutParams();
            // Positions the pager below the app bar and lets it scroll with the bar.
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            pager.setLayoutParams(params);
        }

        // set appbar to sticky if title should be expanded
        scrollBehavior = new NestedScrollViewBehavior(animateTitle);
        CoordinatorLayout.LayoutParams appLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        appLayoutParams.setBehavior(scrollBehavior);
        appBarLayout.setLayoutParams(appLayoutParams);

        // add collapsing title bar scroll flag
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        if (collapsingToolbarLayout != null) {
            AppBarLayout.LayoutParams collapsingParams = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
            // The toolbar scrolls away with the content until it reaches its collapsed height,
            // then stays pinned.
            collapsingParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        }

        // extract title from listingDetails header data
        listingName = listingDetails.getHeader().getTitle();

        // Changes the bar without animation; the state listener then reports the resulting state.
        appBarLayout.setExpanded(animateTitle, false);

        // The listener only retitles on IDLE/COLLAPSED transitions from a known state, so a header
        // that starts collapsed needs its collapsed title applied here.
        if (!animateTitle) {
            animateTitle(listingName, false);
        }
    }

    private void toggleRequestInfo(boolean visible, OpenHouseDateEvent e) {
        // Calls that arrive during a running slide are dropped rather than queued.
        if (!requestInfoAnimating) {
            View container = findViewById(R.id.request_info_layout_container);
            if (container == null) {
                // The panel is built lazily with the event's date index, or -1 when there is no
                // event. An existing panel is reused as it is.
                int index = e != null ? e.getSelectedIndex() : -1;
                container = new RequestInfoView(this, annotation, true, false, true, index, false);
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = getResources().getDimensionPixelSize(R.dimen.listing_details_header_height);
                params.topMargin = margin;
                params.gravity = Gravity.BOTTOM;
                params.setBehavior(new OverlayBehavior());
                container.setLayoutParams(params);
                // Starts GONE; the animator makes it visible when the slide begins.
                container.setVisibility(View.GONE); // container will animate from bottom in
                // Given the container id so later lookups by id, including the one above, find it.
                container.setId(R.id.request_info_layout_container);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    container.setElevation(getResources().getDimensionPixelSize(R.dimen.top_elevation));
                }

                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.request_info);
                coordinatorLayout.addView(container);
            }

            if (!visible) {
                // The keyboard is dismissed before the panel slides out.
                KeyboardUtils.hideKeyboard(container);
            }

            // animate in or out
            final ObjectAnimator animator = ObjectAnimator.ofFloat(container, "yFraction", visible ? 1f : 0f, visible ? 0f : 1f);
            animator.setDuration(400);
            final boolean show = visible;
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    requestInfoAnimating = true;

                    // show view
                    if (show) {
                        View view = findViewById(R.id.request_info_layout_container);
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    requestInfoAnimating = false;

                    // remove view
                    if (!show) {
                        View view = findViewById(R.id.request_info_layout_container);
                        if (view != null) {
                            ((ViewManager) view.getParent()).removeView(view);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    requestInfoAnimating = false;

                    // remove view
                    if (!show) {
                        View view = findViewById(R.id.request_info_layout_container);
                        if (view != null) {
                            ((ViewManager) view.getParent()).removeView(view);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();
        }
    }

    private void toggleOverlay(boolean visible, boolean recentConversations) {
        View overlay = findViewById(R.id.overlay);
        // Falls back to the conversations overlay when the main overlay is missing from the
        // layout.
        if (recentConversations || overlay == null) {
            overlay = findViewById(R.id.recent_conversations_overlay);
        }

        int visibility = overlay.getVisibility();
        // Acts only on a real change, GONE to visible or VISIBLE to hidden; an INVISIBLE overlay
        // is left as it is.
        if ((visible && visibility == View.GONE) || (!visible && visibility == View.VISIBLE)) {
            Animation animation = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
            animation.setDuration(280);
            overlay.startAnimation(animation);

            // Visibility changes at once while the 280 ms fade plays over it.
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void togglePhotoViewer(boolean visible, int startIndex) {
        int id = R.id.photo_viewer_container;
        View view = findViewById(id);
        if (view != null) {
            if (visible) {
                // show photo viewer fragment first
                PhotoViewerFragment f = PhotoViewerFragment.newInstance(annotation, startIndex);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Added to the back stack so the viewer can be removed later by popping it.
                transaction.replace(id, f, PhotoViewerFragment.TAG).addToBackStack(PhotoViewerFragment.TAG).commit();
            }

            // animate view on (dialog fragment will animate alphaIn the content)
            int visibility = view.getVisibility();
            // Same change-only rule as toggleOverlay.
            if ((visible && visibility == View.GONE) || (!visible && visibility == View.VISIBLE)) {
                Animation animation = new AlphaAnimation(visible ? 0f : 1f, visible ? 1f : 0f);
                animation.setDuration(280);
                final boolean show = visible;
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (!show) {
                            // remove photo viewer fragment
                            // this needs to be after the alpha animation or it won't animate
                            getSupportFragmentManager().popBackStackImmediate();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(animation);

                // Visibility flips at once; on hide, the fragment is popped only after the fade
                // ends.
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void animateTitle(final CharSequence text, final boolean expand) {
        if (titleView != null) {
            // fade out title
            Animation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(140);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // update title
                    titleView.setText(text);
                    int textColor;
                    int shadowColor;
                    if (expand) {
                        textColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.header_text_color_expanded);
                        shadowColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.shadow_color_expanded);
                        titleView.setTextColor(textColor);
                        // The expanded title gets a 2 px shadow offset 2 px downward.
                        titleView.setShadowLayer(2, 0, 2, shadowColor);
                    } else {
                        textColor = ContextCompat.getColor(ListingDetailsActivity.this, R.color.header_text_color_collapsed);
                        shadowColor = 0; // no shadow when collapsed
                        titleView.setTextColor(textColor);
                        titleView.setShadowLayer(0, 0, 0, shadowColor); // remove shadow when title is collapsed
                    }

                    // update navigation icon color
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    if (toolbar != null) {
                        Drawable navigationIcon = toolbar.getNavigationIcon();
                        if (navigationIcon != null) {
                            // Tints the back arrow the same colour as the title, so it stays
                            // readable against either header background.
                            navigationIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
            });
            titleView.startAnimation(animation);
        }
    }

    private void animateHideButtonTint(int toColor) {
        // Skipped when the button is hidden or already has the target colour.
        if (hideButton != null && hideButton.getVisibility() == View.VISIBLE && hideButtonTint != toColor) {
            // Interpolates through ARGB space from the stored colour to the target over 140 ms,
            // reapplying the tint on each frame.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), hideButtonTint, toColor);
            colorAnimation.setDuration(140);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    ImageViewCompat.setImageTintList(hideButton, ColorStateList.valueOf((int) animator.getAnimatedValue()));
                }

            });
            colorAnimation.start();

            // save color state
            hideButtonTint = toColor;
        }
    }

    private void pulsePhotoCountBackground(int resId) {
        // resId 0 means the header transition matched neither case, so nothing pulses.
        if (photoCountView != null && photoCountView.getVisibility() == View.VISIBLE && resId != 0) {

            final Drawable background = ContextCompat.getDrawable(this, resId);
            if (background != null) {
                // fade out photo count
                Animation animation = new AlphaAnimation(1f, 0f);
                animation.setDuration(140);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(1);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // The background is swapped at the dip's midpoint, the same way titles are
                        // swapped.
                        photoCountView.setBackground(background);
                    }
                });
                photoCountView.startAnimation(animation);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save info state
        View requestInfoView = findViewById(R.id.request_info_layout_container);
        // instanceof also returns false for null, so nothing is saved when the panel is absent.
        if (requestInfoView instanceof RequestInfoView) {
            outState.putInt("requestShowingSelectedDate", ((RequestInfoView) requestInfoView).getSelectedDateIndex());
            outState.putBoolean("requestShowingIsVisible", requestInfoView.getVisibility() == View.VISIBLE);
        }

        // May be null if the load had not finished; onCreate then fetches again.
        outState.putParcelable("listingDetailsObject", listingDetails);
        // Only EXPANDED saves true. IDLE or no state at all saves false, so the header is restored
        // collapsed.
        outState.putBoolean("toolbarState", appBarState == AppBarStateChangeListener.State.EXPANDED);

        // save recent conversations view
        boolean recentConversationsViewState = false;
        View recentConversationsView = findViewById(R.id.recent_conversations);
        if (recentConversationsView != null && recentConversationsView.getVisibility() == View.VISIBLE) {
            recentConversationsViewState = true;
        }

        outState.putBoolean("recentConversationsViewState", recentConversationsViewState);

        // save recent conversations state
        if (recentConversationsAdapter != null && recentConversationsAdapter.hasItems()) {
            // Saved only when the adapter has items, matching the non-empty check on restore.
            outState.putParcelableArrayList("recentConversationsState", new ArrayList<Parcelable>(recentConversationsAdapter.getConversations()));
        }

        // save photo grid state
        RecyclerView grid = (RecyclerView) findViewById(R.id.photo_grid);
        if (grid != null) {
            RecyclerView.LayoutManager layoutManager = grid.getLayoutManager();
            if (layoutManager != null) {
                outState.putParcelable("photoGridSavedState", layoutManager.onSaveInstanceState());
            }
        } else if (photoGridState != null) {
            outState.putParcelable("photoGridSavedState", photoGridState);
        }
    }

    public void onEvent(AccountEvent event) {
        // handle favorite events from favorites icon
        if (event.getAction() == 0) {
            View favoriteButton = findViewById(R.id.favorite_button);
            if (favoriteButton != null) {
                onFavoriteClicked(favoriteButton);
            }
        }
    }

    /**
     * On start, register favorites listener
     */
    @Override
    public void onStart() {
        super.onStart();

        // Listeners are registered here and removed in onStop, so manager updates reach this
        // screen only while it is started.
        FavoritesManager.getInstance().addListener(this);
        HiddenListingsManager.getInstance().addListener(this);

        // Reloads only if details are missing, an annotation exists, and no load is running. For
        // example, this covers a load cancelled by onStop or a Cancel in the error dialog. The
        // false flag is used here, while onStop passes true to cancel.
        if (!detailsLoaded && annotation != null) {
            if (!TaskUtils.isRunning(propertyLoadTask, false)) {
                loadListingDetails(annotation.getDetailsJsonUrl());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FavoritesManager.getInstance().removeListener(this);
        HiddenListingsManager.getInstance().removeListener(this);

        // cancel all async background tasks
        TaskUtils.isRunning(propertyLoadTask, true);
        TaskUtils.isRunning(recentConversationsLoadTask, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are WidgetType ordinals, passed by onEventMainThread(WidgetActionEvent).
        WidgetType widgetType = WidgetType.CommuteTime;
        if (requestCode == widgetType.ordinal()) {
            final ViewPager pager = (ViewPager) findViewById(R.id.listing_details_pager);
            if (pager != null) {
                final TabsAdapter adapter = (TabsAdapter) pager.getAdapter();
                if (adapter != null) {
                    // find correct tab fragment
                    ListingDetailsTabFragment fragment = adapter.instantiateItem(pager, pager.getCurrentItem());
                    fragment.attachCommuteTime(widgetType);
                }
            }
        }

        // Returning from a disclosure or actions screen counts as a positive action for the review
        // prompt.
        if (requestCode == WidgetType.Disclosure.ordinal() || requestCode == WidgetType.Actions.ordinal()) {
            AskForReviewPrefs.recordPositiveActionTaken();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every menu item is reported as handled, but only the up button does anything.
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    @Override
    public void onFavoritesChanged(FavoritesSnapshot snapshot) {

    }

    @Override
    public void onFavoriteUpdated(Exception exception, String listingNumber) {
        // Resyncs the button from the manager whether or not the update failed.
        boolean isSelected = FavoritesManager.getInstance().isFavorite(listingNumber);
        View view = findViewById(R.id.favorite_button);
        setFavoriteSelected(view, isSelected);
    }

    @Override
    public void onHiddenChanged(HiddenSnapshot snapshot) {

    }

    @Override
    public void onHiddenUpdated(Exception e, String listingId) {
        if (hideButton != null) {
            // Same resync for the hide button, skipped when the toolbar had no hide button.
            boolean isSelected = HiddenListingsManager.getInstance().isHidden(listingId);
            setHideSelected(hideButton, isSelected);
        }
    }

    public void onEvent(NavigationButtonEvent event) {
        // Both listing-details buttons keep this screen open. Any other button is returned to the
        // caller, which handles the transition.
        if (event.getMenuButton() != NavigationMenuView.MenuButton.ListingDetails && event.getMenuButton() != NavigationMenuView.MenuButton.ListingDetailsHomeSpotter) {
            // let another activity handle the transition
            Intent i = new Intent();
            i.putExtra("navigationMenuButton", event.getMenuButton());
            // finish replaces this result if a favorite or hide change happened.
            setResult(RESULT_OK, i);

            finish();
        }
    }

    public void onEvent(CalendarEvent event) {
        // Opens the calendar's insert screen with start and end times in milliseconds, a fixed
        // title and busy availability.
        Intent i = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getTime())
                .putExtra(CalendarContract.Events.TITLE, "Open House")
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // Description and location are added only when an annotation exists.
        if (annotation != null) {
            i.putExtra(CalendarContract.Events.DESCRIPTION, "Open House for MLS# " + annotation.getMlsNumber());
            i.putExtra(CalendarContract.Events.EVENT_LOCATION, annotation.getFullAddress());
        }
        startActivity(i);
    }

    public void onEventMainThread(OpenHouseDateEvent e) {
        toggleRequestInfo(true, e);
        // false selects the main overlay rather than the conversations overlay.
        toggleOverlay(true, false);
    }

    public void onEventMainThread(WidgetActionEvent e) {
        // Action button clicked
        e.setAnnotation(annotation); // Attach the saved annotation
        // The map opens directly with the amenities URL and no result is expected, so no tracking
        // below runs.
        if (e.getWidgetType() == WidgetType.Map) {
            startActivity(new Intent(this, ListingDetailsMapActivity.class)
                    .putExtra("com.aldevex.ANNOTATION", annotation).putExtra("amenitiesUrl", e.getUrl()));
            return;
        }

        // Start the action dialog
        Intent intent = new Intent(this, ListingDetailsActionActivity.class);
        intent.putExtra("widgetAction", e);
        WidgetType widgetType = e.getWidgetType();
        // A null widget type gives request code -1; Android delivers no result for a negative
        // request code.
        startActivityForResult(intent, widgetType != null ? widgetType.ordinal() : -1);

        // Track the action
        Action action = e.getAction();
        // Tracking needs an action that has a title.
        if (action != null && action.getTitle() != null) {
            // record listing analytics
            String label = action.getType() == 4 ? "open attachment" : "open integration";
            HsAnalytics.trackEvent("ldp", label, action.getTitle(), null, null, annotation);

            String hubspotEvent = "Connect Opened Attachment from Listing";
            // A title containing "matrix" in any letter case switches the event, except for type
            // 4. Example: type 2 with title "Matrix Report" sends "Connect Launched Matrix", while
            // type 4 with the same title keeps the attachment event.
            if (action.getType() != 4 && action.getTitle().toLowerCase().contains("matrix")) {
                hubspotEvent = "Connect Launched Matrix";
            }

            HashMap<String, String> properties = new HashMap<>();
            properties.put("source", "listing");
            properties.put("listing_number", annotation.getMlsNumber());
            properties.put("listing_mls_id", Integer.toString(annotation.getMlsId()));
            HsAnalytics.track(AnalyticsEvent.createWithProperties(hubspotEvent, properties));
        }
    }

    public void onEventMainThread(SaveToEvent event) {
        SaveToHelper.show(this, getSupportFragmentManager(), event);
    }

    public void onEventMainThread(ChatListEvent event) {
        // Ignores chat requests that arrive while the screen is closing.
        if (isFinishing()) {
            // do not start the chat activity from the listing details screen if activity is finishing.
            return;
        }

        String eventName = "compose chat";
        String conversation = null;

        // start the chat activity
        Intent i = new Intent(this, BaseApplication.isTablet() ? ChatContainerTabletActivity.class : ChatContainerActivity.class);

        // A null or placeholder conversation opens a new chat with no target. A real one passes
        // its chat-to URL and is tracked as opening a chat.
        if (event.getConversation() != null && !event.getConversation().isPlaceholderConversation()) {
            conversation = event.getConversation().getChatToUrl();
            eventName = "open a chat";
        }

        // set properties for chat service
        ChatService.getInstance().setSharedAnnotation(annotation);

        i.putExtra("openMessageFragment", true);
        i.putExtra("selectedConversation", conversation);
        // Request code 100 sits outside the widget ordinals checked in onActivityResult.
        startActivityForResult(i, 100);

        // track analytics
        HsAnalytics.trackEvent("chat", eventName, "from ldp");

        // if recent conversations view is open, close it
        hideRecentConversations(null);
    }

    /**
     * Fragment view pager that populates tab fragments on demand
     */
    class TabsAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        /**
         * Tab data as parsed from the details; the count and titles come straight from this list.
         */
        final List<ListingDetailsTab> tabs;

        TabsAdapter(FragmentManager fm, List<ListingDetailsTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        // override instantiate item to set properties after instantiating
        @Override
        public ListingDetailsTabFragment instantiateItem(ViewGroup container, int position) {
            // The pager calls this for each page it needs, and onActivityResult calls it too. Each
            // call sets scrollToTop again from the current header state, true only when it is
            // EXPANDED.
            ListingDetailsTabFragment fragment = (ListingDetailsTabFragment) super.instantiateItem(container, position);

            boolean scrollToTop = appBarState == AppBarStateChangeListener.State.EXPANDED;
            fragment.setScrollToTop(scrollToTop);

            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the adapter has no existing or saved fragment for the position.
            return ListingDetailsTabFragment.newInstance(tabs.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are shown in upper case.
            return tabs.get(position).getTitle().toUpperCase();
        }
    }

}
