/*
 * Shows the terms page from the configured URL in a WebView, with a progress bar that follows page
 * load progress. Accept and Decline report to the VowTermsListener and close the dialog, while
 * cancelling, for example with back, reports onDismiss. A support phone line is filled from the
 * agent's own setting, the office number when office branding is on, or the agency number.
 */
package com.aldevex.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.config.AppConfig;
import com.aldevex.util.ListingSwitcher;

import java.util.Locale;

public class VowTermsFragment extends BaseDialogFragment {

	public static final String TAG = VowTermsFragment.class.getSimpleName();

	protected View rootView;
	protected ProgressBar progressBar;
	protected VowTermsListener callback;

	public static VowTermsFragment newInstance(VowTermsListener callback) {
		VowTermsFragment vowTerms = new VowTermsFragment();
		Bundle args = new Bundle();
		vowTerms.setArguments(args);
		vowTerms.setCallback(callback);
		vowTerms.setRetainInstance(true);
		return vowTerms;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		return ResourceIds2.vowTermsTitle;
	}

	public void setCallback(VowTermsListener callback) {
		this.callback = callback;
	}

	// notify callback if activity was canceled (for example, via back button)
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callback != null) {
			callback.onDismiss();
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(ResourceIds.vowTermsLayout, container, false);
		if (rootView != null) {
			// show progress bar as content loads
			progressBar = (ProgressBar) rootView.findViewById(IdRes.progressBar);

			// display the vow content
			WebView web = (WebView) rootView.findViewById(IdRes.webView);
			// A plain WebViewClient keeps navigation inside this WebView instead of handing links
			// to another app.
			web.setWebViewClient(new WebViewClient());
			web.setWebChromeClient(new ProgressWebChromeClient());
			String url = AppConfig.getInstance().getString("mraVowTermsUrl");
			// Without a configured URL the page stays blank while the buttons still work.
			if (url != null) {
				web.loadUrl(url);
			}

			// handle button click events
			View acceptButton = rootView.findViewById(IdRes.acceptButton);
			if (acceptButton != null) {
				acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no callback set, the button neither reports nor closes the dialog.
						if (callback != null) {
							callback.onAccept();
							dismissOrGoBack();
						}
					}
				});
			}
			View declineButton = rootView.findViewById(IdRes.declineButton);
			if (declineButton != null) {
				declineButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onDecline();
							dismissOrGoBack();
						}
					}
				});
			}

			// update contact support phone number
			TextView phoneView = (TextView) rootView.findViewById(IdRes.supportPhoneText);
			if (phoneView != null) {
				AppConfig settings = AppConfig.getInstance();
				String phone = settings.getString("AgencyPhoneNumber");
				String customAgentPhone = BaseApplication.getPreferences().getString("agentPhoneNumber", null);
				if (customAgentPhone != null) { // custom setting has highest priority, then office-branded, then regular
					phone = customAgentPhone;
				} else if (settings.getBoolean("mraOfficeBrandingEnabled")) {
					phone = ListingSwitcher.getInstance().getOfficePhoneNumber();
				}
				// The chosen phone is inserted into the format resource using the device's default
				// locale.
				String phoneWithBold = String.format(Locale.getDefault(), getResources().getString(ResourceIds2
						.supportPhoneFormat), phone);
				phoneView.setText(phoneWithBold);
			}
		}

		return rootView;
	}

	@Override
	public int getTabletThemeResId() {
		return -9999;
	}

	@Override
	public int getPhoneThemeResId() {
		return -9999;
	}

	public interface VowTermsListener {

		public void onAccept();

		public void onDecline();

		public void onDismiss();

	}

	public class ProgressWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar shows only strictly between 0 and 100; for example 45 shows it, while 100
			// hides it once the page finishes.
			if (newProgress > 0 && newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}

	}
}
