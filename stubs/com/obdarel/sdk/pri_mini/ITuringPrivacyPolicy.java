// Stand-in for the Turing risk SDK: asks the app whether the user agreed to the privacy policy.
package com.obdarel.sdk.pri_mini;

public interface ITuringPrivacyPolicy {
    boolean userAgreement();
}
