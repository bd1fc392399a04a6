// Stand-in for the Facebook SDK (com.facebook.android:facebook-share, a sharing service not rebuilt here):
// what every shared content carries (hashtag, page, place, people, ref).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ShareContent<P extends ShareContent<P, E>, E extends ShareContent.Builder<P, E>> {
    private final ShareHashtag mShareHashtag;
    private final String mPageId;
    private final String mPlaceId;
    private final String mRef;
    private final List<String> mPeopleIds;

    protected ShareContent(Builder<P, E> builder) {
        mShareHashtag = builder.mShareHashtag;
        mPageId = builder.mPageId;
        mPlaceId = builder.mPlaceId;
        mRef = builder.mRef;
        mPeopleIds = Collections.unmodifiableList(new ArrayList<>(builder.mPeopleIds));
    }

    public ShareHashtag getShareHashtag() {
        return mShareHashtag;
    }

    public String getPageId() {
        return mPageId;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String getRef() {
        return mRef;
    }

    public List<String> getPeopleIds() {
        return mPeopleIds;
    }

    public abstract static class Builder<P extends ShareContent<P, E>, E extends Builder<P, E>> {
        private ShareHashtag mShareHashtag;
        private String mPageId;
        private String mPlaceId;
        private String mRef;
        private List<String> mPeopleIds = new ArrayList<>();

        @SuppressWarnings("unchecked")
        private E self() {
            return (E) this;
        }

        public E setShareHashtag(ShareHashtag shareHashtag) {
            mShareHashtag = shareHashtag;
            return self();
        }

        public E setPageId(String pageId) {
            mPageId = pageId;
            return self();
        }

        public E setPlaceId(String placeId) {
            mPlaceId = placeId;
            return self();
        }

        public E setRef(String ref) {
            mRef = ref;
            return self();
        }

        public E setPeopleIds(List<String> peopleIds) {
            mPeopleIds = peopleIds == null ? new ArrayList<String>() : peopleIds;
            return self();
        }

        public abstract P build();
    }
}
