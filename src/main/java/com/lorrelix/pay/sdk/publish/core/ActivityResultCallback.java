/*
 * Receives the activity results that PayCore forwards while this callback is set.
 */
package com.lorrelix.pay.sdk.publish.core;

import android.content.Intent;

public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
