// Stand-in for the Facebook SDK's settings: keeps the application id that login and share requests carry.
package com.facebook;

public final class FacebookSdk {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
