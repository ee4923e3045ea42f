// Stand-in for the Facebook SDK's video share content.
package com.facebook.share.model;

import android.net.Uri;

import java.util.Collections;

public class ShareVideoContent extends ShareContent {
    public ShareVideoContent(Uri video) {
        super(Collections.singletonList(video));
    }
}
