package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.classes.BadamBaseActivity;
import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.UploadHelper;

public class AppActivity extends BadamBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AvatarHelper.init(this);
        UploadHelper.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AvatarHelper.onActivityResult(requestCode, resultCode, data);
        UploadHelper.onActivityResult(requestCode, resultCode, data);
    }
}
