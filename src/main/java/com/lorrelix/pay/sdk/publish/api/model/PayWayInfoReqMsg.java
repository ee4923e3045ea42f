/*
 * Request body for asking which pay ways are available. The constructor fills operator, imsi and
 * version, and everything else arrives through setters. The one exception is the public timeStamp,
 * which callers assign directly. Gson serializes the private fields by their annotated keys, and
 * toString gives a readable dump of them.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.lorrelix.pay.sdk.publish.util.DeviceUtil;

import java.io.Serializable;
import java.util.List;

public class PayWayInfoReqMsg implements Serializable {
    @SerializedName("appid")
    private String appid;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("imsi")
    private String imsi;

    @SerializedName("version")
    private String sdkVersion;

    @SerializedName("sub_appid")
    private String subAppId;

    @SerializedName("amount")
    private int amount;

    @SerializedName("operator")
    private String operator;

    @SerializedName("sdks")
    private List<Integer> sdks;

    /**
     * Unlike the other fields, this one has no setter. It stays 0 unless a caller writes to it.
     */
    @SerializedName("ts")
    public int timeStamp;

    @SerializedName("sign")
    private String sign;

    @SerializedName("goods_name")
    private String goodsName;

    @SerializedName("user_data")
    private String userData;

    @SerializedName("app_order")
    private String appOrder;

    /**
     * Building this object needs a Context because the device operator lookup is done here, once,
     * when the object is created.
     */
    public PayWayInfoReqMsg(Context ctx) {
        operator = DeviceUtil.getOperator(ctx);
        imsi = DeviceUtil.getOperator(ctx);
        sdkVersion = "150.0";
    }

    /**
     * The first call stores the caller's list itself, not a copy, so later changes the caller
     * makes to that list show up in the request. Every later call clears that same stored list and
     * copies the new items into it. That also changes the list the first caller still holds, and
     * it throws if that list does not support clear.
     */
    public void addSdks(List<Integer> sdks) {
        if (this.sdks == null) {
            this.sdks = sdks;
        } else {
            this.sdks.clear();
            this.sdks.addAll(sdks);
        }
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setAppOrder(String appOrder) {
        this.appOrder = appOrder;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Prints every field except sdks, with each name followed by a colon. The last two labels use
     * the JSON key spelling rather than the field names. The sign value is included as it is.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("appid:");
        builder.append(appid);
        builder.append(", uuid:");
        builder.append(uuid);
        builder.append(", imsi:");
        builder.append(imsi);
        builder.append(", subAppId:");
        builder.append(subAppId);
        builder.append(", amount:");
        builder.append(amount);
        builder.append(", operator:");
        builder.append(operator);
        builder.append(", sdkVersion:");
        builder.append(sdkVersion);
        builder.append(", timeStamp:");
        builder.append(timeStamp);
        builder.append(", sign:");
        builder.append(sign);
        builder.append(", goodsName:");
        builder.append(goodsName);
        builder.append(", user_data:");
        builder.append(userData);
        builder.append(", app_order:");
        builder.append(appOrder);

        return builder.toString();
    }
}
