// Stand-in for the Facebook SDK's link share content.
package com.facebook.share.model;

import android.net.Uri;

import java.util.Collections;

public class ShareLinkContent extends ShareContent {
    public ShareLinkContent(Uri link) {
        super(Collections.singletonList(link));
    }
}
