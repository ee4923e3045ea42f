/*
 * Sends a new messaging token, in a message with a "token" field, to the function
 * global_on_fcm_token.
 */
package lib.dorbetia.firebase;

import org.cocos2dx.lib.classes.BadamLuaMessage;

public class FirebaseUtils {

    public static void onFcmToken(String token) {
        new BadamLuaMessage()
                .put("token", token)
                .func("global_on_fcm_token")
                .print()
                .send();
    }
}
