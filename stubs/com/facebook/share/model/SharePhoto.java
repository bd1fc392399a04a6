// Stand-in for the Facebook SDK (com.facebook.android:facebook-share, a sharing service not rebuilt here):
// one photo to share.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap mBitmap;

    private SharePhoto(Builder builder) {
        mBitmap = builder.mBitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public static final class Builder {
        private Bitmap mBitmap;

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
