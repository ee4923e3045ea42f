/*
 * Stand-in for the Cocos2d-x engine's renderer: it draws nothing and its surface counts as made.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
    public boolean isSurfaceCreated() {
        return true;
    }
}
