// Stand-in for the Facebook SDK (com.facebook.android:facebook-share, a sharing service not rebuilt here):
// "shows" the content and reports success (a local post id) to the registered callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.LocalFacebookAccount;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog implements Sharer {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    public static final int DEFAULT_REQUEST_CODE = 64207;
    private static int sPostCount;

    private final Activity mActivity;
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        registerCallback(callbackManager, callback, DEFAULT_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback, int requestCode) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, callback);
        mCallback = callback;
    }

    /** Every content type can be shown by this stand-in. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    /** Photo content without photos is an error, like an invalid share. */
    public void show(final ShareContent content, Mode mode) {
        // The mode is ignored and no dialog is shown; the real one uses the mode to choose the
        // native, web or feed dialog.
        final FacebookCallback<Sharer.Result> callback = mCallback;
        // Without a registered callback nothing happens; the real dialog still opens.
        if (callback == null) {
            return;
        }
        final boolean empty = content instanceof SharePhotoContent && ((SharePhotoContent) content).getPhotos().isEmpty();
        final String postId;
        synchronized (ShareDialog.class) {
            AccessToken token = AccessToken.getCurrentAccessToken();
            postId = (token != null ? token.getUserId() : LocalFacebookAccount.id()) + "_" + (++sPostCount);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (empty) {
                    callback.onError(new FacebookException("Must specify at least one Photo in SharePhotoContent."));
                } else {
                    callback.onSuccess(new Sharer.Result(postId));
                }
            }
        });
    }
}
