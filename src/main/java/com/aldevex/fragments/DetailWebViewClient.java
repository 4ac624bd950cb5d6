/*
 * Routes link clicks, load errors, HTTP auth challenges and plain-http subresource requests for
 * the WebView shown by a WebFragment. Link clicks pass through handleUrl, which does one of four
 * things: hands the link to another app or activity, reloads it over https, shows a message, or
 * returns false so the WebView loads it. Plain http subresources are fetched over https directly.
 * Load errors become a user message, and auth challenges end in the fragment's login dialog. The
 * fragment passed at construction is the only state; it supplies the activity, settings and
 * dialogs.
 */
package com.aldevex.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldevex.ResourceIds2;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.auth.session.SessionManager;
import com.aldevex.http.NetworkUtilsKt;
import com.aldevex.listingdetails.events.WidgetActionEvent;
import com.aldevex.listingdetails.models.Action;
import com.aldevex.util.MessageUtils;
import com.aldevex.util.PhoneActions;
import com.aldevex.util.ValidationUtils;

import timber.log.Timber;

import java.net.URL;
import java.net.URLConnection;

public class DetailWebViewClient extends WebViewClient {
	/**
	 * Owner fragment; the email, dial and SMS helpers do nothing while its getActivity() returns
	 * null.
	 */
	private final WebFragment fragment;
	
	public DetailWebViewClient(WebFragment fragment) {
		this.fragment = fragment;
	}
	
	private void sendEmail(String emailAddress) {
		if (this.fragment.getActivity() != null) {
			ValidationUtils.composeEmail(fragment.getActivity(), emailAddress);
		}
	}
	
	/**
	 * With smsAvailable true the user is offered calling or texting; otherwise the number is
	 * dialled directly, and an empty number is ignored.
	 */
	private void dialNumber(String dialTo, boolean smsAvailable) {
		if ((fragment.getActivity() != null) && !TextUtils.isEmpty(dialTo)) {
			if (smsAvailable) {
				PhoneActions.showCallOptions(fragment.getActivity(), dialTo, null);
			} else {
				PhoneActions.dial(fragment.getActivity(), dialTo);
			}
		}
	}

	private void sendSms(String smsTo) {
		if ((fragment.getActivity() != null) && !TextUtils.isEmpty(smsTo)) {
			PhoneActions.text(fragment.getActivity(), smsTo, null);
		}
	}

	/**
	 * Login is needed when session flag 4 is set or either value is null; the auth callback then
	 * shows the login dialog without clearing anything.
	 */
	private boolean isCredentialsMissing(String username, String password) {
		return SessionManager.isFlagSet(4L) || (username == null) || (password == null);
	}

	/**
	 * Every error is logged, but the message depends on the description: no connection gets its
	 * own text, a cache miss shows nothing, and anything else names the failing host, or a
	 * placeholder when the URL is null.
	 */
	private void showLoadError(WebView view, String errorMessage, Uri failingUrl) {
		Timber.e(new Throwable("WebView error: " + errorMessage));
		String message = null;
		
		if ("net::ERR_INTERNET_DISCONNECTED".equalsIgnoreCase(errorMessage)) {
			message = view.getContext().getString(ResourceIds2.noInternetConnection);
		} else if (!"net::ERR_CACHE_MISS".equalsIgnoreCase(errorMessage)) {
			String host = (failingUrl != null) 
				? failingUrl.getHost()
				: "unknown web site";
			message = String.format(view.getContext().getString(ResourceIds2.webSiteLoadError), host);
		}
		
		if (message != null) {
			// Only when a message is shown is the page replaced with a blank one; a cache miss
			// leaves the page as it is.
			view.loadUrl("about:blank");
			MessageUtils.showMessage(view.getContext(), message);
		}
	}
	
	public Uri ensureHttps(Uri url) {
		Uri newUrl = url;
		if (newUrl.getScheme().equalsIgnoreCase("http")) {		
			newUrl = Uri.parse(newUrl.toString().replace("http://", "https://"));
            Timber.w("Non-secure url, replacing http with https: " + newUrl.toString());
		}
		
		return newUrl;
	}
	
