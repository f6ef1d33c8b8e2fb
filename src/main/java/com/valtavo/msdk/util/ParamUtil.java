/*
 * Device parameters: the OAID is made once, a random UUID, and kept in SharedPreferences, so every
 * later start of the SDK gives the same value.
 */
package com.valtavo.msdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtavo.msdk.config.XiPuConfigInfo;

import java.util.UUID;

public class ParamUtil {
    private static String oaid;

    /** Called by XiPuSDK.init: reads the stored id, or makes and stores one. */
    public static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences(XiPuConfigInfo.SDK_SP_NAME, Context.MODE_PRIVATE);
        oaid = sp.getString(XiPuConfigInfo.SP_DERVICE_ID, null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            sp.edit().putString(XiPuConfigInfo.SP_DERVICE_ID, oaid).apply();
        }
    }

    public static String getOaid() {
        return oaid;
    }
}
