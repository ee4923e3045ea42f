// Stand-in for the Facebook SDK's photo share content.
package com.facebook.share.model;

import android.net.Uri;

import java.util.List;

public class SharePhotoContent extends ShareContent {
    public SharePhotoContent(List<Uri> photos) {
        super(photos);
    }
}
