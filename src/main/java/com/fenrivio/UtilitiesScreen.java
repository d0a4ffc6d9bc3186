package com.fenrivio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerTitleStrip;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.OnJobCompleteListener;
import com.fenrivio.Other.MessageBar;

import java.util.Locale;

import org.json.JSONObject;

class UtilitiesScreen {

	// Screen and version

	public static boolean isTablet(Activity activity) {
		return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static int getPixelsFromDips(Activity activity, float dips) {
		return (int) (dips * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasIceCream() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	public static int getScreenOrientation(Activity activity) {
		return activity.getResources().getConfiguration().orientation;
	}

	public static int getActionBarHeight(Activity activity) {
		TypedValue value = new TypedValue();
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
		}
		return 0;
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	// Images

	/** scales the bitmap to the given width, keeping its proportions */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width) {
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static void setImageView(Activity activity, NetworkImageView imageView, String url) {
		if (url.startsWith("/")) {
			url = ((AppsBuilderApplication) activity.getApplication()).getServer() + url;
		}
		imageView.setImageUrl(url, AppsBuilderApplication.getImageLoader(activity));
	}

	// Colours and fonts of the app's style: "<key>_color", "<key>_alpha", "<key>_size", "<key>_font"

	/** "#RRGGBB" with an alpha from 0 to 1; no colour ("#" or null) is transparent */
	public static int getFlatColor(String color, double alpha) {
		if (color == null || color.length() < 2) {
			return Color.TRANSPARENT;
		}
		int rgb = Color.parseColor(color);
		return Color.argb((int) (alpha * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}

	/** the style of the page (json) when it has the key, else the app's style */
	private static JSONObject getStyle(Activity activity, JSONObject json, String key) {
		JSONObject style = json != null ? json.optJSONObject("style") : null;
		if (style == null || !style.has(key + "_color")) {
			JSONObject app = AppsBuilderApplication.getJsonApp(activity);
			style = app != null ? app.optJSONObject("style") : null;
		}
		return style != null ? style : new JSONObject();
	}

	public static int getGenericColor(Activity activity, JSONObject json, String key) {
		JSONObject style = getStyle(activity, json, key);
		if (style.has(key + "_color")) {
			return getFlatColor(style.optString(key + "_color"), style.optDouble(key + "_alpha", 1));
		}
		if (key.endsWith("title")) {
			return activity.getResources().getColor(R.color.screen_header_title);
		}
		if (key.endsWith("background")) {
			return activity.getResources().getColor(R.color.screen_background);
		}
		return activity.getResources().getColor(R.color.screen_header);
	}

	public static void setFont(Activity activity, TextView textView, JSONObject style, String key) {
		applyFont(textView, style != null ? style : getStyle(activity, null, key), key, false, false);
	}

	public static void setFont(Activity activity, JSONObject json, TextView textView, String key, boolean bold, boolean forceBlackFont) {
		applyFont(textView, getStyle(activity, json, key), key, bold, forceBlackFont);
	}

	private static void applyFont(TextView textView, JSONObject style, String key, boolean bold, boolean forceBlackFont) {
		if (forceBlackFont) {
			textView.setTextColor(Color.BLACK);
		} else if (style.has(key + "_color")) {
			textView.setTextColor(getFlatColor(style.optString(key + "_color"), style.optDouble(key + "_alpha", 1)));
		}
		if (style.has(key + "_size")) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.optInt(key + "_size"));
		}
		if (style.has(key + "_font")) {
			textView.setTypeface(Typeface.create(style.optString(key + "_font"), bold ? Typeface.BOLD : Typeface.NORMAL));
		} else if (bold) {
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
		}
	}

	/** text size (sp) of the style key, 14 when the style has none */
	public static int getFontSize(Activity activity, String key) {
		return getStyle(activity, null, key).optInt(key + "_size", 14);
	}

	/** distance in km: meters below 1 km */
	public static String getDistanceString(double distance) {
		if (distance < 1) {
			return String.format(Locale.US, "%d m", (int) (distance * 1000));
		}
		return String.format(Locale.US, "%.1f km", distance);
	}

	/** list selector: the header colour when pressed or focused */
	public static Drawable getDrawableSelector(Activity activity, JSONObject json) {
		int color = setOrGetLayoutHeaderColor(activity, null, false, json);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(color));
		selector.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(color));
		selector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return selector;
	}

	// Tablet: cell colours from the cell option ("bg_bgcolor", "title_color"), else from the app's style

	public static Drawable getTabletCellBgColor(Activity activity, boolean home, JSONObject cell) {
		if (cell != null && cell.optString("bg_bgcolor", "#").length() > 1) {
			return new ColorDrawable(getFlatColor(cell.optString("bg_bgcolor"), cell.optDouble("bg_bgalpha", 1)));
		}
		return new ColorDrawable(getGenericColor(activity, null, home ? "tablet_home_cell" : "tablet_cell"));
	}

	public static int getTabletTitleColor(Activity activity, boolean home, JSONObject cell) {
		if (cell != null && cell.optString("title_color", "#").length() > 1) {
			return getFlatColor(cell.optString("title_color"), cell.optDouble("title_alpha", 1));
		}
		return getGenericColor(activity, null, home ? "tablet_home_cell_title" : "tablet_cell_title");
	}

	public static int getTabletFeedBackground(Activity activity) {
		return getGenericColor(activity, null, "tablet_feed");
	}

	/** the tablet style of the categories (standard, creative1, creative2, creative_alt, creative_rect, list_sx, list_dx) */
	public static String getTabletLayout(Activity activity, boolean home) {
		JSONObject app = AppsBuilderApplication.getJsonApp(activity);
		JSONObject tablet = app != null ? app.optJSONObject("tablet") : null;
		if (tablet == null) {
			return "standard";
		}
		return tablet.optString(home ? "home_layout" : "layout", "standard");
	}

	/** "horizontal" only when the layout option asks for it and gives the rows the horizontal grid pages by */
	public static String getScrollWithSanityCheck(Activity activity, JSONObject layoutOption) {
		String vertical = activity.getString(R.string.valex_vertical);
		if (layoutOption == null) {
			return vertical;
		}
		String scroll = layoutOption.optString(activity.getString(R.string.layoutmoving), vertical);
		if (scroll.equalsIgnoreCase("horizontal") && layoutOption.optInt(activity.getString(R.string.layoutrows), 0) > 0) {
			return "horizontal";
		}
		return vertical;
	}

	// Action bar: the activity's custom view holds the title (title_action_bar)

	public static void setLayoutActionBar(ActionBarActivity activity, boolean home, JSONObject json) {
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(!home);
			actionBar.setBackgroundDrawable(new ColorDrawable(setOrGetLayoutHeaderColor(activity, null, home, json)));
		}
		setTitleActionBar(activity, json, home);
	}

