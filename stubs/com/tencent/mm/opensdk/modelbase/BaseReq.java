// Stand-in for the WeChat OpenSDK request base class (billing service).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
