/*
 * Lists the user's MLS carts and reacts to a tapped cart in one of three ways. It may post the
 * SaveToEvent with that cart's id, open MlsContactsFragment, or fetch the cart's MLS numbers and
 * post them as search criteria. CartListTask loads carts in the background and appends them to
 * CartAdapter, while CartDetailsTask fetches one cart's listings. The "hide_header" and
 * "save_to_event" arguments choose the mode. pendingRequestId blocks repeat taps, reloadCarts
 * restarts a load cut off by onStop, and setRetrievedList keeps loaded carts for recreation.
 */
package com.aldevex.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.FilterCriteria;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.adapters.BaseApiAdapter;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.AnalyticsEvent;
import com.aldevex.apis.ApiManager;
import com.aldevex.apis.MraCartInfo;
import com.aldevex.branding.TaskUtils;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.EventBusManager;
import com.aldevex.events.SaveToEvent;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCriteriaBuilder;
import com.aldevex.views.ContactMenuOption;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

public class MlsCartsFragment extends BaseDataFragment<MraCartInfo> {

	public static final String TAG8 = MlsCartsFragment.class.getSimpleName(); // constant tag value

	protected CartListTask cartListTask;
	protected CartAdapter adapter;
	protected SaveToEvent saveToEvent; // allow user to add map or sharefileid to user carts

	private CartDetailsTask cartDetailsTask;

	private boolean hideHeader;

	private boolean reloadCarts;

	public static MlsCartsFragment newInstance() {
		return newInstanceWithHeader(false);
	}

	/**
	 * Save-to mode hides the header and carries the event in the arguments, where onCreate and
	 * createContentView both read it back.
	 */
	public static MlsCartsFragment newInstanceForSaveTo(SaveToEvent saveToEvent) {
		MlsCartsFragment cartList = new MlsCartsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", true);
		args.putParcelable("save_to_event", saveToEvent);
		cartList.setArguments(args);
		return cartList;
	}

	/**
	 * The flag is stored under "hide_header" as given, so passing true hides the contact header.
	 */
	public static MlsCartsFragment newInstanceWithHeader(boolean addHeader) {
		MlsCartsFragment cartList = new MlsCartsFragment();
		Bundle args = new Bundle();
		args.putBoolean("hide_header", addHeader);
		cartList.setArguments(args);
		return cartList;
	}

	@Override
	public String getScreenTitle() {
		return TAG8;
	}

	@Override
	public int getPhoneThemeResId() {
		return IdRes.mlsCartsPhoneTheme;
	}

	@Override
	public int getTabId() {
		return ResourceIds2.mlsCartsTitle;
	}

	@Override
	public void onRefresh() {
		// In dialog mode the fragment also closes itself after posting the default header action.
		EventBusManager.post(ContactMenuOption.SELECT_DEFAULT); // set default action for header
		if (isAlertDialog()) {
			dismissOrGoBack(); // if being used within the context of another widget/activity, then exit after refresh
		}
	}

	protected void loadCarts() {
		cartListTask = new CartListTask();
		cartListTask.execute();
	}

