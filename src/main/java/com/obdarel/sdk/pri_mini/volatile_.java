package com.obdarel.sdk.pri_mini;

import android.media.MediaDrm;
import android.os.Build;

import java.util.UUID;

public class volatile_ {
    // Returns "<uuid>:<device unique id>" for the given DRM scheme, or null if unavailable.
    public static String a(long uuidMsb, long uuidLsb) {
        String drmId = null;
        MediaDrm mediaDrm = null;
        try {
            // The two longs form the scheme UUID, with the high 64 bits first.
            UUID uuid = new UUID(uuidMsb, uuidLsb);
            mediaDrm = new MediaDrm(uuid);
            byte[] id = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            // An empty id leaves the result null, the same as any thrown failure.
            if (id.length != 0) {
                drmId = uuid + ":" + Melon.a(id);
            }
        } catch (Throwable ignored) {
        } finally {
            // Release runs on every path. Its own failure is swallowed so the result still
            // returns.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (mediaDrm != null) {
                        mediaDrm.release();
                    }
                } else {
                    if (mediaDrm != null) {
                        mediaDrm.release();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return drmId;
    }
}
