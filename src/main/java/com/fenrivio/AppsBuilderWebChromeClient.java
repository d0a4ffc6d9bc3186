/*
 * Connects a WebView's browser requests to native Android UI. JavaScript alert, confirm and prompt
 * calls and geolocation requests become AlertDialogs, and page progress is passed to the fragment.
 * HTML5 fullscreen video is either placed in the fragment's fullscreen container or handed to an
 * external player. File-chooser requests store the WebView's callback in a field, register this
 * client with the activity, and start a chooser activity under FILECHOOSER_REQUEST_CODE;
 * activityResult then delivers the chosen Uri and clears the callback. onShowCustomView records
 * the container and custom-view callback that onHideCustomView, onBackPressed and the MediaPlayer
 * listeners later use to restore the normal layout.
 */
package com.fenrivio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Field;

public class AppsBuilderWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    
    /**
     * Callback from the openFileChooser forms. It receives a single Uri and is nulled after one
     * delivery, so each chooser request is answered at most once.
     */
    private ValueCallback mUploadMessage;
    /**
     * Callback from onShowFileChooser. It receives a one-element array, or null when
     * activityResult gets a null uri.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    
    /**
     * May be null; every dialog method then declines or denies instead of building a dialog.
     */
    private Activity activity;
    /**
     * Set only when onShowCustomView receives a FrameLayout, and notified by onHideCustomView.
     */
    private CustomViewCallback callback;
    /**
     * Looked up on each onShowCustomView and kept so onHideCustomView can swap the same views
     * back.
     */
    private ViewGroup container;
    private Fragment fragment;

    /**
     * Passed to startActivityForResult by each chooser method so the chooser's result can be
     * matched to this client.
     */
    public static final int FILECHOOSER_REQUEST_CODE = 25;

    public AppsBuilderWebChromeClient(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * sets the result of the file chooser
     * 
     * @param uri the image uri result
     */
    public void activityResult(Uri uri) {
        // Both callbacks are checked so whichever chooser form is waiting gets the result. A null
        // uri reaches the array callback as null rather than as an empty array.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        }
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(uri != null ? new Uri[] {uri} : null);
            mFilePathCallback = null;
        }
    }

    /** handles back on the custom view */
    public boolean onBackPressed() {
        // Always reports the back press as handled, whether or not a custom view is showing.
        this.onHideCustomView();
        return true;
    }

    /** called when a video reaches the end */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        this.onHideCustomView();
    }

    /** called when a video has any error */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        mp.stop();
        this.onHideCustomView();
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Without an activity no dialog can be shown, so the origin is refused. The last false
        // means the decision is not retained for later requests.
        if (activity == null) {
            callback.invoke(origin, false, false);
            return;
        }

        // The dialog is not cancelable, so the callback is answered only through one of its two
        // buttons.
        new AlertDialog.Builder(activity)
        .setTitle(origin)
        .setMessage("Allow access to your location?")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, true, false);
            }
        })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.invoke(origin, false, false);
            }
        })
        .setCancelable(false)
        .create()
        .show();
    }

    /** called when the custom view goes off */
    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // Null when the custom view was not a FrameLayout, or none was shown yet.
        if (callback != null) callback.onCustomViewHidden();

        // Reverses the swap made on the hasKitKat path of onShowCustomView: normal content becomes
        // visible again and the fullscreen holder is hidden.
        if (activity != null && container != null) {
            container.findViewById(R.id.full_screen_view_container).setVisibility(View.VISIBLE);
            container.findViewById(R.id.full_screen_view).setVisibility(View.GONE);
        }
    }

    /** called when a JS alert is needed to be shown */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            // Returning false lets WebView use its default handling when there is no activity.
            return false;
        } else {
            // Not cancelable, so the pending JavaScript alert is released only by pressing OK.
            new AlertDialog.Builder(activity)
            .setTitle("")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            })
            .setCancelable(false)
            .create()
            .show();
            return true;
        }
    }

    /** called when a JS confirm pop up is needed */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (activity == null) {
            return false;
        } else {
            new AlertDialog.Builder(activity)
            .setTitle("")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            })
            .create()
            .show();
            return true;
        }
    }

    /** called when a JS prompt is needed to be shown */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        if (activity == null) {
            return false;
        } else {
            // Prefilled with defaultValue; OK returns whatever text is in it, which may be an
            // empty string.
            final EditText text = new EditText(activity);
            text.setText(defaultValue);

            new AlertDialog.Builder(activity)
            .setTitle("")
            .setMessage(message)
            .setView(text)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Editable value = text.getText();
                    result.confirm(value.toString());
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            })
            .create()
            .show();
            return true;
        }
    }

    /** called when video is prepared to start */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ((AppsBuilderFragmentWebView) fragment).setValue(newProgress);
        super.onProgressChanged(view, newProgress);
    }

    /** overrides html video playback on full screen mode */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // Requires the fragment's view to exist. The container is stored even when the view is not
        // a FrameLayout.
        container = (ViewGroup)fragment.getView().findViewById(R.id.full_view_container);

        // Only FrameLayout custom views are handled. Other views are ignored, and no callback is
        // recorded for them.
        if (view instanceof FrameLayout) {
            FrameLayout frame = (FrameLayout) view;
            this.callback = callback;

            // On this path the video frame is shown in-app. It is added at full size into
            // full_screen_view, and the normal container is hidden behind a black background.
            if (Utilities.hasKitKat() == true) {
                container.findViewById(R.id.full_screen_view_container).setVisibility(View.GONE);
                container.findViewById(R.id.full_screen_view).setVisibility(View.VISIBLE);

                ((ViewGroup) container.findViewById(R.id.full_screen_view)).addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.setBackgroundColor(Color.BLACK);
            } else {
                // Otherwise the video's Uri is read by reflection and opened in another app.
                Uri uri = null;
                if (Utilities.hasIceCream() == true) {
                    try {
                        // Reads the synthetic this$0 field, which holds the enclosing instance of
                        // the focused child. It then reads mUri, declared on that outer class's
                        // superclass.
                        Class<?> clazz = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                        Field field = clazz.getDeclaredField("this$0");
                        field.setAccessible(true);
                        Object object = field.get(frame.getFocusedChild());
                        field = field.getType().getSuperclass().getDeclaredField("mUri");
                        field.setAccessible(true);
                        uri = (Uri)field.get(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only a focused VideoView is searched; its private mUri field holds the
                    // source.
                    if (frame.getFocusedChild() instanceof VideoView) {
                        VideoView vv = (VideoView) frame.getFocusedChild();
                        try {
                            Field field = VideoView.class.getDeclaredField("mUri");
                            field.setAccessible(true);
                            uri = (Uri)field.get(vv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Any reflection failure or non-matching child leaves uri null, and nothing is
                // shown.
                if (uri == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                activity.startActivity(intent);
            }
        }
    }

    /** opens a chooser for images */
    public void openFileChooser(ValueCallback uploadMsg) {
        // Replaces any earlier unanswered callback, which then never receives a value. The
        // activity must be an AppsBuilderFragmentActivity for the cast below.
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        ((AppsBuilderFragmentActivity)activity).setCallback(this);
        // The result comes back to the activity under FILECHOOSER_REQUEST_CODE.
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_REQUEST_CODE);
    }

    /** opens a chooser for any file type */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // acceptType is not consulted; every file type is offered.
        intent.setType("*/*");

        ((AppsBuilderFragmentActivity)activity).setCallback(this);
        activity.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_REQUEST_CODE);
    }

    /** opens a chooser for any file type (the form Android 5 and later call) */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Calling the two-argument form with nulls sets mUploadMessage to null, so only the array
        // callback assigned next receives the result. fileChooserParams is not used. Returning
        // true tells WebView the callback will be invoked.
        openFileChooser(null, null);
        mFilePathCallback = filePathCallback;
        return true;
    }

    /** opens a chooser for images */
    public void openFileChooser(ValueCallback uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // acceptType and capture are not consulted; only images are offered.
        i.setType("image/*");

        ((AppsBuilderFragmentActivity)activity).setCallback(this);
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_REQUEST_CODE);
    }
}
