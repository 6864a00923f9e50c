package com.renlalin.vpnsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Restarts the VPN on an alarm, only when the SDK is initialized and status reports 2.
 */
public class ReconnectAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VPNSDK.isInitialized())
            return;
        // 5: query status; 4: stop; 3: start
        VPNSDK.CmdProc(5, (result, errorCode, data) -> {
            if (errorCode != 0)
                return;
            if (data instanceof Map && ((Map<?, ?>) data).containsKey("VPN_Status")) {
                final Object vpnStatus = ((Map<?, ?>) data).get("VPN_Status");
                if (vpnStatus instanceof Integer && (int)vpnStatus == 2) {
                    // Start is issued inside the stop callback so it runs after the stop
                    // completes.
                    VPNSDK.CmdProc(4, (result1, errorCode1, data1) -> {
                        // Server settings come from the alarm intent; ipv6_leak and killSwitch
                        // default to 1 when missing.
                        VPNSDK.CmdProc(3, null,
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
