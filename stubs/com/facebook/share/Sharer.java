// Stand-in for the Facebook SDK (com.facebook.android:facebook-share, a sharing service not rebuilt here):
// something that shares content and reports a Result.
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
