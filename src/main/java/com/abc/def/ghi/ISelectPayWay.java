/*
 * Declares the plug-in point for a payment-method picker. PayWay ties each supported method to a
 * numeric type code. An implementation of showSelectUi gets the amount, the product name, the
 * preferred methods and per-method strings, and reports the picked method through
 * OnSelectResult.startPay.
 */
package com.abc.def.ghi;

import android.app.Activity;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

/**
 * 选择支付方式接口
 */
public interface ISelectPayWay {
    enum PayWay {
        ALI_PAY(3), // 支付宝
        WE_CHAT_PAY(2), // 微信支付
        QQ_PAY(4), // QQ钱包支付
        UNION_PAY(5),// 银联支付
        SHORT_TERM_PAY(1),
        JD_PAY(6), // 京东支付
        BAZAAR(13),
        GOOGLE_PAY(14), // google支付
        TAP_PAY(17);

        /**
         * Lookup table from type code to constant. Static fields of an enum are initialized after
         * its constants, so every constant already exists when this block runs. A new constant
         * must also be registered here, or get() returns null for its code.
         */
        private static SparseArray<PayWay> mAllPayWays = new SparseArray<PayWay>() {
            {
                put(ALI_PAY.type, ALI_PAY);
                put(WE_CHAT_PAY.type, WE_CHAT_PAY);
                put(QQ_PAY.type, QQ_PAY);
                put(UNION_PAY.type, UNION_PAY);
                put(SHORT_TERM_PAY.type, SHORT_TERM_PAY);
                put(JD_PAY.type, JD_PAY);
                put(BAZAAR.type, BAZAAR);
                put(GOOGLE_PAY.type, GOOGLE_PAY);
                put(TAP_PAY.type, TAP_PAY);
            }
        };

        private int type;

        PayWay(int payWayType) {
            this.type = payWayType;
        }

        /**
         * Returns the constant registered for the code. For example, get(2) gives WE_CHAT_PAY,
         * while an unregistered code such as 7 gives null rather than an exception.
         */
        public static PayWay get(int type) {
            return mAllPayWays.get(type);
        }

        public int getType() {
            return type;
        }
    }

    void showSelectUi(Activity activity, int cashREMB, String productName,
            List<PayWay> preferredPayWays, Map<PayWay, String> subTypeMap, OnSelectResult listener);

    interface OnSelectResult {
        void startPay(PayWay payWay);
    }

}
