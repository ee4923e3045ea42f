/*
 * A lazily created singleton that keeps a processor for each sdk type in a SparseArray. It also
 * keeps two lists: mSupportSdks records every registered type, and mBothSdks records types usable
 * locally, meaning processors whose onlyLocal is true or that initSdk set up successfully.
 * getInstance registers two WebViewSdkProcessors, for types 3 and 19, and then loads sibling
 * classes by name through reflection. The application-level init and the three lifecycle methods
 * pass the call on to every stored processor.
 */
package com.lorrelix.pay.sdk.publish.inner.sdkprocessor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.SparseArray;

import com.lorrelix.pay.sdk.library.utils.Logger;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class SdkProcessorManager {
    private volatile static SdkProcessorManager sInstance;
    private SparseArray<ISdkProcessor> mProcessors;
    private List<Integer> mBothSdks; // 本地可以处理的sdk的类型
    private List<Integer> mSupportSdks; // 已注册的sdk类型
    /**
     * Counts initSdk calls so that only the first call passes firstInit as true to a processor.
     */
    private int initCnt = 0;

    private SdkProcessorManager() {
        mProcessors = new SparseArray<>();
        mBothSdks = new ArrayList<>();
        mSupportSdks = new ArrayList<>();
    }

    /**
     * Adds a type to mBothSdks at most once. A DEFAULT_SDK type skips the duplicate check and is
     * always appended.
     */
    private void add2Both(ISdkProcessor processor) {
        if (processor == null) return;

        int sdkType = processor.getSdkType();
        if (sdkType != AbstractSdkProcessor.DEFAULT_SDK) {
            for (int i = 0; i < mBothSdks.size(); i++) {
                // The stored Integer is unboxed to compare against the int, so this compares
                // values, not references.
                if (mBothSdks.get(i) == sdkType) {
                    return; // 已经添加则直接返回
                }
            }
        }
        mBothSdks.add(processor.getSdkType());
    }

    /**
     * Locked as a whole, so no caller sees the manager before its processors are registered.
     */
    public static synchronized SdkProcessorManager getInstance() {
        if (sInstance == null) {
            synchronized (SdkProcessorManager.class) {
                if (sInstance == null) {
                    sInstance = new SdkProcessorManager();
                    // Registration order matters here. SparseArray.put replaces any earlier
                    // processor with the same type, so a processor registered later under type 3
                    // or 19 would take over that key.
                    sInstance.registerProcessor(new WebViewSdkProcessor(3));
                    sInstance.registerProcessor(new WebViewSdkProcessor(19));
                    Logger.error(WebViewSdkProcessor.class.getName());
                    // 注册sdk
                    final String prefix = sInstance.getClass().getPackage().getName();
                    // Every name here is passed type 3, which selects the no-argument reflex call
                    // in register. TapPaymentProcessor reports its own type, 57, regardless of
                    // this argument.
                    register(prefix, "HPaySdkProcessor", 3);
                    register(prefix, "WxSdkProcessor", 3);
                    register(prefix, "SandMiniProcessor", 3);
                    register(prefix, "SandUpProcessor", 3);
                    register(prefix, "SandAliPayProcessor", 3);
                    register(prefix, "TapPaymentProcessor", 3);
                }
            }
        }
        return sInstance;
    }

    private static void register(String prefix, String name, int type) {
        String fullName = prefix + "." + name;

        Object o;
        // Only the value 3 selects the single-argument reflex. Any other value is passed on to
        // reflex as a second argument.
        if (type == 3) {
            o = CommonUtil.reflex(fullName);
        } else {
            o = CommonUtil.reflex(fullName, type);
        }

        // When reflex returns null or an object that is not an AbstractSdkProcessor, the name is
        // skipped without any error.
        if (o != null && o instanceof AbstractSdkProcessor) {
            sInstance.registerProcessor((AbstractSdkProcessor) o);
        }
    }

    private void registerProcessor(ISdkProcessor processor) {
        if (processor == null) return;

        // Registering the same type again replaces the map entry but adds the type to mSupportSdks
        // a second time, so that list can hold duplicates.
        mProcessors.put(processor.getSdkType(), processor);
        if (processor.getSdkType() != AbstractSdkProcessor.DEFAULT_SDK) {
            mSupportSdks.add(processor.getSdkType());
        }
        if (processor.onlyLocal()) {
            Logger.debug("on local sdk:" + processor.getClass().getSimpleName() + "," + processor.getSdkType());
            add2Both(processor);
        }
    }

    /**
     * Rebuilds mBothSdks from the only-local processors alone. Types that initSdk added are
     * dropped until initSdk runs for them again.
     */
    public void clearSdks() {
        mBothSdks.clear();
        final int cnt = mProcessors.size();
        for (int i = 0; i < cnt; ++i) {
            ISdkProcessor p = mProcessors.valueAt(i);
            if (p.onlyLocal())
                add2Both(p);
        }
    }

    public List<Integer> getBothSdks() {
        // Returns a copy, so callers cannot change the manager's list.
        return new ArrayList<>(mBothSdks);
    }

    public ISdkProcessor getProcessor(int type) {
        if (mProcessors == null) return null;
        return mProcessors.get(type);
    }

    public List<Integer> getSupportSdk() {
        // Returns the live list, unlike getBothSdks, so any change a caller makes alters the
        // manager's own list.
        return mSupportSdks;
    }

    public void init(Application application) {
        final int cnt = mProcessors.size();
        for (int i = 0; i < cnt; ++i) {
            mProcessors.valueAt(i).init(application);
        }
    }

    public void initSdk(Activity activity, final AppSdkConfig appSdkConfig) {
        // A null appSdkConfig throws here. A type with no registered processor is ignored, but the
        // call is still counted.
        ISdkProcessor p = mProcessors.get(appSdkConfig.sdkType);
        if (p != null) {
            try {
                // The value is true only on the very first initSdk call, even if that call found
                // no processor for its type.
                boolean init = p.init(activity, appSdkConfig, initCnt == 0);
                if (init) {
                    add2Both(p);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initCnt++;
    }

    public void onDestroy(Context context) {
        final int cnt = mProcessors.size();
        for (int i = 0; i < cnt; ++i) {
            mProcessors.valueAt(i).onDestroy(context);
        }
    }

    public void onPause(Context context) {
        final int cnt = mProcessors.size();
        for (int i = 0; i < cnt; ++i) {
            mProcessors.valueAt(i).onPause(context);
        }
    }

    public void onResume(Context context) {
        final int cnt = mProcessors.size();
        for (int i = 0; i < cnt; ++i) {
            mProcessors.valueAt(i).onResume(context);
        }
    }
}
