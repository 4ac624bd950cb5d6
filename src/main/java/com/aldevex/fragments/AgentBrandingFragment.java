/*
 * Shows the user's branded agent in a dialog fragment, with name, office, photo, licence, phone,
 * email and an inline chat, all read from the shared preferences returned by
 * BaseApplication.getPreferences(). createContentView inflates the layout into rootView and
 * decides the logo and photo placement. It then calls refreshAgentInfo, which fills the text
 * fields and hands off to bindPhone, bindEmail and bindChat. Those three read rootView without a
 * null check, so they rely on the view having been created first. The buttons lead to
 * confirmRemoveAgent, createDivider and openEditProfile, which record analytics events; removal is
 * immediate or confirmed depending on an AppConfig flag.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.TransitionRes;
import com.aldevex.agent.AccountUtils;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.config.AppConfig;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ValidationUtils;
import com.aldevex.widgets.InlineMessageView;
import com.aldevex.widgets.WebImage;

public class AgentBrandingFragment extends BaseDialogFragment {
	public static final String TAG = AgentBrandingFragment.class.getSimpleName();

	/**
	 * Set once by createContentView and read by every bind and refresh helper. Only
	 * refreshAgentInfo guards against it being null.
	 */
	private View rootView;

	/**
	 * The arguments are an empty Bundle; nothing in this class reads them back.
	 */
	public static AgentBrandingFragment newInstance() {
		AgentBrandingFragment f = new AgentBrandingFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		// The tab id depends on whether the signed-in user is an agent user, so the same screen
		// can sit under two different tabs.
		return AccountUtils.isAgentUser() ? ResourceIds2.agentProfileTab : ResourceIds2.brandedAgentTab;
	}

	/**
	 * Opens AgentProfileEditFragment. On API 21 and above with an attached activity, the tapped
	 * view (named "actionButton") and the agent photo (named "agentImage") become shared elements
	 * and the rest of the content fades. Otherwise both pairs stay null and showWithTransition
	 * receives nulls.
	 */
	void openEditProfile(View v) {
		AgentProfileEditFragment editProfile = AgentProfileEditFragment.newInstance();
		Pair<View, String> actionSharedElement = null;
		Pair<View, String> imageSharedElement = null;
		if (getActivity() != null && Build.VERSION.SDK_INT >= 21) {
			Transition t = TransitionInflater.from(getActivity()).inflateTransition(TransitionRes.sharedImage);
			editProfile.setSharedElementEnterTransition(t);

			editProfile.setEnterTransition(new Fade());
			this.setExitTransition(new Fade());

			// The same inflated transition is reused for the return, so going back plays the enter
			// animation in reverse.
			editProfile.setSharedElementReturnTransition(t);

			// This is the same view id that createContentView loads the agent photo into, so the
			// photo itself is what animates.
			View agentImage = rootView.findViewById(IdRes.agentImage);

			actionSharedElement = Pair.create(v, "actionButton");
			imageSharedElement = Pair.create(agentImage, "agentImage");
		}

		FragmentNavigator.showWithTransition(getFragmentManager(), editProfile, actionSharedElement,
				imageSharedElement);

		HsAnalytics.trackEvent("agent branding", "edit my profile", AccountUtils.getAnalyticsLabel());
	}

	/**
	 * Shows AgentBrandingFragment2 in alert-dialog mode and logs the same "tap remove branded
	 * agent" event as confirmRemoveAgent. Accepting it dismisses this fragment only when this
	 * fragment is itself shown as an alert dialog; declining does nothing. Nothing happens at all
	 * without an attached activity.
	 */
	void createDivider() {
		if (getActivity() != null) {
			HsAnalytics.trackEvent("agent branding", "tap remove branded agent", AccountUtils.getAnalyticsLabel());

			AgentBrandingFragment2 dialog = AgentBrandingFragment2.newInstance(null,
					new AgentBrandingFragment2.BrandingListener() {
						@Override
						public void onAccept() {
							if (isAlertDialog()) {
								dismissDialog();
							}
						}

						@Override
						public void onDecline() {
						}
					});

			dialog.setAlertDialogMode(true);
			dialog.show(getFragmentManager(), AgentBrandingFragment2.class.getSimpleName());
		}
	}

	/**
	 * When the flag mraAgentRemovalConfirmationDialog is off, the agent is removed and the screen
	 * closes at once. When it is on, only the Remove button of the dialog does that, and Cancel
	 * just logs a decline event.
	 */
	void confirmRemoveAgent() {
		HsAnalytics.trackEvent("agent branding", "tap remove branded agent", AccountUtils.getAnalyticsLabel());

		if (!AppConfig.getInstance().isEnabled("mraAgentRemovalConfirmationDialog")) {
			AccountUtils.removeBrandedAgent(true);
			this.dismissOrGoBack();
		}
		else {
			SharedPreferences prefs = BaseApplication.getPreferences();
			// With no stored name the message reads "Do you want to remove  as your preferred
			// agent?", with a double space where the name would be.
			String agentName = prefs.getString("agentName", "");
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle("Remove Agent?")
					.setMessage("Do you want to remove " + agentName + " as your preferred agent?")
					.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AccountUtils.removeBrandedAgent(true);
							dismissOrGoBack();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HsAnalytics.trackEvent("agent branding", "decline remove branded agent",
									AccountUtils.getAnalyticsLabel());
						}
					})
					.create();
			dialog.show();
		}
	}

	/**
	 * Does nothing before the view exists, so callers may invoke it at any time. It re-reads the
	 * preferences on each call, so it picks up changed agent data. The name is always shown, while
	 * the office and licence are hidden when empty.
	 */
	public void refreshAgentInfo() {
		if (rootView != null) {
			SharedPreferences prefs = BaseApplication.getPreferences();

			TextView agentName = (TextView) rootView.findViewById(IdRes.agentName);
			if (agentName != null) {
				agentName.setText(prefs.getString("agentName", ""));
			}

			TextView agentCompany = (TextView) rootView.findViewById(IdRes.agentOfficeName);
			if (agentCompany != null) {
				String officeName = prefs.getString("agentOfficeName", "");
				agentCompany.setText(officeName);
				agentCompany.setVisibility(TextUtils.isEmpty(officeName) ? View.GONE : View.VISIBLE);
			}

			// createContentView has already loaded the photo, so on first display the photo load
			// runs twice; on later refreshes this call applies a changed photo URL.
			String photoUrl = prefs.getString("agentPhoto", "");
			final WebImage agentImage = (WebImage) rootView.findViewById(IdRes.agentImage);
			if (agentImage != null) {
				agentImage.load(photoUrl);
			}

			bindPhone();
			bindEmail();
			bindChat();

			TextView agentLicense = (TextView) rootView.findViewById(IdRes.agentLicenseNumber);
			if (agentLicense != null) {
				String license = prefs.getString("agentLicenseNumber", "");
				if (!(TextUtils.isEmpty(license))) {
					agentLicense.setVisibility(View.VISIBLE);
					agentLicense.setText(license);
				}
				else {
					agentLicense.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The text, label and button are all hidden when no email is stored. The click handler
	 * captures the email read during this bind, so it uses the value from the latest refresh.
	 */
	void bindEmail() {
		TextView agentEmailTextView = (TextView) rootView.findViewById(IdRes.agentEmail);
		if (agentEmailTextView != null) {
			final SharedPreferences prefs = BaseApplication.getPreferences();
			final String email = prefs.getString("agentEmail", "");

			agentEmailTextView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
			agentEmailTextView.setText(email);

			View emailButton = rootView.findViewById(IdRes.emailButton);
			if (emailButton != null) {
				View prefix = rootView.findViewById(IdRes.emailLabel);
				if (prefix != null) {
					prefix.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
				}

				emailButton.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
				emailButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ValidationUtils.sendEmail(getActivity(), email);
						HsAnalytics.trackEvent("agent branding", "email branded agent",
								AccountUtils.getAnalyticsLabel(), "EmailBrandedAgent");
					}
				});
			}
		}
	}

	/**
	 * The chat is set up for the stored agentId and mlsAgentId. Its container is shown or hidden
	 * as the view reports availability, and send results are ignored.
	 */
	void bindChat() {
		final SharedPreferences prefs = BaseApplication.getPreferences();
		String userId = prefs.getString("agentId", "");
		String targetUserId = prefs.getString("mlsAgentId", "");

		final InlineMessageView chat = (InlineMessageView) rootView.findViewById(IdRes.inlineMessage);
		if (chat != null && userId != null && targetUserId != null) {
			final View container = rootView.findViewById(IdRes.messageContainer);

			chat.setup(userId, targetUserId, new InlineMessageView.VisibilityListener() {
				@Override
				public void onSendResult(boolean success) {
				}

				@Override
				public void onAvailabilityChanged(boolean available) {
					container.setVisibility(available ? View.VISIBLE : View.GONE);
				}
			});

			chat.setSendToHint(prefs.getString("agentName", ""));
			chat.setAnalyticsEvent("chat", "send from agent profile", AccountUtils.buildAnalyticsLabel(null));
		}
	}

	/**
	 * The phone label is looked up only when the call button exists, and its visibility depends on
	 * the number alone, not on whether the device can place calls.
	 */
	void bindPhone() {
		TextView phoneNumberTextView = (TextView) rootView.findViewById(IdRes.agentPhoneNumber);
		if (phoneNumberTextView != null) {
			final SharedPreferences prefs = BaseApplication.getPreferences();
			final String phoneNumber = prefs.getString("agentPhoneNumber", "");
			phoneNumberTextView.setVisibility(TextUtils.isEmpty(phoneNumber) ? View.GONE : View.VISIBLE);
			phoneNumberTextView.setText(phoneNumber);

			// Link the call button to the click event
			View callButton = rootView.findViewById(IdRes.callButton);
			if (callButton != null) {
				// The button is shown only when a number exists and the device can place calls,
				// which is also when it gets a click handler.
				callButton.setVisibility(TextUtils.isEmpty(phoneNumber) || !PhoneActions.canPlaceCalls()
						? View.GONE : View.VISIBLE);
				// The callbacks below only log analytics; placing the call or text is left to
				// PhoneActions.showContactOptions.
				if (PhoneActions.canPlaceCalls()) {
					callButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PhoneActions.showContactOptions(getActivity(), phoneNumber,
									new PhoneActions.PhoneActionCallback() {
								@Override
								public void onCall(String phoneNumber) {
									HsAnalytics.trackEvent("agent branding", "call branded agent",
											AccountUtils.getAnalyticsLabel(), "CallBrandedAgent");
								}

								@Override
								public void onText(String phoneNumber) {
									HsAnalytics.trackEvent("agent branding", "text branded agent",
											AccountUtils.getAnalyticsLabel(), "TextBrandedAgent");
								}
							});
						}
					});
				}

				View label = rootView.findViewById(IdRes.phoneLabel);
				if (label != null) {
					label.setVisibility(TextUtils.isEmpty(phoneNumber) ? View.GONE : View.VISIBLE);
				}
			}

		}
	}

	/**
	 * The logo is decided first because the photo layout depends on whether the logo is shown. The
	 * agent details are then filled, and the buttons are wired last.
	 */
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(ResourceIds.agentBrandingLayout, container, false);
		if (rootView != null) {
			final SharedPreferences prefs = BaseApplication.getPreferences();

			WebImage mlsLogo = (WebImage) rootView.findViewById(IdRes.mlsLogo);
			boolean showMlsLogo = false;
			if (mlsLogo != null) {
				String logoUrl = prefs.getString("agentMlsLogo", "");
				// The logo needs both a non-empty URL and an agent user; for example, a non-agent
				// user with a stored logo URL still sees it hidden.
				showMlsLogo = !TextUtils.isEmpty(logoUrl) && AccountUtils.isAgentUser();
				if (showMlsLogo) {
					mlsLogo.load(logoUrl);
				}

				mlsLogo.setVisibility(showMlsLogo ? View.VISIBLE : View.GONE);
			}

			final WebImage agentImage = (WebImage) rootView.findViewById(IdRes.agentImage);
			if (agentImage != null) {
				String photoUrl = prefs.getString("agentPhoto", "");
				agentImage.load(photoUrl);

				// Without the logo the photo is centred: CENTER_HORIZONTAL is added, the LEFT_OF
				// rule is cleared by anchoring it to 0, and the right margin is zeroed. This only
				// applies when the parent is a RelativeLayout.
				if (!showMlsLogo && agentImage.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) agentImage.getLayoutParams();
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.addRule(RelativeLayout.LEFT_OF, 0);
					lp.rightMargin = 0;
					agentImage.setLayoutParams(lp);
				}
			}

			refreshAgentInfo();

			boolean createAccountButtonVisible = false;
			View createAccountButton = rootView.findViewById(IdRes.createAccountButton);
			if (createAccountButton != null) {
				// The flag holds the isAgentUser result, which is true exactly when the
				// create-account button is set to GONE. Its click runs createDivider.
				createAccountButtonVisible = AccountUtils.isAgentUser();
				createAccountButton.setVisibility(createAccountButtonVisible ? View.GONE : View.VISIBLE);
				createAccountButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						createDivider();
					}
				});
			}

			View removeAgentButton = rootView.findViewById(IdRes.removeAgentButton);
			if (removeAgentButton != null) {
				removeAgentButton.setVisibility(View.VISIBLE);
				removeAgentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmRemoveAgent();
					}
				});

				// The button is visible by default and is hidden only when the
				// mraRemoveAgentBranding flag is off.
				if (!AppConfig.getInstance().isEnabled("mraRemoveAgentBranding")) {
					removeAgentButton.setVisibility(View.GONE);
				}
			}

			View editMyProfileButton = rootView.findViewById(IdRes.editProfileButton);
			if (editMyProfileButton != null) {
				// The edit button is shown only for agent users, and only if the create-account
				// view exists, since the flag otherwise stays false. In every other case its
				// layout visibility is left as it is.
				if (createAccountButtonVisible && AccountUtils.isAgentUser()) {
					editMyProfileButton.setVisibility(View.VISIBLE);
					editMyProfileButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openEditProfile(v);
						}
					});
				}
			}
		}

		return rootView;
	}

	@Override
	public int getPhoneThemeResId() {
		return -9999;
	}
}
