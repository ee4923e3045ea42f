// Stand-in for the Facebook SDK's media share content.
package com.facebook.share.model;

import android.net.Uri;

import java.util.List;

public class ShareMediaContent extends ShareContent {
    public ShareMediaContent(List<Uri> media) {
        super(media);
    }
}
