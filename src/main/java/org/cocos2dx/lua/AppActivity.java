package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import lib.dorbetia.sharing.ShareUtil;

import org.cocos2dx.lib.classes.BadamBaseActivity;
import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.UploadHelper;
import org.cocos2dx.lua.badam.BadamPayHelper;

import lib.dorbetia.google.pay.GooglePayHelper;

public class AppActivity extends BadamBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpecialInterfaces.init(this);
        SpecialInterfaces.activityOnCreate();
        ShareUtil.init();
        AvatarHelper.init(this);
        UploadHelper.init(this);
        GooglePayHelper.initialize(this);
        BadamPayHelper.initializeActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpecialInterfaces.activityOnResume();
        BadamPayHelper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        SpecialInterfaces.activityOnPause();
        super.onPause();
        BadamPayHelper.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        SpecialInterfaces.activityOnDestroy();
        BadamPayHelper.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SpecialInterfaces.activityOnResult(requestCode, resultCode, data);
        AvatarHelper.onActivityResult(requestCode, resultCode, data);
        UploadHelper.onActivityResult(requestCode, resultCode, data);
        BadamPayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