	public static void setTitleActionBar(Activity activity, JSONObject json, boolean home) {
		setTitleActionBar(activity, json, null, home);
	}

	/** the title given, else the page's name; neither: the title is cleared */
	public static void setTitleActionBar(Activity activity, JSONObject json, String title, boolean home) {
		if (title == null && json == null) {
			activity.runOnUiThread(new UtilitiesClosure14(activity));
		} else {
			activity.runOnUiThread(new UtilitiesClosure13(activity, title, json));
		}
	}

	/** the page's image as the home-as-up icon, then its title */
	public static void setIconTitleActionBar(final Activity activity, final boolean home, final JSONObject json) {
		String image = json != null ? json.optString(activity.getString(R.string.jskey_image_key1), "") : "";
		if (home || TextUtils.isEmpty(image)) {
			setTitleActionBar(activity, json, home);
			return;
		}
		if (image.startsWith("/")) {
			image = ((AppsBuilderApplication) activity.getApplication()).getServer() + image;
		}
		AppsBuilderApplication.addImageRequest(activity, new ImageRequest(image, new UtilitiesClosure16(activity, json, home), 0, 0, null,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						setTitleActionBar(activity, json, home);
					}
				}));
	}

	/** the bitmap scaled to the action bar's icon size (32dp high) */
	public static BitmapDrawable getMenuIconDrawableForActionBar(Activity activity, Bitmap bitmap) {
		int height = getPixelsFromDips(activity, 32);
		int width = bitmap.getWidth() * height / bitmap.getHeight();
		return new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	/** the menu item's icon by name, in the header title colour; no name: the item is hidden */
	public static void setIconMenu(Activity activity, String name, MenuItem item) {
		if (name == null) {
			item.setVisible(false).setEnabled(false);
			return;
		}
		int icon;
		if (name.equals("credits")) {
			icon = android.R.drawable.ic_menu_info_details;
		} else if (name.equals("update")) {
			icon = android.R.drawable.ic_menu_rotate;
		} else {
			icon = android.R.drawable.ic_menu_share;
		}
		Drawable drawable = activity.getResources().getDrawable(icon).mutate();
		drawable.setColorFilter(getGenericColor(activity, null, "header2_title"), PorterDuff.Mode.SRC_ATOP);
		item.setIcon(drawable);
	}

	// Loading and content

	/** the loading layout gets the page's background colour, its progress bar the header colour */
	public static void setLayoutLoading(Activity activity, View view, int loadingId, int progressId, JSONObject json) {
		View loading = view.findViewById(loadingId);
		if (loading != null) {
			loading.setBackgroundColor(getGenericColor(activity, json, "background"));
		}
		setProgressHeaderColor(activity, view, progressId, json);
	}

	/** shows one view (fade in) and hides the other (fade out); either may be null */
	public static void showContentAnimation(final Activity activity, final View show, final View hide) {
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				if (show != null) {
					show.setVisibility(View.VISIBLE);
					show.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
				}
				if (hide != null) {
					hide.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
					hide.setVisibility(View.GONE);
				}
			}
		});
	}

	public static void showFragmentContentAnimation(View view) {
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
	}

	/** shows the loading layout (app_loading_content) inside the view */
	public static void showFragmentLoadingAnimation(View view) {
		View loading = view.findViewById(R.id.app_loading_content);
		if (loading != null) {
			showFragmentContentAnimation(loading);
		}
	}

	public static void setProgressHeaderColor(Activity activity, View view, int progressId, JSONObject json) {
		View progress = view.findViewById(progressId);
		if (progress instanceof ProgressBar) {
			int color = setOrGetLayoutHeaderColor(activity, null, false, json);
			ProgressBar bar = (ProgressBar) progress;
			if (bar.getProgressDrawable() != null) {
				bar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
			if (bar.getIndeterminateDrawable() != null) {
				bar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/** the header colour (home: "header", pages: their own "header" else the app's "header2"); sets it on the view when given */
	public static int setOrGetLayoutHeaderColor(Activity activity, View view, boolean home, JSONObject json) {
		JSONObject style = json != null ? json.optJSONObject("style") : null;
		String key = home || (style != null && style.has("header_color")) ? "header" : "header2";
		int color = getGenericColor(activity, json, key);
		if (view != null) {
			view.setBackgroundColor(color);
		}
		return color;
	}

	/** network error on the message bar; its button runs the job again */
	public static void showMessageNetworkError(final Activity activity, final OnJobCompleteListener retry, String layout) {
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show(
						activity.getString(R.string.screen_network_error), activity.getString(R.string.screen_retry), -1,
						new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								retry.callback(ABResult.SUCCESS);
							}
						});
			}
		});
	}

	public static void showMessageNoContent(final Activity activity) {
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show(
						activity.getString(R.string.screen_no_content), activity.getString(R.string.screen_ok), -1,
						(MessageBar.OnMessageClickListener) null);
			}
		});
	}

	// Fragment layout

	/**
	 * The page's background ("background" of its style, "home_background" on the home page: _color and _image,
	 * the image tiled when asked), on the view or, when it is not made yet, on the fragment's view. Runs on the
	 * main thread after the caller returns; once the background is set (its image loaded or failed) the listener
	 * gets SUCCESS.
	 */
	public static void prepareBackgroundLayout(final View view, final Activity activity, final JSONObject json, final boolean home,
			final OnJobCompleteListener listener, final boolean tile, final Fragment fragment) {
		if (view == null) {
			// a page without a layout of its own (the form) builds its view from its content now
			listener.callback(ABResult.SUCCESS);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final View target = view;
				String key = home ? "home_background" : "background";
				JSONObject style = getStyle(activity, json, key);
				String image = style.optString(key + "_image", "");
				if (target != null) {
					target.setBackgroundColor(getGenericColor(activity, json, key));
				}
				if (target == null || TextUtils.isEmpty(image)) {
					listener.callback(ABResult.SUCCESS);
					return;
				}
				if (image.startsWith("/")) {
					image = ((AppsBuilderApplication) activity.getApplication()).getServer() + image;
				}
				AppsBuilderApplication.getImageLoader(activity).get(image, new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
						if (container.getBitmap() == null) {
							// not in the cache: the download answers later
							return;
						}
						BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), container.getBitmap());
						if (tile) {
							drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
						}
						target.setBackground(drawable);
						listener.callback(ABResult.SUCCESS);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						listener.callback(ABResult.SUCCESS);
					}
				});
			}
		});
	}

	/** the AppsBuilderFragment whose view this is (its clicks and flags) */
	private static AppsBuilderFragment findFragment(Activity activity, View view) {
		for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AppsBuilderFragment && ((AppsBuilderFragment) fragment).view == view) {
				return (AppsBuilderFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Hands the adapter to the page's list or grid (with the option's "header"/"footer" images on a list), or lays
	 * the items out in the horizontal container (tablet style or grid pages). Runs on the main thread after the
	 * caller returns (the adapter has its items by then); the listener gets the result.
	 */
	public static void prepareHeaderFootterAdapter(final Activity activity, final View view, final JSONObject option,
			final AppsBuilderAdapter adapter, final OnJobCompleteListener listener, final String layout) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					// slider and tab slide pages have no items to lay out
					listener.callback(ABResult.SUCCESS);
					return;
				}
				AppsBuilderFragment fragment = findFragment(activity, view);
				adapter.setOptions(option);
				if (option != null) {
					adapter.setCellView(option.optJSONObject("cell"));
				}
				AbsListView list = (AbsListView) view.findViewById(android.R.id.list);
				if (list == null) {
					list = (AbsListView) view.findViewById(R.id.fragment_grid_content_list);
				}
				if (list != null) {
					if (list instanceof ListView && option != null) {
						addListImage(activity, (ListView) list, option.optString("header", ""), true);
						addListImage(activity, (ListView) list, option.optString("footer", ""), false);
					}
					list.setAdapter(adapter);
					list.setOnItemClickListener(fragment);
					listener.callback(ABResult.SUCCESS);
				} else if (isTablet(activity)) {
					adapter.setTabletLayout(activity, view, layout, fragment, listener,
							fragment != null && fragment.isFeeds, fragment != null && fragment.home);
				} else {
					adapter.setGridLayout(activity, view, layout, fragment, listener);
				}
			}
		});
	}

	private static void addListImage(Activity activity, ListView list, String url, boolean header) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		NetworkImageView image = new NetworkImageView(activity);
		image.setAdjustViewBounds(true);
		image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		setImageView(activity, image, url);
		if (header) {
			list.addHeaderView(image, null, false);
		} else {
			list.addFooterView(image, null, false);
		}
	}

	/** the tab strip of the tab slide pager in the header colours */
	public static void setBackgroundsTabSlide(Activity activity, View view, JSONObject json) {
		ViewGroup pager = (ViewGroup) ((ViewGroup) view.findViewById(R.id.fragment_layout_tab_slide_content)).getChildAt(0);
		int color = setOrGetLayoutHeaderColor(activity, null, false, json);
		int titleColor = getGenericColor(activity, null, "header2_title");
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof PagerTitleStrip) {
				PagerTitleStrip strip = (PagerTitleStrip) pager.getChildAt(i);
				strip.setBackgroundColor(color);
				strip.setTextColor(titleColor);
				if (strip instanceof PagerTabStrip) {
					((PagerTabStrip) strip).setTabIndicatorColor(titleColor);
				}
			}
		}
	}

	/** the "banners" of the layout option (portrait/landscape lists) in the view's banner containers */
	public static void setBanners(Activity activity, View view, JSONObject layoutOption, Fragment fragment) {
		JSONObject banners = layoutOption != null ? layoutOption.optJSONObject("banners") : null;
		// posted on the view: it runs on the main thread once the view is laid out (web banners use its size)
		view.post(new UtilitiesClosure15(banners, activity, layoutOption, view, fragment));
	}

	/** the app's "adv" ({url, height in dp}) in a web view at the bottom of the page */
	public static void setAdv(Activity activity, View view) {
		JSONObject app = AppsBuilderApplication.getJsonApp(activity);
		JSONObject adv = app != null ? app.optJSONObject("adv") : null;
		if (adv == null || TextUtils.isEmpty(adv.optString("url"))) {
			return;
		}
		String url = adv.optString("url");
		if (url.startsWith("/")) {
			url = ((AppsBuilderApplication) activity.getApplication()).getServer() + url;
		}
		WebView webView = new WebView(activity);
		setWebViewOptions(activity, activity, webView, null, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getPixelsFromDips(activity, adv.optInt("height", 50)));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((ViewGroup) view).addView(webView, params);
		webView.loadUrl(url);
	}

	/**
	 * JavaScript and DOM storage on, the page's cache option, links in the web view (other schemes to the apps
	 * that open them), the loading view of the fragment cancelled when a page is done, the fragment's chrome client
	 * (progress, file chooser, full screen video) and the "abInterface" JavaScript interface.
	 */
	public static void setWebViewOptions(Activity activity, final Activity parentActivity, WebView webView, final Fragment fragment,
			JSONObject option) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setCacheMode(option != null && option.optBoolean("cache", false) ? WebSettings.LOAD_CACHE_ELSE_NETWORK
				: WebSettings.LOAD_DEFAULT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http")) {
					return false;
				}
				try {
					parentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (fragment instanceof AppsBuilderFragmentWebView) {
					((AppsBuilderFragmentWebView) fragment).cancelLoadingView();
				}
			}
		});
		if (fragment != null) {
			webView.setWebChromeClient(new AppsBuilderWebChromeClient(activity, fragment));
		}
		webView.addJavascriptInterface(new ABJavascriptInterface(activity, fragment != null ? fragment.getView() : webView), "abInterface");
	}
}
