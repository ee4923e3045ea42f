/*
 * Holds a single pay listener: loadPayListener replaces it with a new PayListenerImpl,
 * attachListener replaces it with the given one, and needReload is true while no listener is held.
 */
package com.lorrelix.pay.sdk.library;

import android.content.Context;

import com.lorrelix.pay.sdk.publish.PayListenerImpl;

/**
 * Loads the pay listener that BadamSdk forwards to.
 */
class InnerSdk {
    private PayListener mListener;

    PayListener loadPayListener(Context context) {
        mListener = new PayListenerImpl();
        return mListener;
    }

    boolean needReload() {
        return mListener == null;
    }

    void attachListener(PayListener listener, boolean reload) {
        mListener = listener;
    }
}