	/**
	 * Returns true when the link was handled here and the WebView must not load it, false to let
	 * the WebView load it. Branches are tried in order, so a YouTube link ending in .pdf still
	 * opens externally.
	 */
	public boolean handleUrl(WebView view, Uri url) {		
		if (url != null) {
			Timber.d("Loading: " + url.toString());
			ensureHttps(url);
			final String scheme = url.getScheme();
			// For an opaque URI such as launch:tel:555?smsAvailable=true this is
			// tel:555?smsAvailable=true, with the query included.
			String urlString = url.getEncodedSchemeSpecificPart();
			
			//youtube, open externally
			if ((urlString != null) && (urlString.contains("youtube.com") || (urlString.contains("youtu.be")))) {
				Intent intent = new Intent(Intent.ACTION_VIEW, ensureHttps(url));
				this.fragment.startActivity(intent);
				return true; // don't load anything
			
			} else if ((urlString != null) && scheme.startsWith("http") && urlString.endsWith(".pdf")) { // open pdfs in native viewer
				Action action = new Action("pdf-view", ensureHttps(url).toString());
				WidgetActionEvent actionEvent = new WidgetActionEvent(action);
				Intent intent = new Intent(this.fragment.getActivity(), ListingDetailsActionActivity.class);
				intent.putExtra("widgetAction", actionEvent);
				this.fragment.startActivity(intent);
				return true;
				
			} else if ((urlString != null) && (ensureHttps(url).toString().equals("https://www.bookashowing.com/?sua=Y"))) {
				this.fragment.showErrorMessage("The main BAS site is currently unavailable", true);
				return true;
			} else if ((urlString != null) && scheme.equals("launch")) {
				final String firstHalf = urlString.split(":")[0];
				if (firstHalf.equals("tel") || firstHalf.equals("telprompt")) {
					boolean smsSupportedDevice = false;
					int index = urlString.indexOf('?');
					if (index > -1) {
						String extras = urlString.substring(urlString.indexOf('?'));
						smsSupportedDevice = !TextUtils.isEmpty(extras) ? extras.contains("smsAvailable=true") : false;;
						urlString = urlString.substring(0, index);
					}
					dialNumber(urlString, smsSupportedDevice);
					return true;
				}
			} else if (scheme.equals("sms")) {
				sendSms(urlString);
				return true;
			} else if (scheme.equals("mailto")) {				
				sendEmail(urlString);
				return true;
			} else if (scheme.equals("tel")) {
				dialNumber(urlString, false);
				return true;
			} else if (scheme.startsWith("http")) {
				if (scheme.equalsIgnoreCase("http")) {
					String httpsLink = ensureHttps(url).toString();
					this.fragment.loadUrl(httpsLink);
					return true;
				} else if (this.fragment.settings.getBoolean("mraOpenAgentSiteInBrowser")) { 
					Intent intent = new Intent(Intent.ACTION_VIEW);
            		intent.setData(ensureHttps(url));
					this.fragment.startActivity(intent);
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		showLoadError(view, description, Uri.parse(failingUrl));
	}
	
	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// The else branch is reached only when flag 4 is clear and both username and password are
		// non-null, so its null check always passes.
		String username = SessionManager.getUsername();
		if (isCredentialsMissing(username, SessionManager.getCredentials().getPassword())) {
			this.fragment.showLoginDialog(this.fragment);
			
		} else if (username != null) {
			// If there are credentials, but they aren't being accepted, clear things out and ask for re-login
			SessionManager.clearCredentials();
			SessionManager.setLoggedIn(false);
			this.fragment.showLoginDialog(this.fragment);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String webResourceRequestUrl) {
		return handleUrl(view, Uri.parse(webResourceRequestUrl));
	}
	
	/*
	 * Loads plain http requests over https instead
	 */
	@Deprecated
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String requestUrl) {
        // The https copy is fetched through a URLConnection set up by configureConnection, and its
        // type, encoding and stream become the response. Any exception is swallowed, and the
        // request falls back to default handling, where the WebView loads the original URL itself.
        if (requestUrl.startsWith("http://")) {
            try {
                requestUrl = requestUrl.replace("http://", "https://");
                URL url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
				NetworkUtilsKt.configureConnection(connection);
                return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), connection.getInputStream());

            } catch (Exception e) {}
        }

        return super.shouldInterceptRequest(view, requestUrl);
    }
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Only main-frame failures reach showLoadError; a failing image or script inside a page
		// shows no message.
		if (request.isForMainFrame()) {
			showLoadError(view, error.getDescription().toString(), request.getUrl());
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return handleUrl(view, request.getUrl());
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String requestUrl = request.getUrl().toString();
        // Same https rewrite and fallback as the string overload, here for the request-based
        // callback.
        if (requestUrl.startsWith("http://")) {
            try {
                requestUrl = requestUrl.replace("http://", "https://");
                URL url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
				NetworkUtilsKt.configureConnection(connection);
                return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(), connection.getInputStream());

            } catch (Exception e) {}
        }

        return super.shouldInterceptRequest(view, request);
    }
}
