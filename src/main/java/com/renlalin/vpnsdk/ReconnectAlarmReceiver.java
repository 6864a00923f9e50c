/*
 * Chains three asynchronous SDK commands: a status query, a disconnect issued from the query's
 * callback, and a connect issued from the disconnect's callback using server settings carried in
 * the alarm intent.
 */
package com.renlalin.vpnsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.OVS_ERR_OK;

/**
 * Restarts the VPN on an alarm, only when the SDK is initialized and status reports connected.
 */
public class ReconnectAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VPNSDK.isInitialized())
            return;
        VPNSDK.CmdProc(OVS_CMD_GET_STATUS, (result, errorCode, data) -> {
            // A failed status query, data that is not a map, or a missing or non-integer
            // VPN_Status each end the chain without any further command.
            if (errorCode != OVS_ERR_OK)
                return;
            if (data instanceof Map && ((Map<?, ?>) data).containsKey("VPN_Status")) {
                final Object vpnStatus = ((Map<?, ?>) data).get("VPN_Status");
                if (vpnStatus instanceof Integer && (int)vpnStatus == VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTED) {
                    // The connect follows the disconnect whatever the disconnect's result, and it
                    // passes no callback. Missing ipv6_leak and killSwitch extras default to 1.
                    VPNSDK.CmdProc(OVS_CMD_DISCONNECT, (result1, errorCode1, data1) -> {
                        VPNSDK.CmdProc(OVS_CMD_CONNECT, null,
                                    intent.getStringExtra("serverName"),
                                    intent.getStringExtra("serverProtocol"),
                                    intent.getStringExtra("serverPort"),
                                    intent.getIntExtra("ipv6_leak", 1),
                                    intent.getIntExtra("killSwitch", 1)
                            );
                    });
                }
            }
        });
    }
}
