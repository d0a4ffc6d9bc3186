package com.fenrivio;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.graphics.Bitmap;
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

    final JSONObject banners;
    final Activity activity;
    final JSONObject layoutOption;
    final View view;
    final Fragment fragment;

    BannersRunnable(JSONObject jsonobject, Activity activity1, JSONObject jsonobject1, View view1, Fragment fragment1)
    {
        banners = jsonobject;
        activity = activity1;
        layoutOption = jsonobject1;
        view = view1;
        fragment = fragment1;
    }

    public void run()
    {
        JSONArray array;
        boolean shadow;
        if (banners != null)
        {
            shadow = banners.optBoolean("shadow", false);
            int i = activity.getResources().getConfiguration().orientation;
            if (i == 1)
            {
                array = banners.optJSONArray("portrait");
            } else
            if (i == 2)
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
        if (array != null && array.length() > 0)
        {
            LinearLayout linearlayout = new LinearLayout(activity);
            linearlayout.setOrientation(0);
            linearlayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            LinearLayout linearlayout1 = (LinearLayout)view.findViewById(R.id.banner_indicator);
            linearlayout1.setVisibility(8);
            if (Utilities.hasHoneycomb())
            {
                LayoutTransition layouttransition = new LayoutTransition();
                layouttransition.setDuration(activity.getResources().getInteger(android.R.integer.config_shortAnimTime));
                if (Utilities.hasJellyBean())
                {
                    layouttransition.enableTransitionType(4);
                }
                linearlayout.setLayoutTransition(layouttransition);
            }
            if (array.length() == 0 && fragment != null)
            {
                ((AppsBuilderFragment)fragment).setBannerLoad();
            } else
            {
                // Set once any image banner is present; the banners then go into the scrolling pager
                boolean flag = false;
                for (int i = 0; i < array.length(); i++)
                {
                    View v = activity.getLayoutInflater().inflate(R.layout.banneritem, linearlayout, false);
                    linearlayout.addView(v);
                    v.setClickable(true);
                    JSONObject jsonobject = null;
                    try
                    {
                        jsonobject = (JSONObject)array.get(i);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                    if (jsonobject == null)
                    {
                        continue;
                    }
                    String s = jsonobject.optString("type", "image");
                    if (s.equalsIgnoreCase("image"))
                    {
                        final ImageView imageview = (ImageView)v.findViewById(R.id.bannerImage);
                        imageview.setVisibility(0);
                        if (shadow)
                        {
                            v.findViewById(R.id.bannerShadow).setVisibility(0);
                        }
                        String s1 = jsonobject.optString("url");
                        if (!TextUtils.isEmpty(s1))
                        {
                            linearlayout1.setVisibility(0);
                            AppsBuilderApplication.getImageLoader(activity).get(s1, new ImageLoader.ImageListener() {

                                public void onErrorResponse(VolleyError volleyerror)
                                {
                                }

                                public void onResponse(ImageLoader.ImageContainer imagecontainer, boolean isImmediate)
                                {
                                    if (imagecontainer.getBitmap() != null)
                                    {
                                        Bitmap bitmap = imagecontainer.getBitmap();
                                        Display display = ((WindowManager)activity.getSystemService("window")).getDefaultDisplay();
                                        DisplayMetrics displaymetrics = new DisplayMetrics();
                                        display.getMetrics(displaymetrics);
                                        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                        Bitmap bitmap1 = Utilities.resizeBitmap(bitmap, displaymetrics.widthPixels);
                                        final BitmapDrawable bitmapdrawable = new BitmapDrawable(activity.getResources(), bitmap1);
                                        imageview.post(new Runnable() {

                                            public void run()
                                            {
                                                if (Utilities.hasJellyBean())
                                                {
                                                    imageview.setBackground(bitmapdrawable);
                                                    Utilities.showContentAnimation(activity, imageview, null);
                                                } else
                                                {
                                                    imageview.setBackgroundDrawable(bitmapdrawable);
                                                }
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
                        flag = true;
                    } else
                    {
                        AppsBuilderApplication application = (AppsBuilderApplication)activity.getApplication();
                        WebView webview = (WebView)v.findViewById(R.id.bannerWebView);
                        webview.setVisibility(0);
                        webview.setBackgroundColor(0);
                        webview.setLayerType(1, null);
                        Utilities.setWebViewOptions(activity, activity, webview, null, null);
                        int j = (jsonobject.optInt("height", 20) * view.getHeight()) / 100;
                        v.setLayoutParams(new LinearLayout.LayoutParams(view.getWidth(), j));
                        if (s.equalsIgnoreCase("text"))
                        {
                            String s1 = jsonobject.optString("txt");
                            if (!TextUtils.isEmpty(s1))
                            {
                                linearlayout1.setVisibility(0);
                                String s2 = new String(Base64.decode(s1, 0));
                                webview.loadDataWithBaseURL(application.getServer(), s2, "text/html", "utf-8", null);
                                webview.clearHistory();
                            }
                        } else
                        if (s.equalsIgnoreCase("web"))
                        {
                            String s1 = jsonobject.optString("url");
                            if (!TextUtils.isEmpty(s1))
                            {
                                linearlayout1.setVisibility(0);
                                if (s1.startsWith("/"))
                                {
                                    s1 = application.getServer() + "/" + s1;
                                }
                                if (Uri.parse(s1).isRelative())
                                {
                                    s1 = "http://" + s1;
                                }
                                webview.loadDataWithBaseURL(application.getServer(), "<html><body style=\"margin:0 0 0 0; padding:0 0 0 0;\"><iframe src='" + s1 + "' style='margin:0;padding:0;' frameborder='0' allowfullscreen height='" + j + "px' width='100%'></iframe></body></html>", "text/html", "utf-8", null);
                            }
                        }
                        if (fragment != null)
                        {
                            ((AppsBuilderFragment)fragment).setBannerLoad();
                        }
                    }
                }
                ViewGroup viewgroup;
                if (flag)
                {
                    final ViewPagerCompatHorizontalScrollView scrollview = (ViewPagerCompatHorizontalScrollView)view.findViewById(R.id.banner_scroll);
                    scrollview.setBanner(true);
                    if (array.length() > 1)
                    {
                        // Rotate the banners automatically, until they leave the window (their page is gone)
                        final Timer timer = new Timer();
                        scrollview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                            public void onViewAttachedToWindow(View v)
                            {
                            }

                            public void onViewDetachedFromWindow(View v)
                            {
                                timer.cancel();
                            }
                        });
                        timer.schedule(new TimerTask() {

                            public void run()
                            {
                                view.post(new Runnable() {

                                    public void run()
                                    {
                                        scrollview.animation();
                                    }
                                });
                            }
                        }, 3000L, 5000L);
                    }
                    scrollview.setPageIndicator(linearlayout1, array.length());
                    RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(-1, -2);
                    layoutparams.addRule(10);
                    scrollview.setLayoutParams(layoutparams);
                    scrollview.setVisibility(0);
                    viewgroup = scrollview;
                } else
                {
                    viewgroup = (ViewGroup)view.findViewById(R.id.banner_static);
                    viewgroup.setVisibility(0);
                }
                viewgroup.addView(linearlayout);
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
