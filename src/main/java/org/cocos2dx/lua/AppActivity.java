package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.classes.BadamBaseActivity;
import org.cocos2dx.lua.badam.BadamPayHelper;

public class AppActivity extends BadamBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BadamPayHelper.initializeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BadamPayHelper.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BadamPayHelper.getInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        BadamPayHelper.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BadamPayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
