/*
 * Bridge activity that, whenever it is created or handed a new Intent, passes that Intent to the
 * BadamSdk singleton's onActivityResult with request code 20 and RESULT_OK, then closes itself.
 */
package com.lorrelix.pay.sdk.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrelix.pay.sdk.library.utils.Logger;

/**
 * 将收到的 Intent 转交给 SDK 的 onActivityResult 处理
 */

public class SandBridgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleResult(intent);
    }

    private void handleResult(final Intent intent) {
        // A null Intent returns before finish(), so the activity is not closed in that case.
        if (intent == null) {
            return;
        }
        Logger.error(intent.getData() + "");
        BadamSdk.getInstance()
                .onActivityResult(20, Activity.RESULT_OK,
                        intent);
        finish();
    }

}
