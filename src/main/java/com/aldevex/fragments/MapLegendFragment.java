/*
 * Builds a map legend dialog with a bar of labelled pin icons, one per distinct theme id in the
 * configured property theme list, above a WebView that loads the configured basic-info page.
 * createContentView caches the screen density and resets the seen-id list. It then calls
 * addLegendItem for each non-default theme and adds every label returned to the bar. The page URL
 * first passes through rewriteUrlHost and gains a version parameter when a theme list exists. It
 * is then loaded with the request headers the config supplies for that exact URL.
 */
package com.aldevex.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.ColorRes;
import com.aldevex.IdRes;
import com.aldevex.ResourceIds;
import com.aldevex.ResourceIds2;
import com.aldevex.config.AppConfig;
import com.aldevex.http.HttpUtil;
import com.aldevex.maps.MapMarkerUtil;
import com.aldevex.search.ThemeItem;
import com.aldevex.search.ThemeList;
import com.aldevex.util.WindowUtil;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class MapLegendFragment extends BaseDialogFragment {
	public static final String TAG = MapLegendFragment.class.getSimpleName();
	/**
	 * Screen density, set in createContentView before any legend item is built, so addLegendItem
	 * can turn dp sizes into pixels.
	 */
	private float density;
	/**
	 * Theme ids that already have a label. It is recreated on every view creation, so the ids
	 * never refer to a previous layout.
	 */
	private ArrayList<Integer> addedThemeIds;

	/**
	 * Returns a new label only for the first theme with a given pin id. A later theme with the
	 * same id is merged into that label, and null is returned. For example, themes "Sold" and
	 * "Pending" that both have id 3 give one label reading "Sold, Pending". The merge finds the
	 * label by its tag inside view, so the first label must already be in the layout, which
	 * createContentView ensures before the next call.
	 */
	private TextView addLegendItem(View view, ThemeItem item) {
		if (null != item) {
			int id = item.getId();
			if (!addedThemeIds.contains(id)) {
				Resources res = getResources();
				TextView pinLabel = new TextView(getActivity());
				pinLabel.setTag(id);
				pinLabel.setGravity(Gravity.CENTER_VERTICAL);
				pinLabel.setText(item.getLabel());
				pinLabel.setTextColor(res.getColor(ColorRes.legendText));
				Drawable pinDrawable = MapMarkerUtil.getPinDrawable(res, id, false);
				pinLabel.setCompoundDrawables(pinDrawable, null, null, null);
				// Gap of 8 dp between the pin and the text; at density 2.0 this is 16 pixels.
				int drawablePadding = (int) (density * 8);
				pinLabel.setCompoundDrawablePadding(drawablePadding);
				// Labels built in code get the app's configured font applied explicitly here.
				CalligraphyUtils.applyFontToTextView(getActivity(), pinLabel, BaseApplication.getInstance().getCalligraphyConfig(), null);

				addedThemeIds.add(id);
				return pinLabel;
			} else {
				// A label for this pin already exists, so append this theme's name to it
				TextView pinLabel = (TextView) view.findViewWithTag(id);
				String str = pinLabel.getText() + ", " + item.getLabel();
				pinLabel.setText(str);
			}
		}
		return null;
	}

	public static MapLegendFragment newInstance(boolean hideLegend) {
		MapLegendFragment fragment = new MapLegendFragment();
		Bundle args = new Bundle();
		args.putBoolean("hideLegend", hideLegend);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public String getScreenTitle() {
		return TAG;
	}

	@Override
	public int getTabId() {
		return ResourceIds2.mapLegendTitle;
	}

	@Override
	public int getPhoneThemeResId() {
		return -9999;
	}

	// Swaps the scheme, host and port of the given URL for those of the app's base URL
	String rewriteUrlHost(String url) {
		// Only rewrites when rewriting is enabled and HttpUtil accepts the URL. getFile keeps the
		// path and query, so an ending such as /legend?x=1 survives under the new host. A base URL
		// with no explicit port gives -1, which keeps the protocol default. A malformed URL is
		// logged and returned unchanged.
		try {
			if (BaseApplication.isUrlRewriteEnabled() && HttpUtil.shouldReplaceBaseUrl(url)) {
				URL url2 = new URL(url);
				URL s3Url = new URL(BaseApplication.getBaseUrl());
				url = new URL(s3Url.getProtocol(), s3Url.getHost(), s3Url.getPort(), url2.getFile()).toString();
			}
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		return url;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(ResourceIds.fragmentMapLegend, container, false);
		addedThemeIds = new ArrayList<Integer>();
		if (null != v) {
			WindowUtil.applyTheme(getActivity(), v.findViewById(IdRes.legendBar));

			WebView webView = (WebView) v.findViewById(IdRes.legendWebView);
			ViewGroup legendBar = (ViewGroup) v.findViewById(IdRes.legendBar);

			// Relies on the bundle set by newInstance; without it getArguments() is null.
			boolean hideLegendBar = getArguments().getBoolean("hideLegend", false);
			if (hideLegendBar)
				legendBar.setVisibility(View.GONE);

			density = getResources().getDisplayMetrics().density;
			// Margin of 4 dp around each label, for example 8 pixels at density 2.0.
			int margin = (int) (4 * density);
			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mParams.gravity = Gravity.CENTER_VERTICAL;
			mParams.setMargins(margin, margin, margin, margin);

			String url;
			View indeterminate;
			final AppConfig config = AppConfig.getInstance();
			url = config.getString("mraBasicInfoUrl");
			url = rewriteUrlHost(url);
			final ThemeList tl = config.getThemeList("mraPropertyThemeList");
			if (tl != null) {
				indeterminate = v.findViewById(IdRes.legendProgress);
				Map<String, ThemeItem> theme = tl.getThemes();
				Set<Map.Entry<String, ThemeItem>> themeSet = theme.entrySet();
				for (Map.Entry<String, ThemeItem> entry : themeSet) {
					// The "Default" theme, matched case-insensitively, gets no legend entry.
					if (!"Default".equalsIgnoreCase(entry.getKey())) {
						TextView pinLabel = addLegendItem(v, entry.getValue());
						if (null != pinLabel) {
							legendBar.addView(pinLabel, mParams);
						}
					}
				}
				// Joined with "&" as a further query parameter after those in the configured URL,
				// and only when a theme list exists.
				url += "&version=2";
			} else {
				indeterminate = v.findViewById(IdRes.legendProgress);
				// Without a theme list the bar is hidden, whatever hideLegend says.
				legendBar.setVisibility(View.GONE);
			}

			final View progress = indeterminate;
			// The progress view tracks page loads: it becomes visible when a page starts and
			// INVISIBLE when it finishes, so the layout keeps its space.
			if (null != progress) {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						progress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						progress.setVisibility(View.INVISIBLE);
					}
				});
			}

			// Headers are looked up after the version parameter is added, so they match the URL
			// actually loaded.
			Map<String, String> headers = config.getRequestHeaders(url);

			webView.loadUrl(url, headers);
		}

		return v;
	}

}
