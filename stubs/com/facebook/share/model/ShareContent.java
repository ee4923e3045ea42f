// Stand-in for the Facebook SDK's share content: the link or the media files to share, as Uris.
package com.facebook.share.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareContent {
    private final ArrayList<Uri> uris;

    protected ShareContent(List<Uri> uris) {
        this.uris = new ArrayList<>(uris);
    }

    public ArrayList<Uri> getUris() {
        return uris;
    }
}
