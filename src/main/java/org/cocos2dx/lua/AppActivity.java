package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import lib.dorbetia.sharing.ShareUtil;

import org.cocos2dx.lib.classes.BadamBaseActivity;

import lib.dorbetia.google.pay.GooglePayHelper;

public class AppActivity extends BadamBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpecialInterfaces.init(this);
        SpecialInterfaces.activityOnCreate();
        ShareUtil.init();
        GooglePayHelper.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpecialInterfaces.activityOnResume();
    }

    @Override
    protected void onPause() {
        SpecialInterfaces.activityOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        SpecialInterfaces.activityOnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SpecialInterfaces.activityOnResult(requestCode, resultCode, data);
    }
}
