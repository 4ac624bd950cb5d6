/*
 * Shows a web page in a WebView inside the base data screen. Every factory ends in
 * newInstanceFull, which puts the URL, layout and authentication flag in the arguments and sets
 * the title and tab id on the instance. createContentView reads the arguments, inflates the
 * layout, configures the WebView in initViews and loads the URL. loadUrl may show a login dialog
 * instead, after which the login callbacks reload, retry or finish the activity.
 * ProgressChromeClient drives the progress bar, shows page alerts and reports the title of each
 * finished page to the PageListener.
 */
package com.aldevex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.aldevex.BaseApplication;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.config.AppConfig;
import com.aldevex.http.NetworkUtilsKt;

import timber.log.Timber;

/**
 * Fragment which displays a {@link android.webkit.WebView}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class WebFragment extends BaseDataFragment<Parcelable> {

	public static final String TAG4 = WebFragment.class.getSimpleName();

	// Read from the arguments each time the view is created, and loaded again by onLoginSuccess.
	String url;
	// Read from the arguments; the layout must contain web_view and progress_bar, or initViews
	// throws.
	int layoutId = 0;
	int tabId = 0;
	String webTitle;
	String userAgent;

	View rootView;
    WebView webView;
	ProgressBar progressBar;
    boolean authenticationRequired;
	// One-shot: when true, the history is cleared at the next 100 percent progress and the flag is
	// reset.
	boolean clearHistoryOnLoad = false;

	// Set in onCreate and used by initViews and loadUrl, so both depend on onCreate having run.
	AppConfig settings;
	SharedPreferences prefs;
	PageListener pageListener;

	// Plain page with no login check, using ResourceIds2.webTabTitle as tab id and TAG4 as title.
	public static WebFragment newInstance(String url) {
		return newInstanceWithAuth(url, ResourceIds2.webTabTitle, TAG4, false);
	}

	public static WebFragment newInstanceFull(String webUrl, int layoutId, int tabId,
                                              String webTitle, boolean authenticationRequired) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();

		args.putString("webUrl", webUrl);
		args.putInt("layoutId", layoutId);
        args.putBoolean("authenticationRequired", authenticationRequired);

		fragment.setArguments(args);
		fragment.webTitle = webTitle;
		fragment.tabId = tabId;
		return fragment;
	}

	public static WebFragment newInstanceWithTitle(String webUrl, int tabId, String webTitle) {
		return newInstanceFull(webUrl, ResourceIds.webFragmentLayout, tabId, webTitle, false);
	}

	public static WebFragment newInstanceWithAuth(String webUrl, int tabId, String webTitle,
                                                  boolean authenticationRequired) {
		return newInstanceFull(webUrl, ResourceIds.webFragmentLayout, tabId, webTitle,
                authenticationRequired);
	}

	public static WebFragment newAuthInstance(String url, boolean authenticationRequired) {
        return newInstanceWithAuth(url, ResourceIds2.webTabTitle, TAG4, authenticationRequired);
    }

	// Throws unless both views exist. Third-party cookies are accepted only when the config flag
	// "mraEnableChat" is on and the API level is 21 or higher, where that call exists.
	private void initViews() {
		progressBar = rootView.findViewById(IdRes.progress_bar);
		webView = rootView.findViewById(IdRes.web_view);

		if (webView == null || progressBar == null) {
			throw new IllegalStateException("The layout must contain a WebView with "
                    + "android:id=web_view and a ProgressBar with an android:id=progress_bar.");
		}

		if (settings.getBoolean("mraEnableChat")
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (progressBar != null && webView != null) {
			configureWebViewClient();

			webView.setWebChromeClient(new ProgressChromeClient());

			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			webView.getSettings().setUseWideViewPort(true);
            // Takes effect only if setUserAgent was called before the view was created.
            if (!TextUtils.isEmpty(userAgent))
                webView.getSettings().setUserAgentString(userAgent);
		}
	}

	@Override
	public String getScreenTitle() {
		return webTitle;
	}

	@Override
	public int getTabId() {
		return tabId;
	}

	@Override
	public void onLoginCancelled() {
		if (getActivity() != null)
			getActivity().finish();
	}

	public void loadUrl(String url) {
		Timber.d("Loading: " + url);
        if (authenticationRequired && SessionManager.isExpired(168L)) {
            showLoginDialog(this);
        } else {
            String newUrl = url.replace("http://", "https://");
            webView.loadUrl(newUrl, settings.getRequestHeaders(newUrl));
        }
	}

	@Override
	public boolean onBackPressed() {
		// Consumes the back press only when the WebView has history and its first entry has a URL;
		// the history is cleared after going back.
		if (webView != null
                && webView.canGoBack()
                && !TextUtils.isEmpty(webView.copyBackForwardList().getItemAtIndex(0).getUrl())) {
			webView.goBack();
			webView.clearHistory();
			return true;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppConfig.getInstance();
		prefs = BaseApplication.getPreferences();
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	@Override
	public void onLoginSuccess() {
		loadUrl(url);
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void configureWebViewClient() {
		webView.setWebViewClient(new DetailWebViewClient(this));
	}

	@Override
	public void onLoginFailed() {
        // A failed login shows the login dialog again, so it repeats until the login succeeds or
        // is cancelled.
        showLoginDialog(this);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read here rather than in onCreate, so these fields are set again on each
		// view creation.
		Bundle args = getArguments();
		if (args != null) {
			url = args.getString("webUrl");
			layoutId = args.getInt("layoutId");
            authenticationRequired = args.getBoolean("authenticationRequired", false);
		}

		rootView = inflater.inflate(layoutId, container, false);
		if (rootView != null) {
			initViews();
		}

        if (url != null) {
            loadUrl(NetworkUtilsKt.normalizeUrl(url));
        }

		return rootView;
	}

	@Override
	public int getPhoneThemeResId() {
		return -9999;
	}

	class ProgressChromeClient extends WebChromeClient {

        /**
         * Returns the title to display for a page; Matrix pages get a fixed title.
         * @param url the current url
         * @param receivedTitle the title of the page
         * @return the title to display
         */
	    private String resolveTitle(String url, String receivedTitle) {
	        // The pattern matches any URL with "matrix." followed later by ".com".
	        if (url != null && url.matches("(.*matrix\\..*\\.com.*)")) {
	            return "Matrix";
            } else {
	            return receivedTitle;
            }
        }

        /**
         * Rejects null, about:blank and titles that match either domain pattern; a rejected title
         * is reported as "Web Page".
         */
        private boolean isUsableTitle(String title) {
            return title != null
                    && !title.equals("about:blank")
                    && !title.matches("(.*\\.mobilerealtyapps\\.com.*)" +
                            "|(.*\\.homespotter\\.com.*)");
        }

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			if(getActivity() != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message);
                builder.setNeutralButton(ResourceIds2.okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });

				builder.show();
			}
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Any value from 0 to 99 shows the bar, and 100 hides it and reports the page; for
			// example, a finished about:blank page reports "Web Page" with its URL.
			if (newProgress >= 0 && newProgress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);

				if (pageListener != null) {
                    String url = view.getUrl();
                    String title = view.getTitle();
                    String pageTitle = isUsableTitle(title) ? resolveTitle(url, title) : "Web Page";
				    pageListener.onPageLoaded(pageTitle, url);
                }
			}

			progressBar.setProgress(newProgress);
			if (newProgress == 100 && clearHistoryOnLoad) {
				webView.clearHistory();
				clearHistoryOnLoad = false;
			}
		}
	}

	public interface PageListener {
		void onPageLoaded(String title, String url);
	}
}
