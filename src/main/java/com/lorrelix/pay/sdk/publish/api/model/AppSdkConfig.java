package com.lorrelix.pay.sdk.publish.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One SDK the server enables for the app.
 */
public class AppSdkConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("sdk_type")
    public int sdkType;
}
