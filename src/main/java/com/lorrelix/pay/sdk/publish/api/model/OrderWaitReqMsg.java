/*
 * Request body that names an order and a timeout. The sub-app id is read from DeviceUtil when the
 * object is constructed, not when it is serialized.
 */
package com.lorrelix.pay.sdk.publish.api.model;

import com.google.gson.annotations.SerializedName;
import com.lorrelix.pay.sdk.publish.util.DeviceUtil;

import java.io.Serializable;

public class OrderWaitReqMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("timeout")
    public Integer timeout;

    @SerializedName("sub_app_id")
    private String subApp = DeviceUtil.getSubAppId();
}
