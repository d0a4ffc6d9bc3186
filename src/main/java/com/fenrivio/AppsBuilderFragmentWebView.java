/*
 * Shows one content item inside a fragment, either as a video in a VideoView or as a page in a
 * WebView. The page can be inline HTML, a remote URL, cached site content or Base64-encoded HTML.
 * onCreate reads the arguments into json, feedType and the webview and home flags. onCreateView
 * then inflates the matching layout through prepareLayout and setLayout. onActivityCreated runs an
 * auth check and, on success, calls prepareContent to fill the view. setUserVisibleHint later
 * starts or pauses the stored MediaPlayer and WebView, and uses the isFragmentVisible flag it
 * shares with the video's prepared callback.
 */
package com.fenrivio;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenrivio.AppsBuilderApplication.ABResult;
import com.fenrivio.AppsBuilderApplication.DownloadData;
import com.fenrivio.AppsBuilderApplication.OnABAuthListener;
import com.fenrivio.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.fenrivio.Other.MessageBar.OnMessageClickListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebView extends Fragment {
	private final static String TAG = AppsBuilderFragmentWebView.class.getSimpleName();
	ViewStub loading;
	WebView mWebView;
	private ProgressBar progressBar;
	View view;
	private VideoView mVideoView;
	/**
	 * Set only once the VideoView has prepared, so setUserVisibleHint does nothing to playback
	 * before that.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Written by setUserVisibleHint and read by the prepared callback, so playback only starts for
	 * a fragment the user can see.
	 */
	boolean isFragmentVisible;
	// Content
	private JSONObject json;
	private int index;
	private String feedType;
	private boolean home;
	/**
	 * When true, onCreate takes json from the "json" argument or a category tree instead of
	 * itemFeed, and prepareContent reads its content from "option" rather than "items".
	 */
	private boolean webview;
	/**
	 * HTML prefix, a header plus a style block, inserted in front of inline content before it is
	 * loaded.
	 */
	private String css;
	/**
	 * Cached by setLayout only for the feed-item WebView layout; cancelLoadingView falls back to a
	 * lookup when it is null.
	 */
	View progressLayout;

	public AppsBuilderFragmentWebView() {
	}

	/**
	 * Stores index, feed type and item JSON for onCreate to read. The "home" and "webview" flags
	 * are never set here, so the fragment runs in feed-item mode.
	 */
	public static AppsBuilderFragmentWebView newInstance(Activity activity, int index, String feedType, String itemFeed) {
		AppsBuilderFragmentWebView fragment = new AppsBuilderFragmentWebView();

		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("feedtype", feedType);
		args.putSerializable("itemFeed", itemFeed);
		fragment.setArguments(args);
		return fragment;
	}

	// The method that displays the received data.
	final void prepareContent(final Bundle savedInstanceState) {
		final AppsBuilderApplication application = (AppsBuilderApplication) getActivity().getApplication();
		JSONObject option = null;
		// Video mode: the player source comes from items.content through Utilities.getVideoUrl,
		// and an empty result shows a message and hides the spinner instead.
		if (feedType != null && feedType.equalsIgnoreCase("video")) {
			JSONObject items = json.optJSONObject("items");

			mVideoView = (VideoView) view.findViewById(R.id.videoView);

			MediaController mc = new MediaController(getActivity());
			mc.setMediaPlayer(mVideoView);
			mc.setAnchorView(mVideoView);
			mVideoView.setMediaController(mc);
			String video = items.optString("content");
			video = Utilities.getVideoUrl(video);
			if (!TextUtils.isEmpty(video)) {
				mVideoView.setVideoPath(video);
				// The prepared player is kept so setUserVisibleHint can start or pause it later;
				// while the fragment is hidden it stays unstarted and the loading view stays
				// shown.
				mVideoView.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer mp) {
						mediaPlayer = mp;
						if (isFragmentVisible) {
							loading.setVisibility(View.INVISIBLE);
							mp.start();
						}
					}
				});
			} else {
				TextView empty = ((TextView) view.findViewById(R.id.empty));
				empty.setText("video not found.");
				((ProgressBar) view.findViewById(android.R.id.progress)).setVisibility(View.INVISIBLE);
			}

			// Returning false leaves the touch unconsumed, so the VideoView still handles it and
			// can toggle its MediaController.
			mVideoView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (((ActionBarActivity) getActivity()).getSupportActionBar().isShowing()) {
					}
					return false;
				}
			});
			mVideoView.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(final MediaPlayer mp) {
					// When the video ends, the whole hosting activity closes, not just this
					// fragment.
					getActivity().finish();
				}
			});
		} else {
			option = json.optJSONObject("option");
			// In webview mode "items" is not read; the content comes from the option object alone.
			JSONObject items = !webview ? json.optJSONObject("items") : null;
			mWebView = (WebView) view.findViewById(R.id.webMain);
			ABJavascriptInterface javascriptInterface = new ABJavascriptInterface(getActivity(), getView());
			// The JavaScript bridge is attached for every page and removed again below whenever
			// Utilities.isAppPage rejects the URL about to load.
			mWebView.addJavascriptInterface(javascriptInterface, "abInterface");
			Utilities.setWebViewOptions(getActivity(), getActivity(), mWebView, this, option);

			final JSONObject _option = option;
			// Back is consumed only on ACTION_DOWN, when the WebView has history and the option
			// enables backbtn_for_webview; otherwise returning false lets the activity handle it.
			mWebView.setOnKeyListener(new OnKeyListener() {
				final boolean backbtn_for_webview = _option != null && _option.optBoolean("backbtn_for_webview", false);

				@Override
				public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (mWebView.canGoBack() && backbtn_for_webview) {
								mWebView.goBack();
								return true;
							}
						}
					}
					return false;
				}

			});
			if (feedType != null && feedType.equalsIgnoreCase("news")) {
				// prepare css
				try {
					// A missing "infos" throws here, and the catch sets the css field to an empty
					// string, so the later insert adds nothing.
					JSONObject infos = json.optJSONObject("infos");
					StringBuilder css = new StringBuilder();
					css.append(infos.optString("header"));
					css.append("<style type='text/css'>");
					css.append(infos.optString("css"));
					css.append("</style>");
					this.css = css.toString();
				} catch (Exception e1) {
					css = new String();
					e1.printStackTrace();
				}
				final JSONObject fitems = items;
				mWebView.clearHistory();
				// "content" means the item's own HTML is loaded with the server as base URL, so
				// relative links and images resolve against it.
				if (items.optString("show").equals("content")) {
					final StringBuilder builder = new StringBuilder(items.optString("content"));
					if (css != null) {
						builder.insert(0, css);
					}
					mWebView.loadDataWithBaseURL(application.getServer(), builder.toString(), "text/html", "utf-8", null);
					// Replaces the listener above: 300 ms after goBack, if no history is left, the
					// item HTML is reloaded and history cleared, so the first entry keeps showing
					// the item.
					mWebView.setOnKeyListener(new OnKeyListener() {
						final boolean backbtn_for_webview = _option != null && _option.optBoolean("backbtn_for_webview", false);

						@Override
						public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									if (mWebView.canGoBack() && backbtn_for_webview) {
										mWebView.goBack();
										Runnable runnable = new Runnable() {

											public void run() {
												if (!mWebView.canGoBack()) {
													mWebView.loadDataWithBaseURL(application.getServer(), builder.toString(), "text/html", "utf-8", null);
													mWebView.clearHistory();

												}
											}
										};

										new Handler().postDelayed(runnable, 300);

										return true;
									}
								}
							}
							return false;
						}

					});
				} else {
					String url = fitems.optString("link");
					if (url.endsWith("pdf")) {
						url = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url, ":/");
					}
					if (!Utilities.isAppPage(getActivity(), url)) {
						mWebView.removeJavascriptInterface("abInterface");
					}
					mWebView.loadUrl(url, Utilities.getGenericAppsBuilderHeaders(getActivity(), false));
				}
			} else if (webview || feedType.equalsIgnoreCase("web")) {
				String link = null;
				if (!webview) {
					link = items.optString("link");
				}
				if (link != null) {
					if (link.startsWith("/")) {
						link = application.getServer() + link;
					}
					if (Uri.parse(link).isRelative()) {
						link = "http://" + link;
					}
					if (link.endsWith("pdf")) {
						link = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(link, ":/");
					}
					if (!Utilities.isAppPage(getActivity(), link)) {
						mWebView.removeJavascriptInterface("abInterface");
					}
					mWebView.loadUrl(link, Utilities.getGenericAppsBuilderHeaders(getActivity(), false));
				} else {
					if (option != null && option.optString("type").equals("site")) {
						String url = option.optString("url");
						if (!TextUtils.isEmpty(url)) {
							boolean cachePage = option.optBoolean("cache", false);
							if (cachePage) {
								URL _url = null;
								try {
									_url = new URL(url);
								} catch (MalformedURLException e) {
								}
								final String baseUrl = _url != null ? _url.getProtocol() + "://" + _url.getHost() : application.getServer();
								if (!Utilities.isAppPage(getActivity(), url)) {
									mWebView.removeJavascriptInterface("abInterface");
								}
								JSONManager.getUrlContent(getActivity(), url, new OnAsyncDownloadCompleteListener() {

									@Override
									public void onAsyncDownloadComplete(final DownloadData data) {
										// WebView calls belong on the main thread, so the
										// downloaded HTML is posted there before loading.
										AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {

											@Override
											public void run() {
												mWebView.loadDataWithBaseURL(baseUrl, data._result, "text/html", "utf-8", null);

											}
										});

									}
								});
							} else {
								// Uncached sites go through the same server prefix, scheme and PDF
								// handling as item links.
								if (url.startsWith("/")) {
									url = application.getServer() + url;
								}
								if (Uri.parse(url).isRelative()) {
									url = "http://" + url;
								}
								if (url.endsWith("pdf")) {
									url = "http://docs.google.com/gview?embedded=true&url=" + Uri.encode(url, ":/");
								}
								if (!Utilities.isAppPage(getActivity(), url)) {
									mWebView.removeJavascriptInterface("abInterface");
								}
								mWebView.loadUrl(url, Utilities.getGenericAppsBuilderHeaders(getActivity(), false));
							}
						}

					} else {
						if (option != null) {
							if (option.has("css")) {
								StringBuilder css = new StringBuilder();
								css.append("<style type='text/css'>");
								css.append(option.optString("css"));
								css.append("</style>");
								this.css = css.toString();
							}
							// The "txt" option holds Base64-encoded HTML; it is decoded and
							// prefixed with the style block when the option has "css".
							String txt = option.optString("txt");
							String txt_decoded = new String(Base64.decode(txt, Base64.DEFAULT));
							StringBuilder builder = new StringBuilder(txt_decoded);
							if (css != null) {
								builder.insert(0, css);
							}
							mWebView.loadDataWithBaseURL(application.getServer(), builder.toString(), "text/html", "utf-8", null);
						}
					}
				}
				// Drops back history from before this load, so the back listener starts with
				// nothing to return to.
				mWebView.clearHistory();
			}
		}
	}

	private void setLoadingView() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup contentLayout = (ViewGroup) view.findViewById(R.id.layoutWebDefault);
		// The loading layout is inflated without attaching, then added to layoutWebDefault. This
		// needs view already inflated and json set for Utilities.setLayoutLoading.
		contentLayout.addView((LinearLayout) inflater.inflate(R.layout.loading_layout, (ViewGroup) view.findViewById(R.id.layoutWebDefault), false));
		Utilities.setLayoutLoading(getActivity(), view, R.id.progress_layout, android.R.id.progress, json);

	}

	public void cancelLoadingView() {
		Runnable runnable = new Runnable() {

			public void run() {
				if (progressLayout != null) {
					Utilities.showContentAnimation(getActivity(), null, progressLayout);
				} else {
					Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
				}
			}
		};

		// The hide animation runs 10 ms later through a Handler rather than at once.
		new Handler().postDelayed(runnable, 10);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final AppsBuilderApplication application = (AppsBuilderApplication) getActivity().getApplication();
		// Content is only built after the auth check: a null result finishes the activity, SUCCESS
		// calls prepareContent, and anything else shows a login message.
		application.checkAuthApp(getActivity(), getView(), json, new OnABAuthListener() {

			@Override
			public void onAuthListener(final ABResult result) {
				AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {

					@Override
					public void run() {

						if (result == null) {
							getActivity().finish();
							return;
						}
						if (result.equals(ABResult.SUCCESS)) {
							try {
								prepareContent(savedInstanceState);
							} catch (Exception e) {
								e.printStackTrace();
								// If building content throws, the exception is logged and
								// Utilities.clearHistory is called instead of letting it
								// propagate.
								Utilities.clearHistory(getActivity(), false);
							}

						} else {
							application.getAbMessageBar(getActivity(), true).show("Login failed. Please check your credentials and try again", "OK", -1, new OnMessageClickListener() {

								@Override
								public void onMessageClick() {
									// Tapping the message's button reveals the activity's login
									// button.
									getActivity().findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
								}
							});

						}
					}
				});
			}

		}, false);

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The container's top padding is recomputed from the action bar height on each
		// configuration change.
		int statusHeight = Utilities.getActionBarHeight(getActivity());
		FrameLayout container = (FrameLayout) getActivity().findViewById(R.id.container).getParent();
		container.setPadding(0, statusHeight, 0, 0);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing flags default to false, which selects feed-item mode.
		home = getArguments().getBoolean("home", false);
		webview = getArguments().getBoolean("webview", false);
		if (webview) {
			String value = getArguments().getString("json");
			if (value != null) {
				try {
					json = new JSONObject(value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// With no "json" string, the category is looked up by the treeCategory index path.
				ArrayList<Integer> treeCategory = getArguments().getIntegerArrayList("treeCategory");
				json = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
			}
		} else {
			// Index defaults to 1 and feed type to "web" only when arguments are null. A parse
			// failure below leaves json null.
			index = getArguments() != null ? getArguments().getInt("index") : 1;
			feedType = getArguments() != null ? getArguments().getString("feedtype") : "web";
			String value = (String) getArguments().getSerializable("itemFeed");
			try {
				json = new JSONObject(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Action bar setup happens only for a standalone webview; inside a tab slider it is
		// skipped, the same condition onResume and updateActionBarTitle use.
		if (webview && !getArguments().getBoolean("fragmentTabSlider", false)) {
			Utilities.setLayoutActionBar((ActionBarActivity) getActivity(), home, json);
		}

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		try {
			// The menu is cleared first so only this fragment's items remain. The logoff item
			// becomes "update" in the demo app and is hidden and disabled otherwise.
			menu.clear();
			AppsBuilderApplication application = (AppsBuilderApplication) getActivity().getApplication();
			if (home) {
				if (menu.findItem(R.id.action_credit) == null) {
					inflater.inflate(R.menu.fragment_center, menu);
					Utilities.setIconMenu(getActivity(), "credits", menu.findItem(R.id.action_credit));
					if (AppsBuilderApplication.isDemoApp()) {
						Utilities.setIconMenu(getActivity(), "update", menu.findItem(R.id.action_logof));
					} else {
						menu.findItem(R.id.action_logof).setVisible(false).setEnabled(false);
					}
				}
			}
		} catch (NullPointerException npe) {
			// A null activity or missing menu item is logged here instead of crashing the menu
			// build.
			npe.printStackTrace();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		prepareLayout(inflater, container);
		// The progress bar is set up only if the layout has one; with max 100, setValue takes a
		// percentage.
		if (view.findViewById(R.id.progress) != null) {
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			Utilities.setProgressHeaderColor(getActivity(), view, R.id.progress, json);
			Utilities.setProgressHeaderColor(getActivity(), view, android.R.id.progress, json);
			Utilities.setAdv(getActivity(), view);

		}
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mWebView != null) {
			// The WebView is paused and resumed along with the fragment; it is null in video mode.
			mWebView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The options menu is enabled only for a standalone webview, and only that case passes
		// json for the action bar icon and title.
		if (webview && !getArguments().getBoolean("fragmentTabSlider", false)) {
			setHasOptionsMenu(true);
			Utilities.setIconTitleActionBar(getActivity(), home, json);
		} else {
			Utilities.setIconTitleActionBar(getActivity(), home, null);
		}
		if (mWebView != null) {
			mWebView.onResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	protected void prepareLayout(final LayoutInflater inflater, final ViewGroup container) {
		setLayout(inflater, container);

	}

	protected void setLayout(final LayoutInflater inflater, final ViewGroup container) {
		// Webview mode always uses the web layout on a white background. Feed items pick the video
		// or web layout by feedType.
		if (webview) {
			view = inflater.inflate(R.layout.fragment_webview, container, false);
			view.setBackgroundColor(Color.WHITE);
			setLoadingView();
			JSONObject option = json.optJSONObject("layoutoption");
			Utilities.setBanners(getActivity(), view, option, null);

		} else {
			if (feedType.equalsIgnoreCase("video")) {
				view = inflater.inflate(R.layout.fragment_video, container, false);
				loading = (ViewStub) view.findViewById(R.id.loadingvideo);
				// The stub is inflated at once; later setVisibility calls on the ViewStub act on
				// the inflated loading view.
				loading.inflate();
			} else {
				view = inflater.inflate(R.layout.fragment_webview, container, false);
				setLoadingView();
				progressLayout = view.findViewById(R.id.progress_layout);

			}
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isFragmentVisible = isVisibleToUser;
		if (mediaPlayer != null) {
			if (isFragmentVisible) {
				loading.setVisibility(View.INVISIBLE);
				// On becoming visible, playback starts only at position 0, so a video paused
				// midway stays paused until the user resumes it.
				if (mediaPlayer.getCurrentPosition() == 0) {
					mediaPlayer.start();
				}
			} else {
				mediaPlayer.pause();
			}
		}


		if (mWebView != null) {
			if (!isFragmentVisible) {
				// When the fragment is hidden, any layoutTop content is emptied and hidden and the
				// default web layout is shown again.
				if (view.findViewById(R.id.layoutTop) != null) {
					view.findViewById(R.id.layoutWebDefault).setVisibility(View.VISIBLE);
					view.findViewById(R.id.layoutTop).setVisibility(View.GONE);
					((ViewGroup) view.findViewById(R.id.layoutTop)).removeAllViews();
				}
				mWebView.onPause();
			} else {
				mWebView.onResume();
			}
		}
	}

	public void setValue(final int progressValue) {
		// progressBar is null when the layout had no R.id.progress view.
		progressBar.setProgress(progressValue);
	}

	protected void updateActionBarTitle() {
		// The title is set only outside a tab slider.
		if (!getArguments().getBoolean("fragmentTabSlider", false)) {
			Utilities.setTitleActionBar(getActivity(), json, home);
		}
	}
}
