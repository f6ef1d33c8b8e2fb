/*
 * Events that XiPuSDK reports to the game; sdkagent's onCreate builds the one implementation.
 */
package com.valtavo.msdk.callback;

import java.util.HashMap;

public interface XiPuSDKCallback {
    void initFinish();

    /** openid, sign and timestamp as Strings, is_newuser as a Boolean. */
    void loginSuccess(HashMap<String, Object> resMaps);

    void paySuccess();

    void payFailure(String desc);

    void changeAccount();

    void identityInfo(int fcm_status, String time);

    void identityStatus(int status);

    void antiAddiction(String hour);

    void exit();
}
