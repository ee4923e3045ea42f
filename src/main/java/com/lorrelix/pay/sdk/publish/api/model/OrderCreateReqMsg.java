/*
 * Gson maps each public field to the key named in its annotation. The private version field has no
 * setter, so its only value is the "150.0" set in the constructor, the same text PayWayInfoReqMsg
 * sets. The boxed Integer fields stay null until assigned, and Gson leaves null fields out of the
 * output by default.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 生成订单的参数
 */
public class OrderCreateReqMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("appid")
    public String appid;

    @SerializedName("sub_appid")
    public String subAppId;

    /**
     * The timestamp is a primitive int, so it is always serialized, as 0 if nobody sets it.
     */
    @SerializedName("ts")
    public int ts;

    @SerializedName("sign")
    public String sign;

    @SerializedName("amount")
    public Integer amount;

    @SerializedName("user_data")
    public String userData;

    @SerializedName("pay_type")
    public Integer payType;

    @SerializedName("goods_name")
    public String goodsName;

    @SerializedName("app_order")
    public String appOrder;

    @SerializedName("sdks")
    public List<Integer> sdks;

    /**
     * As a primitive boolean, forceCash is always sent and defaults to false.
     */
    @SerializedName("force_cash")
    public boolean forceCash;

    @SerializedName("real_amount")
    public Integer realAmount;

    @SerializedName("goods_id")
    public Integer goodsId;

    @SerializedName("lang")
    public String lang;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("version")
    private String sdkVersion;

    public OrderCreateReqMsg() {
        sdkVersion = "150.0";
    }
}
