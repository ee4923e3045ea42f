package com.lorrelix.pay.sdk.publish.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * The order the server made: its id, the SDK that pays it and that SDK's parameters.
 */
public class OrderCreateRspMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("order_id")
    public String orderId;

    @SerializedName("sdk_type")
    public int sdkType;

    @SerializedName("sdk_info")
    public Map<String, String> sdkInfo;
}
