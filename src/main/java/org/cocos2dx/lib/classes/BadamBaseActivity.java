/*
 * Lets other code follow the activity's lifecycle without subclassing it. After the base class
 * handles each event, the activity fires the CommonUtils callbacks for the matching key and passes
 * on the event's own arguments.
 */
package org.cocos2dx.lib.classes;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CommonUtils;

/**
 * The game activity. Its lifecycle events reach the listeners registered in CommonUtils under
 * "AppActivity-*" keys.
 */
public class BadamBaseActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate, unlike the callbacks, which all run after the base
        // handling.
        NotchHelper.setNotchSupport(this);
        super.onCreate(savedInstanceState);
        // onCreate listeners get the activity itself; the other keys get the event's arguments.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onCreate", this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onNewIntent", intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onActivityResult", requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onRequestPermissionsResult", requestCode, permissions, grantResults);
    }
}