	/**
	 * A non-empty list becomes cart criteria titled with the cart name and is posted as an
	 * AnnotationEvent. An empty list only shows a toast, and only while an activity is attached.
	 */
	protected void showProperties(List<String> mlsNumbers, String title) {
		if (mlsNumbers.size() > 0) {
			Logger.log("Loaded " + mlsNumbers.size() + " properties"); // debug log
			FilterCriteria criteria = SearchCriteriaBuilder.createCartCriteria(title, mlsNumbers);
			EventBusManager.post(new AnnotationEvent(criteria));
		} else {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), ResourceIds2.noCartPropertiesMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getActivity() != null) {
			HsAnalytics.trackScreen(getActivity(), "mls carts");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new CartAdapter();

		// get data passed in during creation of fragment
		Bundle args = getArguments();
		if (args != null) {
			saveToEvent = args.getParcelable("save_to_event");
		}

		// On recreation the retained carts are reused instead of reloaded. If none were kept,
		// handleCurrentException(true) decides, and a false result triggers a fresh load.
		if (savedInstanceState != null) {
			List<MraCartInfo> carts = getRetrievedList();
			if (carts != null) {
				adapter.addCarts(carts); // set carts when fragment is recreated
			} else if (!handleCurrentException(true)) { // retry if an exception occurred
				loadCarts();
			}
		} else {
			loadCarts();
			HsAnalytics.track(AnalyticsEvent.createApi("Connect MLS Carts List Opened"));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (reloadCarts) {
			reloadCarts = false;
			loadCarts();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Passing true cancels any running task, so results don't arrive after the fragment has
		// stopped. A cancelled cart list load is started again in onStart.
		reloadCarts = reloadCarts || cartListTask != null;
		// cartListTask is nulled when a load finishes, so the flag set above is true only when a
		// load was still pending at stop time.
		TaskUtils.isRunning(cartListTask, true);
		TaskUtils.isRunning(cartDetailsTask, true);
	}

	protected void onCartSelected(View itemView, MraCartInfo info) {
		// post event if user is saving a map to a cart
		if (saveToEvent != null) {
			saveToEvent.setType(4);
			saveToEvent.setTargetId(info.getId());
			EventBusManager.post(saveToEvent);
			// Resetting to -1 lets the same row be tapped again; the click listener ignores a tap
			// on the position already pending.
			pendingRequestId = -1; // reset selection
			return;
		}

		// only open cart details if this wasn't called within the context of an alert dialog, otherwise show contacts
		//
		// NOTE: "contactCartIdButton" is set as the id of the contact carts entry
		boolean showContacts = "contactCartIdButton".equalsIgnoreCase(info.getId());
		// The contact entry is the synthetic row CartListTask appends; in dialog mode every row
		// opens contacts instead of cart details.
		if (isAlertDialog() || showContacts) {
			MlsContactsFragment contacts = MlsContactsFragment.newInstance(true);
			FragmentNavigator.showWithTransition(getFragmentManager(), contacts);
			String analyticsAction;
			if (showContacts) {
				HsAnalytics.track(AnalyticsEvent.createApi("Connect MLS Cart Accessed", "contact_cart", true));
				analyticsAction = "view contact cart";
			} else {
				HsAnalytics.track(AnalyticsEvent.createApi("Connect MLS Contact List Accessed"));
				analyticsAction = "access contacts";
			}
			HsAnalytics.trackEvent("mls integration", analyticsAction, "from mls menu");
			pendingRequestId = -1; // allow clicking again
			return;
		}

		// show search results for this cart
		cartDetailsTask = new CartDetailsTask(itemView, info.getName());
		cartDetailsTask.execute(info);
		HsAnalytics.trackEvent("mls integration", "view cart", "from mls menu");
		HsAnalytics.track(AnalyticsEvent.createApi("Connect MLS Cart Accessed", "contact_cart", false));
	}

	@Override
	public void onRetry() {
		loadCarts();
	}

	@Override
	public void onShow() {
		showLoginDialog(this);
	}

	/**
	 * Creates the body view for this activity or returns null if a
	 * valid view could not be created.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read here as well as in onCreate, so the header flag and save event are
		// current whenever the view is rebuilt.
		contentView = inflater.inflate(ResourceIds.mlsCartsLayout, container, false);

		// update listview with carts and listen for onclick events
		if (contentView != null) {
			Bundle args = getArguments();
			if (args != null) {
				hideHeader = args.getBoolean("hide_header");
				saveToEvent = args.getParcelable("save_to_event");
			}
			View contactHeader = contentView.findViewById(IdRes.contactHeader);
			if (contactHeader != null && (hideHeader || isAlertDialog())) {
				contactHeader.setVisibility(View.GONE);
			}
			ListView listView = (ListView) contentView.findViewById(android.R.id.list);
			if (listView != null) {
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// For example, tapping row 2 twice quickly selects it once, because the
						// second tap sees pendingRequestId already equal to 2.
						if (pendingRequestId != position) {
							pendingRequestId = position;
							onCartSelected(view, (MraCartInfo) parent.getAdapter().getItem(position));
						}

					}
				});

				// autoload more carts when list view is scrolled to bottom
				if (ApiManager.getInstance().isPagingEnabled()) {
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							boolean idle = (scrollState == SCROLL_STATE_IDLE);
							// Loads more once scrolling stops within three rows of the end. With
							// 20 items, count - 1 - 3 = 16, so a last visible position of 16 or
							// higher starts a new CartListTask whose carts are appended.
							boolean shouldLoad = (view.getLastVisiblePosition() >= view.getCount() - 1 -
									3);
							if (idle && shouldLoad) {
								cartListTask = new CartListTask();
								cartListTask.execute();
							}
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
											 int totalItemCount) {
							// currently there is nothing to implement
						}
					});
				}
			}
			// A load still running when the view is rebuilt gets its loading message shown again.
			if (TaskUtils.isRunning(cartListTask, false)) {
				setMessageVisible(true);
			}
		}

		return contentView;
	}

	class CartAdapter extends BaseApiAdapter {

		private List<MraCartInfo> carts;

		public CartAdapter() {
			super(getActivity());
			carts = new ArrayList<>();
		}

		/**
		 * Appends rather than replaces, so each completed load adds to the rows already shown.
		 */
		public void addCarts(List<MraCartInfo> newCarts) {
			carts.addAll(newCarts);
			notifyDataSetChanged(); // show update carts
		}

		@Override
		public int getCount() {
			return (carts == null ? 0 : carts.size());
		}

		@Override
		public Object getItem(int position) {
			return carts.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(ResourceIds.cartListItem, parent, false);
			}
			if (convertView != null) {
				TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
				if (textView != null) {
					MraCartInfo cart = carts.get(position);
					// The synthetic contact row is matched by its id and drawn centered in its own
					// text color.
					boolean isContactButton = "contactCartIdButton".equalsIgnoreCase(cart.getId());
					int textColorResId = isContactButton ? ColorRes.contactCartText : ColorRes.cartText;
					textView.setText(cart.getName());
					textView.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), textColorResId));
					textView.setGravity(isContactButton ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
				}
			}
			return convertView;
		}
	}

	class CartDetailsTask extends AsyncTask<MraCartInfo, Void, Exception> {

		private View anchorView; // progress bar is shown in list view item until details are returned
		private List<String> properties;
		private String cartId;

		public CartDetailsTask(View anchorView, String cartId) {
			this.anchorView = anchorView;
			properties = new ArrayList<>();
			this.cartId = cartId;
		}

		@Override
		protected Exception doInBackground(MraCartInfo... details) {
			try {
				properties = ApiManager.getInstance().getCartListings(details[0]);
			} catch (Exception ex) {
				return ex;
			}
			return null;
		}

		@Override
		public void onCancelled(Exception exception) {
			setProgressVisible(anchorView, false);
		}

		@Override
		public void onPostExecute(Exception exception) {
			setProgressVisible(anchorView, false);
			handleException(exception);
			// Properties are shown only when the fetch succeeded; the spinner in the tapped row is
			// hidden either way.
			if (exception == null && properties != null) {
				showProperties(properties, cartId);
			}
			setException(exception);
		}

		@Override
		public void onPreExecute() {
			setProgressVisible(anchorView, true);
		}
	}

	class CartListTask extends AsyncTask<String, Void, Exception> {

		private List<MraCartInfo> pendingCarts;

		@Override
		protected Exception doInBackground(String... params) {
			try {
				// In save-to mode the event's home annotation goes to getCarts; otherwise null is
				// passed.
				HomeAnnotation home = (saveToEvent != null) ? saveToEvent.getHomeAnnotation() : null;
				pendingCarts = ApiManager.getInstance().getCarts(home);

				// add button to retrieve contact cart (custom cart ID)
				if (!isAlertDialog()) {
					MraCartInfo contactCart = new MraCartInfo("contactCartIdButton", "View Contact Carts", -1);
					pendingCarts.add(contactCart);
				}
			} catch (Exception ex) {
				return ex;
			}
			return null;
		}

		@Override
		public void onPostExecute(Exception exception) {
			setMessageVisible(false);
			handleException(exception);
			if (exception == null) {
				adapter.addCarts(pendingCarts);
				setEmptyVisible(pendingCarts == null || pendingCarts.size() == 0);
			}
			// Stored even on failure, when pendingCarts may still be null, so recreation falls
			// through to the exception path in onCreate.
			setRetrievedList(pendingCarts); // update state that orientation changes can use
			setException(exception);
			// Clearing the field tells onStop that no load is pending.
			cartListTask = null;
		}

		@Override
		protected void onCancelled(Exception exception) {
			// Only the current task clears the field, because a scroll can replace cartListTask
			// with a newer load while this one is being cancelled.
			if (cartListTask == this) {
				cartListTask = null;
				setMessageVisible(false);
			}
		}

		@Override
		protected void onPreExecute() {
			setMessageVisible(true);
		}
	}
}
