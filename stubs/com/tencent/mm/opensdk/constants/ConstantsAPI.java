// Stand-in for the WeChat OpenSDK constants (billing service): the command type of a pay answer.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
