/*
 * Gson writes these fields under the keys appid, build_time and sdks. buildTime already has a
 * fixed default text, so a caller only needs to fill appid and the list of sdk type codes.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Config页需要提交的参数
 */
@SuppressWarnings("unused")
public class AppConfigReqMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("appid")
    public String appid;

    @SerializedName("build_time")
    public String buildTime = "2021-05-12 11:11:25";

    @SerializedName("sdks")
    public List<Integer> sdks;
}
