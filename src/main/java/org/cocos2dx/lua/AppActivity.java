package org.cocos2dx.lua;

import org.cocos2dx.lib.classes.BadamBaseActivity;

public class AppActivity extends BadamBaseActivity {
}
