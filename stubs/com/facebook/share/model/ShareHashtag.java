// Stand-in for the Facebook SDK (com.facebook.android:facebook-share, a sharing service not rebuilt here):
// a hashtag attached to shared content.
package com.facebook.share.model;

public class ShareHashtag {
    private final String mHashtag;

    private ShareHashtag(Builder builder) {
        mHashtag = builder.mHashtag;
    }

    public String getHashtag() {
        return mHashtag;
    }

    public static class Builder {
        private String mHashtag;

        public Builder setHashtag(String hashtag) {
            mHashtag = hashtag;
            return this;
        }

        public ShareHashtag build() {
            return new ShareHashtag(this);
        }
    }
}
