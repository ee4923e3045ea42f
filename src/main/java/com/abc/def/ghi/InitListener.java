/*
 * Called once when activity setup with the pay server ends.
 */
package com.abc.def.ghi;

public interface InitListener {
    void onInitResult(boolean success, int errorCode, String desc);
}
