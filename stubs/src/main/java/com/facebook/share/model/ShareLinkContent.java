// Stand-in for the Facebook SDK's login and sharing (a sign-in service that is not rebuilt):
// a link to share.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {
    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        contentUrl = builder.contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public static class Builder {
        private Uri contentUrl;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
