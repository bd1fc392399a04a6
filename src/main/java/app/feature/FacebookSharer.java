/*
 * Wraps the Facebook SDK share dialog to post a captured picture of a view, and starts a Facebook
 * login instead when no access token exists. The constructor registers the caller's callback with
 * a CallbackManager, which only hears results if the host activity forwards onActivityResult here.
 */
package app.feature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import app.prefs.AppHelper;
import app.prefs.AppUtil;

import java.util.Arrays;

/**
 * 分享助手
 *
 */
public class FacebookSharer {

    public boolean hasShared = false;
    public boolean shareRequested = false;
    public boolean photoWasShared = false;
    public boolean wasCancelled = false;

    public Activity activity = null;

    public CallbackManager callbackManager;
    public ShareDialog shareDialog;

    public FacebookSharer(Activity activity, FacebookCallback<Sharer.Result> facebookCallback) {

        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this.activity);
        // The callback is tied to request code 16666, so only results arriving with that code
        // reach it.
        shareDialog.registerCallback(callbackManager, facebookCallback, 16666);
    }

    /**
     * Logged in means only that the SDK holds a current access token; its expiry is not checked
     * here.
     */
    public final boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requires a view that has been laid out: a zero width or height shows a toast and returns
     * without sharing. When not logged in, it only starts the login flow with the public_profile
     * permission, and nothing is shared in this call.
     */
    public void sharePhoto(View photoView) {

        // Set on every call, before the login check.
        shareRequested = true;

        if (isLoggedIn()) {
            if (photoView.getWidth() <= 0 || photoView.getHeight() <= 0) {
                if (!AppHelper.isActivityDestroyed(activity)) {
                    AppHelper.showToast(activity, "Oops! 目前無法分享，請稍後再試");
                }
                return;
            }

            Bitmap image = AppUtil.captureView(photoView);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag("#發票集點王")
                            .build())
                    .setPageId("YOUR_FACEBOOK_ID_1")
                    .setPlaceId("YOUR_FACEBOOK_ID_2")
                    .build();
            // Uses the native share dialog when it can show photo content, otherwise forces web
            // mode.
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                shareDialog.show(content);
            } else {
                shareDialog.show(content, ShareDialog.Mode.WEB);
            }
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        }
    }

}
