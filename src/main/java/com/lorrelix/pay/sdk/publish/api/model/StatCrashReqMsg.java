/*
 * Crash report body. Note that the uuid field is serialized under the key openid, not uuid.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StatCrashReqMsg implements Serializable{
    @SerializedName("appid")
    public String appId;

    @SerializedName("openid")
    public String uuid;

    @SerializedName("msg")
    public String msg;
}
