// Stand-in for the Turing risk SDK: the installed package names the app hands to the SDK.
package com.obdarel.sdk.pri_mini;

import java.util.List;

public interface ITuringPkgProvider {
    List<String> getPkgs();
}
