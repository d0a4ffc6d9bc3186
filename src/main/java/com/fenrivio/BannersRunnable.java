/*
 * Builds the banner strip for a page from a JSON description and places it in the page's view. The
 * screen orientation picks the portrait or landscape list. Each entry becomes an inflated
 * banneritem holding either an image fetched through the app's Volley ImageLoader, or a WebView
 * showing decoded HTML or an iframe. If any image banner exists, the row goes into a horizontal
 * pager with a page indicator and, for several entries, a timed auto-scroll; otherwise it goes
 * into a static container. The fragment, when given, is told through setBannerLoad, which can be
 * called several times in one run.
 */
package com.fenrivio;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

final class BannersRunnable
    implements Runnable
{

    /**
     * Holds an optional shadow flag and portrait and landscape arrays of banner objects; null
     * means no banners.
     */
    final JSONObject banners;
    final Activity activity;
    final JSONObject layoutOption;
    final View view;
    /**
     * May be null. Outside the image callback it is cast to AppsBuilderFragment without a check,
     * so when given it must be one.
     */
    final Fragment fragment;

    BannersRunnable(JSONObject banners, Activity activity, JSONObject layoutOption, View view, Fragment fragment)
    {
        this.banners = banners;
        this.activity = activity;
        this.layoutOption = layoutOption;
        this.view = view;
        this.fragment = fragment;
    }

    public void run()
    {
        JSONArray array;
        boolean shadow;
        if (banners != null)
        {
            shadow = banners.optBoolean("shadow", false);
            // Any orientation other than portrait or landscape yields no array, so only the loaded
            // notice is sent.
            int orientation = activity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                array = banners.optJSONArray("portrait");
            } else
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                array = banners.optJSONArray("landscape");
            } else
            {
                array = null;
            }
        } else
        {
            shadow = false;
            array = null;
        }
        // A missing or empty list skips all view building and goes straight to the final branch.
        if (array != null && array.length() > 0)
        {
            LinearLayout bannersLayout = new LinearLayout(activity);
            bannersLayout.setOrientation(LinearLayout.HORIZONTAL);
            // A horizontal row as wide as its parent, with one child per banner entry; the pager
            // or static container hosts it later.
            bannersLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout indicator = (LinearLayout)view.findViewById(R.id.banner_indicator);
            // The indicator starts hidden and is shown only once some entry has a URL or text to
            // display.
            indicator.setVisibility(View.GONE);
            // The transition animates children as they change and lasts the platform's short
            // animation time. CHANGING animations are enabled only when hasJellyBean is true.
            if (Utilities.hasHoneycomb())
            {
                LayoutTransition transition = new LayoutTransition();
                transition.setDuration(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
                if (Utilities.hasJellyBean())
                {
                    transition.enableTransitionType(LayoutTransition.CHANGING);
                }
                bannersLayout.setLayoutTransition(transition);
            }
            if (array.length() == 0 && fragment != null)
            {
                ((AppsBuilderFragment)fragment).setBannerLoad();
            } else
            {
                // Set once any image banner is present; the banners then go into the scrolling pager
                boolean hasImage = false;
                for (int i = 0; i < array.length(); i++)
                {
                    // Inflated with the row as parent for its layout params but attached by hand,
                    // so the item is added even when its JSON entry is then skipped.
                    View v = activity.getLayoutInflater().inflate(R.layout.banneritem, bannersLayout, false);
                    bannersLayout.addView(v);
                    v.setClickable(true);
                    JSONObject banner = null;
                    try
                    {
                        banner = (JSONObject)array.get(i);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    if (banner == null)
                    {
                        continue;
                    }
                    // Entries default to image. Any other type takes the WebView path, even one
                    // that is neither text nor web.
                    String type = banner.optString("type", "image");
                    if (type.equalsIgnoreCase("image"))
                    {
                        final ImageView imageView = (ImageView)v.findViewById(R.id.bannerImage);
                        imageView.setVisibility(View.VISIBLE);
                        if (shadow)
                        {
                            v.findViewById(R.id.bannerShadow).setVisibility(View.VISIBLE);
                        }
                        String url = banner.optString("url");
                        // A missing or empty URL leaves an empty image slot, yet the entry still
                        // counts as an image banner.
                        if (!TextUtils.isEmpty(url))
                        {
                            indicator.setVisibility(View.VISIBLE);
                            AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {

                                public void onErrorResponse(VolleyError error)
                                {
                                }

                                // Volley may call this first with an immediate container whose
                                // bitmap is null and again when the download ends, so only
                                // non-null bitmaps are used. Errors are ignored and leave the slot
                                // blank.
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                                {
                                    if (response.getBitmap() != null)
                                    {
                                        Bitmap bitmap = response.getBitmap();
                                        Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        display.getMetrics(metrics);
                                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                        // Scales the bitmap against the screen width in pixels,
                                        // read from the display metrics.
                                        Bitmap resized = Utilities.resizeBitmap(bitmap, metrics.widthPixels);
                                        final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), resized);
                                        // Posted to the ImageView so the background is set on the
                                        // UI thread; the fade-in animation runs only on the
                                        // hasJellyBean branch.
                                        imageView.post(new Runnable() {

                                            public void run()
                                            {
                                                if (Utilities.hasJellyBean())
                                                {
                                                    imageView.setBackground(drawable);
                                                    Utilities.showContentAnimation(activity, imageView, null);
                                                } else
                                                {
                                                    imageView.setBackgroundDrawable(drawable);
                                                }
                                                // Each loaded image reports to the fragment again,
                                                // here behind an instanceof check.
                                                if (fragment != null && (fragment instanceof AppsBuilderFragment))
                                                {
                                                    ((AppsBuilderFragment)fragment).setBannerLoad();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        hasImage = true;
                    } else
                    {
                        AppsBuilderApplication application = (AppsBuilderApplication)activity.getApplication();
                        WebView webView = (WebView)v.findViewById(R.id.bannerWebView);
                        webView.setVisibility(View.VISIBLE);
                        webView.setBackgroundColor(Color.TRANSPARENT);
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        Utilities.setWebViewOptions(activity, activity, webView, null, null);
                        // Height is a percentage of the host view's current height, default 20: a
                        // view 600 pixels tall gives 20 * 600 / 100 = 120 pixels. Multiplying
                        // first keeps integer division from dropping the value to zero. Width
                        // copies the host view's width, so both are 0 before that view is laid
                        // out.
                        int height = (banner.optInt("height", 20) * view.getHeight()) / 100;
                        v.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), height));
                        if (type.equalsIgnoreCase("text"))
                        {
                            String text = banner.optString("txt");
                            if (!TextUtils.isEmpty(text))
                            {
                                indicator.setVisibility(View.VISIBLE);
                                // txt holds Base64 HTML, decoded with the platform default charset
                                // and loaded with the app server as base URL, so relative links
                                // resolve there. History is cleared after the data load.
                                String html = new String(Base64.decode(text, Base64.DEFAULT));
                                webView.loadDataWithBaseURL(application.getServer(), html, "text/html", "utf-8", null);
                                webView.clearHistory();
                            }
                        } else
                        if (type.equalsIgnoreCase("web"))
                        {
                            String url = banner.optString("url");
                            if (!TextUtils.isEmpty(url))
                            {
                                indicator.setVisibility(View.VISIBLE);
                                if (url.startsWith("/"))
                                {
                                    url = application.getServer() + "/" + url;
                                }
                                if (Uri.parse(url).isRelative())
                                {
                                    url = "http://" + url;
                                }
                                // Wraps the URL in an iframe of the computed pixel height and full
                                // width, with margins and padding removed.
                                webView.loadDataWithBaseURL(application.getServer(), "<html><body style=\"margin:0 0 0 0; padding:0 0 0 0;\"><iframe src='" + url + "' style='margin:0;padding:0;' frameborder='0' allowfullscreen height='" + height + "px' width='100%'></iframe></body></html>", "text/html", "utf-8", null);
                            }
                        }
                        // Web and text banners report to the fragment right away, without waiting
                        // for their content to finish loading.
                        if (fragment != null)
                        {
                            ((AppsBuilderFragment)fragment).setBannerLoad();
                        }
                    }
                }
                ViewGroup container;
                // One image banner is enough to put the whole row, web banners included, into the
                // swiping pager.
                if (hasImage)
                {
                    final ViewPagerCompatHorizontalScrollView scrollView = (ViewPagerCompatHorizontalScrollView)view.findViewById(R.id.banner_scroll);
                    scrollView.setBanner(true);
                    // Auto-rotation is set up only when there is more than one entry.
                    if (array.length() > 1)
                    {
                        // Rotate the banners automatically, until they leave the window (their page is gone)
                        final Timer timer = new Timer();
                        // Cancelling on detach stops the timer thread once the pager leaves the
                        // window. A cancelled Timer cannot be rescheduled and the attach callback
                        // does nothing, so a re-attached pager stays still.
                        scrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                            public void onViewAttachedToWindow(View v)
                            {
                            }

                            public void onViewDetachedFromWindow(View v)
                            {
                                timer.cancel();
                            }
                        });
                        // A TimerTask runs on the timer's own thread, so each tick posts the
                        // scroll step to the view. The first step comes after 3 seconds, then one
                        // every 5 seconds.
                        timer.schedule(new TimerTask() {

                            public void run()
                            {
                                view.post(new Runnable() {

                                    public void run()
                                    {
                                        scrollView.animation();
                                    }
                                });
                            }
                        }, 3000L, 5000L);
                    }
                    // The indicator gets one page per array entry, counting skipped and non-image
                    // entries too.
                    scrollView.setPageIndicator(indicator, array.length());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Pinned to the top of its RelativeLayout parent, at full width and content
                    // height.
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    scrollView.setLayoutParams(params);
                    scrollView.setVisibility(View.VISIBLE);
                    container = scrollView;
                } else
                {
                    container = (ViewGroup)view.findViewById(R.id.banner_static);
                    container.setVisibility(View.VISIBLE);
                }
                // The row is added after all children are inflated; image downloads and WebView
                // content fill it in later.
                container.addView(bannersLayout);
                // Reports once more after the row is in place, so the fragment is told even when
                // every entry is an image whose download has not finished.
                if (fragment != null)
                {
                    ((AppsBuilderFragment)fragment).setBannerLoad();
                }
            }
        } else
        if (fragment != null)
        {
            ((AppsBuilderFragment)fragment).setBannerLoad();
        }
    }
}
