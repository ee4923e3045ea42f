package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.classes.BadamBaseActivity;

import lib.dorbetia.google.pay.GooglePayHelper;

public class AppActivity extends BadamBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePayHelper.initialize(this);
    }
}
