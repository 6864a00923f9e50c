/*
 * Exposes a singleton command front end over SDKCore. Numbered commands arrive positionally
 * through CmdProc(int, ...) or as JSON through CmdProc(String), and each runs on a new thread in
 * executeCommand, which checks authorization, reads named parameters with processCommand and calls
 * SDKCore. Every result, whether immediate or from an asynchronous listener, goes through notify,
 * which posts to the main looper for the global callbacks and any one-shot per-command callback
 * waiting for that code. InitOVSCore must run first, because it stores the Context used for the
 * looper, system services and activity launches. Connect commands store the target in fields, then
 * start the tunnel directly or through VPNActivity once VPN permission is granted.
 */
package com.renlalin.vpnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.interfaces.AdblockListener;
import com.renlalin.vpnsdk.interfaces.AddClientListener;
import com.renlalin.vpnsdk.interfaces.AuthResultListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.ProductsListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.interfaces.ServerListListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.model.ProductInfo;
import com.renlalin.vpnsdk.rest.model.RecommendedProtocol;
import com.renlalin.vpnsdk.rest.model.ServerInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;

/**
 * All state lives in the one static instance, and the public static methods forward to it. Calling
 * the same InitOVSCore overload a second time therefore replaces the callback and Context stored
 * by the first call.
 */
public class VPNSDK {
    /**
     * Created during class initialization, before statusChangedListener and assoc are assigned.
     * The instance's own field initializers read neither of them, so nothing sees them while they
     * are still null.
     */
    private final static VPNSDK instance = new VPNSDK();
    // State levels: 0 - not connected, 1 and 2 - connecting, 3 - connected
    private final static ConnectStatusChangedListener statusChangedListener = state -> {
        if (instance.updateStateRequested) {
            int level;
            if (state.getLevel() == OpenVPNState.LEVEL_NOT_CONNECTED) {
                level = VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_DISCONNECTED;
            } else if (state.getLevel() == OpenVPNState.LEVEL_CONNECTED) {
                level = VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTED;
            } else {
                // Intermediate levels are refined by the state's text. For example, a connecting
                // state whose toString is "AUTH" gives a GET_STATUS answer with VPN_Status 5. Any
                // text not listed falls back to 1 (connecting).
                String stateMsg = state.toString();
                if ("AUTH".equals(stateMsg)) {
                    level = VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_AUTH;
                } else if ("ASSIGN_IP".equals(stateMsg)) {
                    level = VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_ASSIGNIP;
                } else if ("GET_CONFIG".equals(stateMsg)) {
                    level = VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_GETCONFIG;
                } else {
                    level = VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTING;
                }
            }
            instance.notify(OVS_NOTIFY_GET_STATUS, OVS_ERROR_CODES.OVS_ERR_OK,
                    instance.toMap("VPN_Status", level));
            // Cleared after the notify is posted, so one GET_STATUS request is answered by a
            // single state change. Changes after that go back to the plain notifications below.
            instance.updateStateRequested = false;
        } else {
            // Both connecting levels map to OVS_NOTIFY_VPN_CONNECTING. A level that matches no
            // case sends nothing.
            switch (state.getLevel()) {
                case OpenVPNState.LEVEL_NOT_CONNECTED: {
                    instance.notify(OVS_NOTIFY_VPN_DISCONNECTED,
                            OVS_ERROR_CODES.OVS_ERR_OK, null);
                }
                break;
                case OpenVPNState.LEVEL_CONNECTING_SERVER_NOT_REPLIED:
                case OpenVPNState.LEVEL_CONNECTING_SERVER_REPLIED: {
                    instance.notify(OVS_NOTIFY_VPN_CONNECTING,
                            OVS_ERROR_CODES.OVS_ERR_OK, null);
                }
                break;
                case OpenVPNState.LEVEL_CONNECTED: {
                    instance.notify(OVS_NOTIFY_VPN_CONNECTED,
                            OVS_ERROR_CODES.OVS_ERR_OK, null);
                }
                break;
            }
        }
    };
    /**
     * Values reported under the VPN_Status key of a GET_STATUS answer. The mapping in
     * statusChangedListener produces 0, 1, 2, 5, 6 and 7 only.
     */
    public static class VPN_NOTIFY_STATUS {
        public final static int VPN_NOTIFY_DISCONNECTED = 0;
        public final static int VPN_NOTIFY_CONNECTING = 1;
        public final static int VPN_NOTIFY_CONNECTED = 2;
        public final static int VPN_NOTIFY_AUTH = 5;
        public final static int VPN_NOTIFY_ASSIGNIP = 6;
        public final static int VPN_NOTIFY_GETCONFIG = 7;
    }
    /**
     * Pairs a caller's one-shot callback with the notification codes that complete it. An entry
     * stays in commandCallbacks from the moment CmdProc adds it until notify delivers to it.
     */
    private static class CommandCallback {
        CommandNotifyCB callback;
        /**
         * Shares the array held by the assoc entry and is only read.
         */
        Integer[] notifications;
        // The CmdProc thread that runs the command: its generic OVS_NOTIFY_UNKNOWN answer (refused
        // or failed) is this command's result too.
        Thread thread;

        public CommandCallback(CommandNotifyCB callback, Integer[] notifications) {
            this.callback = callback;
            this.notifications = notifications;
        }
    }

    /**
     * Request codes for the VPN permission flow. Each one travels to VPNActivity as the "VPN"
     * extra, comes back as onActivityResult's requestCode and selects the start method to run. 999
     * is also the default when the extra is absent, as on the OpenVPN connect path.
     */
    private final static int VPN_REQUEST = 999;
    private final static int VPN_IPSEC_REQUEST = 998;
    private final static int VPN_SHADOWSOCKS_REQUEST = 997;
    private final static int VPN_WITH_CONFIG_REQUEST = 996;
    private final static int VPN_WIREGUARD_REQUEST = 995;
    private final static int VPN_NP_REQUEST = 994;
    private final static int VPN_XR_REQUEST = 993;

    /**
     * Pending per-command callbacks, shared between CmdProc threads and the main thread that runs
     * notify. Every access synchronizes on the list itself.
     */
    private final List<CommandCallback> commandCallbacks = new ArrayList<>();
    private Context mContext;
    /**
     * Global receivers set by the two InitOVSCore overloads. Both may be set at the same time, and
     * each one gets every notification.
     */
    private OVSNotifyCB callback;
    private CommandNotifyCB commandCallback;
    /**
     * Set by GET_STATUS so that statusChangedListener turns the next state change into the status
     * answer.
     */
    private boolean updateStateRequested = false;
    /**
     * Chooses which tunnel OVS_CMD_CONNECT and CHANGE_VPN_SERVER start. SET_VPN_TYPE changes it,
     * and CONNECT_WITH_CONFIG forces it back to OpenVPN.
     */
    private int vpnType = VPN_TYPES.OPENVPN;
    /**
     * Target of the last connect. A command thread writes these fields, and the start methods read
     * them later, possibly from VPNActivity's result thread or the CHANGE_VPN_SERVER wait thread.
     * Only the OpenVPN connect path stores the protocol. GET_CURRENT_PROFILE reports these three
     * values.
     */
    private String mServerName;
    private String mServerPort;
    private String mServerProtocol;
    /**
     * Path of the OpenVPN configuration file that startVPNWithConfig reads.
     */
    private String mVPNConfigPath;

    private final SDKCore sdkCore = new SDKCore();
    /**
     * One assoc entry. codes are the notification codes that finish the command's callback, and
     * params are the names given, in order, to CmdProc's positional arguments.
     */
    private static class AssocParams {
        Integer[] codes;
        String[] params;

        public AssocParams(Integer[] codes, String[] params) {
            this.codes = codes;
            this.params = params;
        }
    }
    /**
     * Built once at class load. CmdProc ignores any command number that has no entry here.
     */
    private final static Map<Integer, AssocParams> assoc = getAssoc();

    public static class VPN_TYPES {
        public static final int OPENVPN = 0;
        public static final int IKEv2 = 1;
        public static final int WIREGUARD = 2;
        public static final int SHADOWSOCKS = 3;
        public static final int NP = 4;
        public static final int XR = 5;
    }

    /**
     * Stores the JSON callback and Context, starts SDKCore and registers the shared state
     * listener. The listener is registered even when initialization reports an error. That error
     * goes out as OVS_NOTIFY_UNKNOWN with OVS_ERR_RESP_INVALID and the message under "error".
     * mContext is set first so that this notify posts to the Context's main looper.
     */
    private void initialize(OVSNotifyCB cb,
                            Context context) {
        this.callback = cb;
        this.mContext = context;

        String error = sdkCore.initializeSDK(mContext, "");
        sdkCore.setStatusChangedListener(statusChangedListener);

        if (error != null) {
            notify(OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID,
                    toMap("error", error));
        }
    }

    /**
     * Follows the same steps as the JSON overload, but stores the callback that receives code,
     * error and data without serialization.
     */
    private void initialize(CommandNotifyCB callback, Context context) {
        this.commandCallback = callback;
        this.mContext = context;
        String error = sdkCore.initializeSDK(mContext, "");
        sdkCore.setStatusChangedListener(statusChangedListener);
        if (error != null) {
            notify(OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID,
                    toMap("error", error));
        }
    }

    /**
     * Initialize the OVS core with a callback function and a Context object.
     *
     * @param cb The callback receiving notifications from the OVS core as JSON strings.
     * @param context The Android context, typically an instance of an activity or application.
     *
     * @return The method is returning an integer value of 0.
     */
    public static int InitOVSCore(OVSNotifyCB cb,
                                  Context context) {
        instance.initialize(cb, context);
        // The result is always 0. Initialization errors arrive only as a notification.
        return 0;
    }

    /**
     * Initialize the OVS core with a callback and context.
     *
     * @param cb The callback that will be called when an event occurs in the OVS core.
     * @param context The "context" parameter is an Android context, which is required to initialize the
     * OVS core. It represents the current state of the Android application and provides access to
     * system resources and services.
     *
     * @return The method is returning an integer value, which is always 0.
     */
    public static int InitOVSCore(CommandNotifyCB cb,
                                  Context context) {
        instance.initialize(cb, context);
        return 0;
    }

    /**
     * Finalize the OVS Core SDK.
     */
    public static void FinalizeOVSCore() {
        // This method touches only SDKCore. The stored callbacks, Context and pending command
        // callbacks are left as they are.
        instance.sdkCore.finalizeSDK();
    }

    /**
     * Check whether SDK has been initialized.
     *
     * @return true in case if the SDK instance exists; false otherwise.
     */
    protected static boolean isInitialized() {
        // instance is assigned during class initialization, so this returns true once the class is
        // loaded, whether or not InitOVSCore has run.
        return instance != null;
    }
    public static boolean isVpnActive() {
        // The null checks short-circuit before SDKCore is asked whether the tunnel is up.
        return instance != null && instance.sdkCore != null && instance.sdkCore.isVpnActive();
    }

    /**
     * Starts an activity with the given class and parameters.
     *
     * @param classCode The Activity class that needs to be started.
     * @param params    The `params` parameter is a variable number of arguments that can be passed to the
     *                  activity being started. It is an array of objects, where each pair of consecutive elements represents a
     *                  key-value pair of the extra data being passed to the activity. The first element of the pair
     *                  is the key, the second one is the value.
     */
    private void startActivity(Class classCode, Object... params) {
        // params are read as key, value pairs. For example, startActivity(VPNActivity.class,
        // "VPN", 998) puts the int extra VPN=998. Values that are neither Integer nor String are
        // not added.
        Intent intent = new Intent(mContext, classCode);
        for (int i = 0; i < params.length; i += 2) {
            String key = params[i].toString();
            Object value = params[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            }
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a Context that
        // is not an Activity. The exclude flag keeps the permission screen out of the recents
        // list.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        mContext.startActivity(intent);
    }

    // Maps each command to the notification codes that complete it and to the names of its positional parameters.
    private static Map<Integer, AssocParams> getAssoc() {
        // For CmdProc only the order of each params array matters, because executeCommand looks
        // values up by name. For example, CHECK_PORT lists ip_addr, proto, port here but reads
        // ip_addr, port, proto.
        Map<Integer, AssocParams> result = new HashMap<>();
        //PARAMS: username, password, hcaptcha
        result.put(OVS_CMD_LOGIN, new AssocParams(
                new Integer[]{OVS_NOTIFY_LOGIN},
                new String[]{"username", "password", "hcaptcha"}));
        //PARAMS: config
        result.put(OVS_CMD_CONNECT_WITH_CONFIG, new AssocParams(
                new Integer[]{OVS_CMD_CONNECT, OVS_CMD_DISCONNECT,
                        OVS_CMD_CHECK_INTERNET, OVS_CMD_GET_STATUS, OVS_CMD_GET_DEVICEID},
                new String[]{"config"}));
        //PARAMS: serverIP protocol port ipv6_leak kill_switch
        result.put(OVS_CMD_CONNECT, new AssocParams(
                new Integer[]{OVS_CMD_CONNECT, OVS_CMD_DISCONNECT,
                        OVS_CMD_CHECK_INTERNET, OVS_CMD_GET_STATUS, OVS_CMD_GET_DEVICEID},
                new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}));
        // Connect-type entries list command constants as completion codes. Compared with
        // notification codes, the values 3 to 7 match VPN connecting, connected, disconnected,
        // connect failed and abnormally disconnected, so the callback fires on the first of these.
        // The DISCONNECT entry below waits for 5, which is OVS_NOTIFY_VPN_DISCONNECTED. Here the
        // second positional value is server_name, which only the IKEv2 restart reads.
        result.put(OVS_CMD_CHANGE_VPN_SERVER, new AssocParams(
                new Integer[]{OVS_CMD_CONNECT, OVS_CMD_DISCONNECT,
                        OVS_CMD_CHECK_INTERNET, OVS_CMD_GET_STATUS, OVS_CMD_GET_DEVICEID},
                new String[]{"ip_addr", "server_name"}));
        //NO PARAMS
        result.put(OVS_CMD_DISCONNECT,
                new AssocParams(new Integer[]{OVS_CMD_GET_STATUS}, new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_LOGOUT,
                new AssocParams(new Integer[]{OVS_NOTIFY_LOGOUT}, new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_GET_STATUS,
                new AssocParams(new Integer[]{OVS_NOTIFY_GET_STATUS}, new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_CHECK_INTERNET,
                new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_INTERNET}, new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_GET_DEVICEID,
                new AssocParams(new Integer[]{OVS_NOTIFY_GET_DEVICEID}, new String[]{}));
        //PARAMS: ip_addr, proto, port
        result.put(OVS_CMD_CHECK_PORT, new AssocParams(
                new Integer[]{OVS_NOTIFY_CHECK_PORT},
                new String[]{"ip_addr", "proto", "port"}));
        //PARAMS: api_domain, csid
        result.put(OVS_CMD_SET_API_DOMAIN, new AssocParams(
                new Integer[]{OVS_NOTIFY_SET_API_DOMAIN},
                new String[]{"api_domain", "csid"}));
        //PARAMS: ip_addr
        result.put(OVS_CMD_GET_PING_RESULT, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_PING_RESULT},
                new String[]{"ip_addr"}));
        //NO PARAMS
        result.put(OVS_CMD_CHECK_AES, new AssocParams(
                new Integer[]{OVS_NOTIFY_CHECK_AES},
                new String[]{}));
        //PARAMS: status
        result.put(OVS_CMD_SET_IOCOUNT, new AssocParams(
                new Integer[]{OVS_NOTIFY_SET_IOCOUNT},
                new String[]{"status"}));
        //NO PARAMS
        result.put(OVS_CMD_GET_CURRENT_PROFILE, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_CURRENT_PROFILE},
                new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_GET_ACCOUNT_TYPE, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_ACCOUNT_TYPE},
                new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_GET_ACCOUNT_CREDENTIAL, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL}, new String[]{}));
        //NO PARAMS
        result.put(OVS_CMD_GET_ACCOUNT_EXP_DATE, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_ACCOUNT_EXP_DATE}, new String[]{}));
        // Positional order puts countrycode third and type fourth, and executeCommand reads them
        // by name. So CmdProc(OVS_CMD_ADD_CLIENT, cb, mail, pw, cc, t) sends countrycode cc and
        // type t. executeCommand treats the last four names as optional.
        result.put(OVS_CMD_ADD_CLIENT, new AssocParams(
                new Integer[]{OVS_NOTIFY_ADD_CLIENT},
                new String[]{"email", "password", "countrycode", "type", "first_name", "last_name", "company_name", "auto_terminate"}));
        //NO PARAMS
        result.put(OVS_CMD_CLOSE_CLIENT, new AssocParams(
                new Integer[]{OVS_NOTIFY_CLOSE_CLIENT},
                new String[]{}));
        result.put(OVS_CMD_RESET_PASSWORD, new AssocParams(
                new Integer[]{OVS_NOTIFY_RESET_PASSWORD},
                new String[]{"email"}));
        // premium is the only positional value. executeCommand reads it with getField, which needs
        // a Boolean. It also reads a "zt" flag, which only JSON data can carry.
        result.put(OVS_CMD_GET_SERVLIST_BYGEO, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_SERVLIST_BYGEO},
                new String[]{"premium"}));
        // country is required. premium is read with getField and defaults to true when it is not a
        // Boolean.
        result.put(OVS_CMD_GET_SERVLIST_BYCOUNTRY, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY},
                new String[]{"country", "premium"}));
        result.put(OVS_CMD_SET_LOGGING, new AssocParams(
                new Integer[]{OVS_NOTIFY_SET_LOGGING},
                new String[]{"status"}));
        result.put(OVS_CMD_PAUSE, new AssocParams(
                new Integer[]{OVS_NOTIFY_PAUSE},
                new String[]{"status"}));
        //NO PARAMS
        result.put(OVS_CMD_IOCOUNT, new AssocParams(
                new Integer[]{OVS_NOTIFY_IOCOUNT},
                new String[]{}));
        result.put(OVS_CMD_DISALLOW_PACKAGES, new AssocParams(
                new Integer[]{OVS_NOTIFY_DISALLOW_PACKAGES},
                new String[]{"packages"}));
        // CHANGE_PLAN, SET_VPN_TYPE, SET_VPN_CREDENTIALS, NEW_PRODUCT, GET_PRODUCTS, CANCEL_PLAN
        // and the adblock pair share their numbers with the command codes that executeCommand
        // notifies with, for example 50, 51 and 62. Their callbacks are completed because the
        // numbers match.
        result.put(OVS_CMD_CHANGE_PLAN, new AssocParams(
                new Integer[]{OVS_NOTIFY_CHANGE_PLAN},
                new String[]{"type"}));
        result.put(OVS_CMD_SET_VPN_TYPE, new AssocParams(
                new Integer[]{OVS_NOTIFY_SET_VPN_TYPE},
                new String[]{"vpn_type"}));
        result.put(OVS_CMD_SET_VPN_CREDENTIALS, new AssocParams(
                new Integer[]{OVS_NOTIFY_SET_VPN_CREDENTIALS},
                new String[]{"user", "password"}));
        //PARAM: type
        result.put(OVS_CMD_NEW_PRODUCT, new AssocParams(
                new Integer[]{OVS_NOTIFY_NEW_PRODUCT},
                new String[]{"type"}));
        //NO PARAMS
        result.put(OVS_CMD_GET_PRODUCTS, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_PRODUCTS},
                new String[]{}));
        //PARAM: type
        result.put(OVS_CMD_CANCEL_PLAN, new AssocParams(
                new Integer[]{OVS_NOTIFY_CANCEL_PLAN},
                new String[]{"type"}));
        result.put(OVS_CMD_SET_ADBLOCK, new AssocParams(
                new Integer[]{OVS_NOTIFY_SET_ADBLOCK},
                new String[]{"adblock"}));
        result.put(OVS_CMD_GET_ADBLOCK, new AssocParams(
                new Integer[]{OVS_NOTIFY_GET_ADBLOCK},
                new String[]{}));
        return result;
    }

    /**
     * The function returns an instance of the OkHttpClient.
     *
     * @return An instance of the OkHttpClient class is being returned.
     */
    public static OkHttpClient getHttpClient() {
        // Delegates to ApiClient's HTTP client.
        return ApiClient.getHttpClient();
    }

    public static String getUrl(String endpoint) {
        return ApiClient.getUrl(endpoint);
    }

    /**
     * The function "CmdProc" executes the given command on a separate thread, passing the positional
     * parameters under the names registered for the command.
     *
     * @param command The command parameter is an integer that represents the type of command to be
     * executed.
     * @param cb Optional callback notified once with the result of the command.
     * @param params Positional parameters of the command.
     */
    public static void CmdProc(int command, CommandNotifyCB cb, Object... params) {
        // Filled with the positional params under their assoc names, then handed to the command
        // thread, which only reads it.
        Map<String, Object> data = new HashMap<>();
        // An unknown command returns silently: no thread starts, and the callback is neither
        // stored nor called. Command 98, which executeCommand handles, has no entry here and can
        // be reached only through the JSON overload.
        if (assoc.containsKey(command)) {
            AssocParams assocParams = assoc.get(command);
            CommandCallback commandCallback = null;
            // The callback is registered before the thread starts, so an answer posted by the
            // command can never arrive before its waiter exists.
            if (cb != null && assocParams != null) {
                commandCallback = new CommandCallback(cb, assocParams.codes);
                synchronized (instance.commandCallbacks) {
                    instance.commandCallbacks.add(commandCallback);
                }
            }
            if (assocParams != null
                    && assocParams.params != null && params != null) {
                // Positional values beyond the registered names are dropped. A value that is
                // missing leaves its key absent, and processCommand reports that as missing unless
                // the name is optional. For example, CmdProc(OVS_CMD_LOGIN, cb, "u", "p") yields
                // {username=u, password=p}, and hcaptcha becomes null.
                for (int i = 0; i < assocParams.params.length; i++) {
                    if (i < params.length) {
                        data.put(assocParams.params[i], params[i]);
                    }
                }
            }
            Thread thread = new Thread(() -> instance.executeCommand(command, data));
            // Assigned before start so that notify, which compares the sending thread, can match
            // an OVS_NOTIFY_UNKNOWN refusal or failure sent from this thread.
            if (commandCallback != null) commandCallback.thread = thread;
            thread.start();
        }
    }

    /**
     * The function "CmdProc" takes a string argument and executes a command using a separate thread.
     *
     * @param str The "str" parameter is a string that represents the command to be executed.
     */
    public static void CmdProc(String str) {
        // Takes a JSON command and registers no per-command callback. Its result reaches only the
        // global callbacks.
        Thread thread = new Thread(() -> instance.executeCommand(str));
        thread.start();
    }

    /**
     * The function sends a notification with the given parameters to the appropriate callbacks based on
     * the provided code.
     *
     * @param code   The code parameter is an integer that represents the type of notification being sent.
     * It is used to identify the specific event or action that occurred.
     * @param err    The "err" parameter is an integer representing an error code. It is used to indicate
     * any errors that occurred during the process.
     * @param params The "params" parameter is an object that contains additional parameters or data
     * associated with the notification. It can be of any type and is used to provide additional
     * information about the notification.
     */
    private void notify(int code, int err, Object params) {
        // Captured on the calling thread before posting, because inside the Runnable currentThread
        // is the main thread.
        final Thread senderThread = Thread.currentThread();
        Runnable notifyCallback = () -> {
            // The JSON form is an object with code, err and data keys. Gson serializes data from
            // whatever object the caller passed, such as a list of ServerInfo.
            if (callback != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("code", code);
                map.put("err", err);
                map.put("data", params);
                String json = new Gson().toJson(map);
                callback.onNotify(json);
            }
            // The global CommandNotifyCB receives every notification, including those also
            // delivered to a per-command callback.
            if (commandCallback != null) commandCallback.onNotify(code, err, params);
            // Command callbacks are one-shot. A callback registered by CmdProc is removed after
            // the first notification whose code is in its list, or the OVS_NOTIFY_UNKNOWN sent from
            // its command's thread, so a later notification with the same code will not reach it.
            synchronized (commandCallbacks) {
                // Matches are collected first and removed afterwards, because removing from the
                // list during its for-each loop would throw ConcurrentModificationException. One
                // notification completes every pending callback that lists its code. For example,
                // two concurrent GET_STATUS calls are both answered by the first
                // OVS_NOTIFY_GET_STATUS.
                List<CommandCallback> usedCallbacks = new ArrayList<>();
                for (CommandCallback pending : commandCallbacks) {
                    if (code == OVS_NOTIFY_UNKNOWN && pending.thread == senderThread) {
                        usedCallbacks.add(pending);
                        continue;
                    }
                    for (Integer item : pending.notifications) {
                        // Here item is an Integer and code is an int, so the comparison unboxes
                        // item and compares by value rather than by reference.
                        if (item == code) {
                            usedCallbacks.add(pending);
                            break;
                        }
                    }
                }
                // Each matched callback is called and then removed, while the lock is held. The
                // lock is reentrant, so a callback that calls CmdProc from here can still register
                // a new entry.
                for (CommandCallback usedCallback : usedCallbacks) {
                    usedCallback.callback.onNotify(code, err, params);
                    commandCallbacks.remove(usedCallback);
                }
            }
        };
        // Delivery always runs on the main thread, in post order, whichever thread produced the
        // result. Without a Context the process's main looper is used.
        Handler handler;
        if (mContext == null) {
            handler = new Handler(Looper.getMainLooper());
        } else {
            handler = new Handler(mContext.getMainLooper());
        }
        handler.post(notifyCallback);
    }

    /**
     * Builds a one-entry mutable map used as notification data, such as {"error": message}.
     */
    private Map<String, Object> toMap(String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put(key, value);
        return result;
    }

    /**
     * Resolves each key in params to a positional argument for onRun, in the order of keys rather
     * than the assoc order. A leading "*" marks a key optional, giving null when it is absent. A
     * missing required key, or null params with any key, sends the given notification with
     * OVS_ERR_MISSING_PARAMS and skips onRun. A non-null CommandResult is notified at once. A null
     * result means onRun notifies by itself, usually from an asynchronous listener.
     */
    private void processCommand(String[] keys, int notification, Map<String, Object> params, SDKClasses.CommandProcessor onRun) {
        if (params == null && keys.length > 0) {
            notify(notification, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            return;
        }
        // With no keys and null params the loop is skipped, so commands without parameters run
        // even when the data is absent.
        Object[] args = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            // For example, "*hcaptcha" looks up hcaptcha and gives null if it is absent. A key
            // that is present but mapped to null also yields null.
            boolean optional = keys[i].startsWith("*");
            String key;
            if (optional) {
                key = keys[i].substring(1);
            } else {
                key = keys[i];
            }
            if (params.containsKey(key)) {
                args[i] = params.get(key);
            } else if (optional) {
                args[i] = null;
            } else {
                notify(notification, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
                return;
            }
        }
        // onRun receives the notification code so that its listeners can notify with that code
        // later.
        SDKClasses.CommandResult cmdResult = onRun.onRun(notification, args);
        if (cmdResult != null) {
            notify(notification, cmdResult.getResult(), cmdResult.getData());
        }
    }

    /**
     * Gson parses the JSON into SDKCommand's cmd and data. Malformed JSON throws, and so does text
     * such as "null" that parses to no object. Either case is reported as OVS_NOTIFY_UNKNOWN with
     * OVS_ERR_MISSING_PARAMS. Numbers inside data arrive as Double when Gson fills Object values,
     * which is why later code accepts Double as well as Integer.
     */
    private void executeCommand(String command) {
        try {
            SDKClasses.SDKCommand cmd = new Gson().fromJson(command, SDKClasses.SDKCommand.class);
            executeCommand(cmd.cmd, cmd.data);
        } catch (Exception e) {
            notify(OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
        }
    }

    /**
     * Accepts the forms a number can take. A Double from JSON is truncated, so 443.0 gives 443. An
     * Integer from a positional call is used as is. Any other value is parsed from its text, so
     * "443" gives 443, and non-numeric text throws NumberFormatException, which executeCommand
     * catches.
     */
    private static int toInt(Object value) {
        if (value instanceof Double) return ((Double) value).intValue();
        if (value instanceof Integer) return (int) value;
        return Integer.parseInt(value.toString());
    }
    /**
     * Requires API level 30, where VpnManager exists, and its callers check SDK_INT first.
     * provisionVpnProfile returns an Intent when the user still has to consent, and null when no
     * consent is needed.
     */
    protected Intent provisionIkev2Profile() {
        VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
        return vpnManager.provisionVpnProfile(sdkCore.generateIkev2Profile(mServerName));
    }
    /**
     * Returns defaultValue when data is null, the key is absent, or the value is null or of
     * another type. For example, "premium":"false" given as a string is not a Boolean and yields
     * the default.
     */
    private static <T> T getField(Map<String, Object> data, Class<T> c, String field, T defaultValue) {
        if (data != null && data.containsKey(field)) {
            Object obj = data.get(field);
            if (obj != null && c.isInstance(obj)) {
                return c.cast(obj);
            }
        }
        return defaultValue;
    }

    private void executeCommand(int command,
                                Map<String, Object> params) {
        // Until the SDK is authorized, only SET_API_DOMAIN, DISCONNECT and GET_STATUS may run.
        // Every other command is answered with OVS_NOTIFY_UNKNOWN, not its own notification code;
        // a per-command callback gets that answer, as notify matches it by the command's thread.
        if (sdkCore.notAuthorized() && command != OVS_CMD_SET_API_DOMAIN
            && command != OVS_CMD_DISCONNECT && command != OVS_CMD_GET_STATUS) {
            notify(OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_NOT_AUTHORIZED, null);
            return;
        }
        // Any exception thrown on this thread inside the switch, such as a ClassCastException from
        // casting an argument, is reported as OVS_NOTIFY_UNKNOWN with OVS_ERR_MISSING_PARAMS. That
        // report also completes a per-command callback, because it comes from the command's
        // thread. Exceptions raised inside asynchronous listeners are not caught here.
        try {
            switch (command) {
                case OVS_CMD_LOGIN: {
                    // LOGIN notifies with command, whose value 1 equals OVS_NOTIFY_LOGIN. When a
                    // captcha is required, the answer is OVS_ERR_CAPTCHA_REQUIRED with the token
                    // under hcaptcha, which is also the name of the optional third parameter.
                    processCommand(new String[]{"username", "password", "*hcaptcha"}, OVS_NOTIFY_LOGIN, params, (notification, args) -> {
                        String username = (String) args[0];
                        String password = (String) args[1];
                        String captcha = (String) args[2];
                        sdkCore.login(username, password, captcha, new LoginListener() {
                            @Override
                            public void onLoginFailed(FailReason reason) {
                                // A reason other than these three sends nothing, which leaves a
                                // per-command callback pending.
                                switch (reason) {
                                    case NO_PERMISSION:
                                        VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION, null);
                                        break;
                                    case LOGIN_FAILED:
                                        VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                                        break;
                                    case NO_ACTIVE_PLAN:
                                        VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_NO_ACTIVE_PLAN, null);
                                        break;
                                }
                            }

                            @Override
                            public void onLoginSuccess(AccountDetails account_details) {
                                VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_OK, account_details.toMap());
                            }

                            @Override
                            public void onCaptchaRequired(String token) {
                                VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_CAPTCHA_REQUIRED, toMap("hcaptcha", token));
                            }

                            @Override
                            public void onShortToken(String token) {
                                // A short token is also reported as success, with the token under
                                // "token" in place of account details.
                                VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_OK, toMap("token", token));
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_CONNECT: {
                    // The same command starts a different tunnel depending on vpnType, and each
                    // branch requires its own keys. OpenVPN needs ip_addr, proto, port, ipv6_leak
                    // and kill_switch. IKEv2 needs server_name. WireGuard and Shadowsocks need
                    // ip_addr and port. NP and XR need only ip_addr. Every failure here is
                    // notified as OVS_NOTIFY_VPN_CONNECT_FAILED.
                    switch (vpnType) {
                        case VPN_TYPES.OPENVPN: {
                            processCommand(new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                                Object port = args[2];
                                final String portStr;
                                // The port arrives as a Double from JSON, an Integer from
                                // positional calls, or text. For example, 1194.0 becomes "1194".
                                if (port instanceof Double) {
                                    portStr = Integer.toString(((Double) port).intValue());
                                } else if (port instanceof Integer) {
                                    portStr = Integer.toString((Integer) port);
                                } else {
                                    portStr = port.toString();
                                }
                                mServerName = (String) args[0];
                                mServerPort = portStr;
                                mServerProtocol = (String) args[1];
                                // VpnService.prepare returns an Intent while the app lacks VPN
                                // permission. The connect then continues in VPNActivity, which,
                                // given no "VPN" extra, falls back to VPN_REQUEST and calls
                                // startVPN after consent.
                                if (VpnService.prepare(mContext) != null) {
                                    startActivity(VPNActivity.class);
                                } else {
                                    startVPN();
                                }
                                return null;
                            });

                        }
                        break;
                        case VPN_TYPES.IKEv2: {
                            processCommand(new String[]{"server_name"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                                Object serverName = args[0];
                                // server_name can come only from JSON data, because positional
                                // CONNECT arguments are named ip_addr, proto, port and so on. A
                                // missing key is caught by processCommand, while an explicit null
                                // value is answered here with OVS_ERR_MISSING_PARAMS.
                                if (serverName == null) return new SDKClasses.CommandResult(OVS_ERR_MISSING_PARAMS);
                                mServerName = (String) serverName;
                                // On API 30 and later the profile is provisioned through
                                // VpnManager in place of VpnService.prepare. A consent Intent
                                // sends the flow to VPNActivity, which repeats the provisioning
                                // and launches that Intent.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    Intent intent = provisionIkev2Profile();
                                    if (intent != null) {
                                        startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                    } else {
                                        startIKEv2();
                                    }
                                } else {
                                    if (VpnService.prepare(mContext) != null) {
                                        startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                    } else {
                                        startIKEv2();
                                    }
                                }
                                return null;
                            });

                        }
                        break;
                        case VPN_TYPES.WIREGUARD: {
                            processCommand(new String[]{"ip_addr", "port"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                                Object port = args[1];
                                final String portStr;
                                if (port instanceof Double) {
                                    portStr = Integer.toString(((Double) port).intValue());
                                } else if (port instanceof Integer) {
                                    portStr = Integer.toString((Integer) port);
                                } else {
                                    portStr = port.toString();
                                }
                                mServerName = (String) args[0];
                                mServerPort = portStr;
                                if (VpnService.prepare(mContext) != null) {
                                    startActivity(VPNActivity.class, "VPN", VPN_WIREGUARD_REQUEST);
                                } else {
                                    startWireguard();
                                }
                                return null;
                            });

                        }
                        break;
                        case VPN_TYPES.SHADOWSOCKS: {
                            processCommand(new String[]{"ip_addr", "port"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                                Object port = args[1];
                                final String portStr;
                                if (port instanceof Double) {
                                    portStr = Integer.toString(((Double) port).intValue());
                                } else if (port instanceof Integer) {
                                    portStr = Integer.toString((Integer) port);
                                } else {
                                    portStr = port.toString();
                                }
                                mServerName = (String) args[0];
                                mServerPort = portStr;
                                if (VpnService.prepare(mContext) != null) {
                                    startActivity(VPNActivity.class, "VPN", VPN_SHADOWSOCKS_REQUEST);
                                } else {
                                    startShadowsocks();
                                }
                                return null;
                            });

                        }
                        break;
                        case VPN_TYPES.NP:
                            processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                                mServerName = (String) args[0];
                                // NP always uses port 443. XR below stores no port, and its start
                                // method passes "0".
                                mServerPort = "443";
                                if (VpnService.prepare(mContext) != null) {
                                    startActivity(VPNActivity.class, "VPN", VPN_NP_REQUEST);
                                } else {
                                    startNP();
                                }
                                return null;
                            });
                            break;
                        case VPN_TYPES.XR: {
                            processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                                mServerName = (String) args[0];
                                if (VpnService.prepare(mContext) != null) {
                                    startActivity(VPNActivity.class, "VPN", VPN_XR_REQUEST);
                                } else {
                                    startXR();
                                }
                                return null;
                            });
                            break;
                        }
                        default:
                            // Reached when SET_VPN_TYPE stored a number outside 0 to 5, for
                            // example 9.
                            notify(OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, toMap("error", "Unknown VPN type"));
                    }
                }
                break;
                case OVS_CMD_DISCONNECT: {
                    // Gives no immediate result. A waiting per-command callback completes when a
                    // notification with code 5, OVS_NOTIFY_VPN_DISCONNECTED, is sent, as
                    // statusChangedListener does for a not-connected state.
                    sdkCore.disconnect();
                }
                break;
                case OVS_CMD_CHANGE_VPN_SERVER: {
                    // ip_addr becomes the new server for every type except IKEv2, which switches
                    // to server_name. Port and protocol keep their earlier values. After
                    // disconnecting, a separate thread polls isVpnActive every 100 ms and restarts
                    // the tunnel only once the old one is down, so the command thread returns at
                    // once. An interrupt is printed and polling continues.
                    processCommand(new String[]{"ip_addr", "server_name"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                        mServerName = (String) args[0];
                        sdkCore.disconnect();
                        new Thread(() -> {
                            while (sdkCore.isVpnActive()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            switch (vpnType) {
                                case VPN_TYPES.OPENVPN:
                                    startVPN();
                                    break;
                                case VPN_TYPES.IKEv2: {
                                    mServerName = (String) args[1];
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        Intent intent = provisionIkev2Profile();
                                        if (intent != null) {
                                            startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                        } else {
                                            startIKEv2();
                                        }
                                    } else {
                                        if (VpnService.prepare(mContext) != null) {
                                            startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                        } else {
                                            startIKEv2();
                                        }
                                    }
                                }
                                break;
                                case VPN_TYPES.WIREGUARD: {
                                    startWireguard();
                                }

                                break;
                                case VPN_TYPES.SHADOWSOCKS: {
                                    startShadowsocks();
                                }
                                break;
                                case VPN_TYPES.NP:
                                    startNP();
                                    break;
                                case VPN_TYPES.XR:
                                    startXR();
                                    break;
                            }
                        }).start();
                        return null;
                    });
                }
                break;
                case OVS_CMD_GET_STATUS: {
                    // The flag is set before updateState, so a state change arriving after this
                    // point is taken as the answer. If updateState returns an error, the flag is
                    // cleared so the next change is not taken as the answer, and the error goes
                    // out as OVS_ERR_RESP_INVALID.
                    updateStateRequested = true;
                    String error_message = sdkCore.updateState(vpnType);
                    if (error_message != null) {
                        updateStateRequested = false;
                        notify(OVS_NOTIFY_GET_STATUS,
                                OVS_ERROR_CODES.OVS_ERR_RESP_INVALID,
                                toMap("error", error_message));
                    }
                }
                break;
                case OVS_CMD_CHECK_INTERNET: {
                    if (sdkCore.isNetworkAvailable()) {
                        notify(OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_OK, null);
                    } else {
                        notify(OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_INTERNET_DISCONNECTED, null);
                    }
                }
                break;
                case OVS_CMD_GET_DEVICEID: {
                    notify(OVS_NOTIFY_GET_DEVICEID,
                            OVS_ERROR_CODES.OVS_ERR_OK,
                            toMap("device_id", sdkCore.getUUID()));
                }
                break;
                case OVS_CMD_CHECK_PORT: {
                    processCommand(new String[]{"ip_addr", "port", "proto"}, OVS_NOTIFY_CHECK_PORT, params, (notification, args) -> {
                        // Only "tcp" is probed. With proto "udp", for example, the result is
                        // OVS_ERR_MISSING_PARAMS rather than a port state.
                        if ("tcp".equals(args[2])) {
                            if (sdkCore.isPortOpened((String) args[0],
                                    toInt(args[1]))) {
                                return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                            }
                            return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_PORT_CLOSED);
                        }
                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                    });

                }
                break;
                case OVS_CMD_SET_API_DOMAIN: {
                    // One of the three commands allowed before authorization. On success, an empty
                    // recommended protocol list is sent as null data, and a non-empty one is sent
                    // as the list itself. A failure is reported as OVS_ERR_NOT_AUTHORIZED with the
                    // message.
                    processCommand(new String[]{"api_domain", "csid"}, OVS_NOTIFY_SET_API_DOMAIN, params, (notification, args) -> {
                        sdkCore.setAPIDomain((String) args[0],
                                (String) args[1],
                                new AuthResultListener() {
                                    @Override
                                    public void onSuccess(List<RecommendedProtocol> recommendedProtocolList) {
                                        if (recommendedProtocolList.isEmpty()) {
                                            VPNSDK.this.notify(OVS_NOTIFY_SET_API_DOMAIN, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        } else {
                                            VPNSDK.this.notify(OVS_NOTIFY_SET_API_DOMAIN, OVS_ERROR_CODES.OVS_ERR_OK, recommendedProtocolList);
                                        }
                                    }

                                    @Override
                                    public void onFailed(String error) {
                                        VPNSDK.this.notify(OVS_NOTIFY_SET_API_DOMAIN,
                                                OVS_ERROR_CODES.OVS_ERR_NOT_AUTHORIZED,
                                                toMap("message", error));
                                    }
                                });
                        return null;
                    });
                }
                break;
                case OVS_CMD_GET_PING_RESULT: {
                    processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_GET_PING_RESULT, params, (notification, args) -> {
                        // Only the first entry of the returned array is used, as time. A null
                        // first entry gives OVS_ERR_WEB_API.
                        String[] results = sdkCore.getLatencyAndPacketLost((String) args[0]);
                        if (results[0] == null) {
                            return new SDKClasses.CommandResult(OVS_ERR_WEB_API);
                        }
                        Map<String, Object> data = new HashMap<>();
                        data.put("ip_addr", args[0]);
                        data.put("time", results[0]);
                        return new SDKClasses.CommandResult(OVS_ERR_OK, data);
                    });
                }
                break;
                case OVS_CMD_CHECK_AES: {
                    notify(OVS_NOTIFY_CHECK_AES, OVS_ERR_OK,
                            toMap("AES_Support", sdkCore.isAESSupported()));
                }
                break;
                case OVS_CMD_SET_IOCOUNT: {
                    processCommand(new String[]{"status"}, OVS_NOTIFY_SET_IOCOUNT, params, (notification, args) -> {
                        // The (boolean) cast unboxes a Boolean, so a number or text throws
                        // ClassCastException, which the catch below reports. Enabling installs a
                        // listener that sends OVS_NOTIFY_VPN_IOCOUNT (19) with totals and rates on
                        // each update, separate from the SET_IOCOUNT answer (18). false removes
                        // the listener.
                        boolean enable = (boolean) args[0];
                        if (enable) {
                            sdkCore.setBytesUpdatedListener((bytesIn, bytesOut, bytesInRate,
                                                             bytesOutRate) -> {
                                Map<String, Object> data = new HashMap<>();
                                data.put("data_in", bytesIn);
                                data.put("speed_in", bytesInRate);
                                data.put("data_out", bytesOut);
                                data.put("speed_out", bytesOutRate);
                                notify(OVS_NOTIFY_VPN_IOCOUNT, OVS_ERR_OK, data);
                            });
                        } else {
                            sdkCore.setBytesUpdatedListener(null);
                        }
                        return new SDKClasses.CommandResult(OVS_ERR_OK);
                    });

                }
                break;
                case OVS_CMD_GET_ACCOUNT_TYPE: {
                    // The account queries need a logged-in session. Without one the answer is
                    // OVS_ERR_LOGIN_FAILED with no data.
                    if (sdkCore.isLoggedIn()) {
                        notify(OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_OK, toMap("account_type", sdkCore.getAccountType()));
                    } else {
                        notify(OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                }
                break;
                case OVS_CMD_GET_CURRENT_PROFILE: {
                    // Reports the stored target only while the tunnel is up. After
                    // CONNECT_WITH_CONFIG the three values are empty strings, and protocol is
                    // stored only by the OpenVPN connect.
                    if (sdkCore.isVpnActive()) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("server_ip", mServerName);
                        data.put("protocol", mServerProtocol);
                        data.put("server_port", mServerPort);
                        notify(OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_OK, data);
                    } else {
                        notify(OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_VPN_DISCONNECTED, null);
                    }
                }
                break;
                case OVS_CMD_GET_ACCOUNT_CREDENTIAL: {
                    if (sdkCore.isLoggedIn()) {
                        AccountDetails accountDetails = sdkCore.getAccountDetails();
                        Map<String, Object> data = new HashMap<>();
                        data.put("username", accountDetails.getUserName());
                        data.put("password", accountDetails.getPassword());
                        notify(OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_OK, data);
                    } else {
                        notify(OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                }
                break;
                case OVS_CMD_GET_ACCOUNT_EXP_DATE: {
                    if (sdkCore.isLoggedIn()) {
                        notify(OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_OK, toMap("exp_date", sdkCore.getAccountExpDate()));
                    } else {
                        notify(OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                }
                break;
                case OVS_CMD_ADD_CLIENT: {
                    // The keys here order args as email, password, type, countrycode, and the
                    // casts below follow that order. The four optional keys may be absent and pass
                    // null. auto_terminate must be a Boolean when it is present.
                    processCommand(new String[]{"email", "password", "type", "countrycode", "*first_name", "*last_name", "*company_name", "*auto_terminate"}, OVS_NOTIFY_ADD_CLIENT, params, (notification, args) -> {
                        sdkCore.createAccount((String) args[0],
                                (String) args[1],
                                (String) args[2],
                                (String) args[3],
                                (String) args[4],
                                (String) args[5],
                                (String) args[6],
                                (Boolean) args[7],
                                new AddClientListener() {
                                    @Override
                                    public void onSuccess() {
                                        VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                                    }

                                    @Override
                                    public void onFailed(String error) {

                                        VPNSDK.this.notify(notification, OVS_ERR_FAILED_ADD_CLIENT, toMap("err", error));
                                    }
                                });
                        return null;
                    });
                }
                break;
                case OVS_CMD_CLOSE_CLIENT: {
                    // No keys are needed, so this runs even when params is null.
                    processCommand(new String[]{}, OVS_NOTIFY_CLOSE_CLIENT, params, (notification, args) -> {

                        sdkCore.closeAccount(new AddClientListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed(String error) {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, toMap("err", error));
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_LOGOUT: {
                    processCommand(new String[]{}, OVS_NOTIFY_LOGOUT, params, (notification, args) -> {

                        sdkCore.logout(new ResultListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed() {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_RESET_PASSWORD: {
                    processCommand(new String[]{"email"}, OVS_NOTIFY_RESET_PASSWORD, params, (notification, args) -> {

                        sdkCore.resetPassword((String) args[0], new AddClientListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed(String error) {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                        toMap("err", error));
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_GET_SERVLIST_BYGEO: {
                    // This branch skips processCommand and reads optional flags with getField:
                    // premium defaults to true and zt to false. Results arrive only through the
                    // listener.
                    boolean premium, ztEnabled;
                    premium = getField(params, Boolean.class, "premium", true);
                    ztEnabled = getField(params, Boolean.class, "zt", false);
                    sdkCore.getServerList(premium, ztEnabled, new ServerListListener() {
                        @Override
                        public void onSuccess(List<ServerInfo> serverInfoList) {
                            VPNSDK.this.notify(OVS_NOTIFY_GET_SERVLIST_BYGEO, OVS_ERR_OK, serverInfoList);
                        }

                        @Override
                        public void onFailed() {
                            VPNSDK.this.notify(OVS_NOTIFY_GET_SERVLIST_BYGEO, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });

                }
                break;
                case OVS_CMD_GET_SERVLIST_BYCOUNTRY: {
                    boolean premium, ztEnabled;
                    premium = getField(params, Boolean.class, "premium", true);
                    ztEnabled = getField(params, Boolean.class, "zt", false);
                    // The flags are read before processCommand. country is required and is
                    // compared with each server's country by equals.
                    processCommand(new String[]{"country"}, OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY, params, (notification, args) -> {
                        sdkCore.getServerList(premium, ztEnabled, new ServerListListener() {
                            @Override
                            public void onSuccess(List<ServerInfo> serverInfoList) {
                                // A LinkedHashMap keyed by server IP keeps the list order, and of
                                // two servers with the same IP only the later one remains. For
                                // example, [A ip1 DE, B ip2 FR, C ip1 DE] with country DE gives
                                // {ip1: C}.
                                Map<String, ServerInfo> result = new LinkedHashMap<>();
                                for (ServerInfo item : serverInfoList) {
                                    if (item.getCountry().equals(args[0])) {
                                        result.put(item.getServerIP(), item);
                                    }
                                }
                                VPNSDK.this.notify(notification, OVS_ERR_OK, result);
                            }

                            @Override
                            public void onFailed() {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_SET_LOGGING: {
                    processCommand(new String[]{"status"}, OVS_NOTIFY_SET_LOGGING, params, (notification, args) -> {
                        String status = (String) args[0];
                        // Unlike PAUSE and SET_IOCOUNT, which take a boolean, status here is text.
                        // Only "enable" or "disable" is accepted. Anything else, including null,
                        // gives OVS_ERR_MISSING_PARAMS.
                        if ("enable".equals(status) || "disable".equals(status)) {
                            sdkCore.setLogging("enable".equals(status));
                        } else {
                            return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                        }
                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                    });
                }
                break;
                case OVS_CMD_PAUSE: {
                    processCommand(new String[]{"status"}, OVS_NOTIFY_PAUSE, params, (notification, args) -> {
                        // true pauses and false resumes. The value must be a Boolean.
                        boolean status = (boolean) args[0];
                        if (status) {
                            sdkCore.pauseSDK();
                        } else {
                            sdkCore.resumeSDK();
                        }
                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                    });
                }
                break;
                case OVS_CMD_IOCOUNT: {
                    processCommand(new String[]{}, OVS_NOTIFY_IOCOUNT, params, (notification, args) -> {
                        // Notifies here and returns null, so processCommand does not send a second
                        // answer.
                        Map<String, Object> data = new HashMap<>();
                        data.put("data_in", sdkCore.getBytesIn());
                        data.put("data_out", sdkCore.getBytesOut());
                        notify(OVS_NOTIFY_IOCOUNT, OVS_ERR_OK, data);
                        return null;
                    });
                }
                break;
                case OVS_CMD_DISALLOW_PACKAGES: {
                    processCommand(new String[]{"packages"}, OVS_NOTIFY_DISALLOW_PACKAGES, params, (notification, args) -> {
                        sdkCore.setDisallowedPackages((String) args[0]);
                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                    });
                }
                break;
                case OVS_CMD_CHANGE_PLAN: {
                    processCommand(new String[]{"type"}, OVS_CMD_CHANGE_PLAN, params, (notification, args) -> {
                        sdkCore.changePlan((String) args[0], new AddClientListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed(String error) {
                                VPNSDK.this.notify(notification,
                                        OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                        toMap("message", error));
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_SET_VPN_TYPE: {
                    processCommand(new String[]{"vpn_type"}, OVS_CMD_SET_VPN_TYPE, params, (notification, args) -> {
                        Object type = args[0];
                        // A JSON number such as 2.0 becomes 2 (WIREGUARD), and an Integer is used
                        // as is. Any other type throws, and the catch below reports it.
                        if (type instanceof Double) {
                            vpnType = ((Double) type).intValue();
                        } else {
                            vpnType = (Integer) type;
                        }
                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                    });
                }
                break;
                case OVS_CMD_SET_VPN_CREDENTIALS: {
                    processCommand(new String[]{"user", "password"}, OVS_CMD_SET_VPN_CREDENTIALS, params, (notification, args) -> {
                        String user = (String) args[0];
                        String pass = (String) args[1];
                        sdkCore.setAccountDetails(user, pass, new ResultListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(OVS_CMD_SET_VPN_CREDENTIALS, OVS_ERROR_CODES.OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed() {
                                VPNSDK.this.notify(OVS_CMD_SET_VPN_CREDENTIALS, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_NEW_PRODUCT: {
                    processCommand(new String[]{"type"}, OVS_CMD_NEW_PRODUCT, params, (notification, args) -> {
                        sdkCore.newProduct((String) args[0], new AddClientListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed(String error) {
                                Map<String, Object> pData = new HashMap<>();
                                pData.put("message", error);
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, pData);
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_GET_PRODUCTS: {
                    processCommand(new String[]{}, OVS_CMD_GET_PRODUCTS, params, (notification, args) -> {
                        sdkCore.getProducts(new ProductsListener() {
                            @Override
                            public void onFailed(String error) {
                                Map<String, Object> pData = new HashMap<>();
                                pData.put("message", error);
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, pData);
                            }

                            @Override
                            public void onSuccess(List<ProductInfo> data) {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_OK, data);
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_CANCEL_PLAN: {
                    processCommand(new String[]{"*type"}, OVS_CMD_CANCEL_PLAN, params, (notification, args) -> {
                        String type = (String) args[0];
                        // type is optional. null, "other" and "immediate" go to SDKCore unchanged.
                        // Any other text is refused at once, with an explanation under err.
                        if (!(type == null || "other".equals(type) || "immediate".equals(type))) {
                            return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS,
                                    toMap("err", "Type could be immediate or other"));
                        }
                        sdkCore.cancelPlan(type, new AddClientListener() {
                            @Override
                            public void onSuccess() {
                                VPNSDK.this.notify(notification, OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed(String error) {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, toMap("err", error));
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_CONNECT_WITH_CONFIG: {
                    // vpnType is set before the config key is checked, so it stays OpenVPN even
                    // when the key is missing and the command fails.
                    vpnType = VPN_TYPES.OPENVPN;
                    processCommand(new String[]{"config"}, OVS_NOTIFY_VPN_CONNECT_FAILED, params, (notification, args) -> {
                        // Clears the stored target so that GET_CURRENT_PROFILE reports empty
                        // values for a tunnel started from a config file.
                        mServerName = "";
                        mServerPort = "";
                        mServerProtocol = "";
                        mVPNConfigPath = (String) args[0];
                        if (VpnService.prepare(mContext) != null) {
                            startActivity(VPNActivity.class, "VPN", VPN_WITH_CONFIG_REQUEST);
                        } else {
                            startVPNWithConfig();
                        }
                        return null;
                    });

                }
                break;
                case OVS_CMD_SET_ADBLOCK: {
                    processCommand(new String[]{"adblock"}, OVS_CMD_SET_ADBLOCK, params, (notification, args) -> {
                        // The adblock setting is passed through as text. Success sends no data,
                        // while GET_ADBLOCK below returns the text under adblock.
                        sdkCore.setAdblock((String) args[0], new AdblockListener() {
                            @Override
                            public void onSuccess(String data) {
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_OK, null);
                            }

                            @Override
                            public void onFailed(String error) {
                                Map<String, Object> pData = new HashMap<>();
                                pData.put("message", error);
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, pData);
                            }
                        });
                        return null;
                    });
                }
                break;
                case OVS_CMD_GET_ADBLOCK: {
                    processCommand(new String[]{}, OVS_CMD_GET_ADBLOCK, params, (notification, args) -> {
                        sdkCore.getAdblock(new AdblockListener() {
                            @Override
                            public void onSuccess(String data) {
                                Map<String, Object> pData = new HashMap<>();
                                pData.put("adblock", data);
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_OK, pData);
                            }

                            @Override
                            public void onFailed(String error) {
                                Map<String, Object> pData = new HashMap<>();
                                pData.put("message", error);
                                VPNSDK.this.notify(notification, OVS_ERROR_CODES.OVS_ERR_WEB_API, pData);
                            }
                        });
                        return null;
                    });
                }
                break;
                // Account deletion request
                case 98: {
                    // Command 98 has no assoc entry, so only a JSON command with cmd 98 reaches
                    // this case. The answer uses 98 as its code and the returned text as its data.
                    sdkCore.requestAccountDelete(new AdblockListener() {
                        @Override
                        public void onSuccess(String data) {
                            VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_OK, data);
                        }

                        @Override
                        public void onFailed(String error) {
                            VPNSDK.this.notify(command, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                }
                break;
            }
        } catch (Exception ignored) {
            notify(OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
        }
    }

    /**
     * Start IKEv2 VPN.
     */
    protected void startIKEv2() {
        // The second argument names the tunnel kind. IKEv2 and XR pass port "0".
        sdkCore.connect(mServerName, "ipsec", "0", statusChangedListener);
    }

    /**
     * Start ShadowSocks VPN.
     */
    protected void startShadowsocks() {
        // Shadowsocks, NP and WireGuard use the port stored by their connect branch.
        sdkCore.connect(mServerName, "ss2", mServerPort, statusChangedListener);
    }

    /**
     * Start NP VPN.
     */
    protected void startNP() {
        sdkCore.connect(mServerName, "np", mServerPort, statusChangedListener);
    }

    /**
     * Start XR VPN.
     */
    protected void startXR() {
        sdkCore.connect(mServerName, "xr", "0", statusChangedListener);
    }

    /**
     * Start Wireguard VPN.
     */
    protected void startWireguard() {
        sdkCore.connect(mServerName, "wg", mServerPort, statusChangedListener);
    }

    /**
     * Start VPN using configuration file.
     */
    protected void startVPNWithConfig() {
        try {
            // The file is read in one call, into a buffer sized by available(). Zero bytes read
            // gives OVS_ERR_MISSING_PARAMS. An IOException, such as a missing file, gives
            // OVS_ERR_LOGIN_FAILED. The bytes are decoded with the platform default charset.
            FileInputStream fis = new FileInputStream(mVPNConfigPath);
            byte[] buffer = new byte[fis.available()];
            int totalRead = fis.read(buffer);
            fis.close();
            if (totalRead > 0) {
                String configString = new String(buffer);
                sdkCore.connectWithConfig(configString, statusChangedListener);
            } else {
                notify(OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            }
        } catch (IOException ignore) {
            notify(OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
        }
    }

    /**
     * Start OpenVPN.
     */
    protected void startVPN() {
        // Uses the protocol and port stored by the last OpenVPN connect, or by CHANGE_VPN_SERVER,
        // which keeps them.
        sdkCore.connect(mServerName, mServerProtocol, mServerPort, statusChangedListener);
    }
    /**
     * Hosts the system VPN consent screen. onStart launches the consent Intent, or finishes when
     * none is needed. onActivityResult then starts the chosen tunnel or reports the refusal.
     */
    public static class VPNActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                case VPN_REQUEST:
                case VPN_IPSEC_REQUEST:
                case VPN_SHADOWSOCKS_REQUEST:
                case VPN_WITH_CONFIG_REQUEST:
                case VPN_WIREGUARD_REQUEST:
                case VPN_NP_REQUEST:
                case VPN_XR_REQUEST:
                    // Each start method runs on a new thread, off the main thread that delivers
                    // onActivityResult.
                    if (resultCode == RESULT_OK) {
                        switch (requestCode) {
                            case VPN_REQUEST:
                                new Thread(instance::startVPN).start();
                                break;
                            case VPN_IPSEC_REQUEST:
                                new Thread(instance::startIKEv2).start();
                                break;
                            case VPN_SHADOWSOCKS_REQUEST:
                                new Thread(instance::startShadowsocks).start();
                                break;
                            case VPN_WITH_CONFIG_REQUEST:
                                new Thread(instance::startVPNWithConfig).start();
                                break;
                            case VPN_WIREGUARD_REQUEST:
                                new Thread(instance::startWireguard).start();
                                break;
                            case VPN_NP_REQUEST:
                                new Thread(instance::startNP).start();
                                break;
                            case VPN_XR_REQUEST:
                                new Thread(instance::startXR).start();
                                break;
                        }
                    } else {
                        // A refusal is reported as OVS_NOTIFY_VPN_DISCONNECTED with
                        // OVS_ERR_NO_PERMISSION. Because 5 is in their code list, pending connect
                        // callbacks complete on it.
                        new Thread(() -> {
                            instance.notify(OVS_NOTIFY_VPN_DISCONNECTED, OVS_ERR_NO_PERMISSION, null);
                        }).start();
                    }
                    // finish runs for every known request code, whether permission was granted or
                    // not. Any other request code leaves the activity open.
                    finish();
                    break;
                default:
            }

        }

        @Override
        protected void onStart() {
            super.onStart();
            // VPN_REQUEST is the default, so the OpenVPN path can launch this activity without
            // extras.
            int request = getIntent().getIntExtra("VPN", VPN_REQUEST);
            if (request == VPN_IPSEC_REQUEST && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent intent = instance.provisionIkev2Profile();
                if (intent != null) {
                    startActivityForResult(intent, request);
                } else {
                    // When provisioning no longer needs consent, the activity just finishes, and
                    // no start method runs from here.
                    finish();
                }
                return;
            }
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, request);
            } else {
                finish();
            }
        }
    }

    /**
     * Receives each notification on the main thread, as JSON text with code, err and data.
     */
    public interface OVSNotifyCB {
        void onNotify(String json);
    }

    /**
     * Receives the code, the error and the data object unserialized, on the main thread. It serves
     * both as the global receiver and as the one-shot per-command callback.
     */
    public interface CommandNotifyCB {
        void onNotify(int cmd, int result, Object data);
    }

    /**
     * Codes carried in notifications. Several share values with OVS_CMD_CODES, for example 51, 62
     * and 81, which lets command constants act as notification codes.
     */
    public static class OVS_NOTIFY_CODES {
        public static final int OVS_NOTIFY_UNKNOWN = 0,
                OVS_NOTIFY_LOGIN = 1,
                OVS_NOTIFY_VPN_CONNECTING = 3,
                OVS_NOTIFY_VPN_CONNECTED = 4,
                OVS_NOTIFY_VPN_DISCONNECTED = 5,
                OVS_NOTIFY_VPN_CONNECT_FAILED = 6,
                OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED = 7,
                OVS_NOTIFY_GET_STATUS = 8,
                OVS_NOTIFY_CHECK_INTERNET = 9,
                OVS_NOTIFY_GET_DEVICEID = 10,
                OVS_NOTIFY_CHECK_PORT = 11,
                OVS_NOTIFY_SET_API_DOMAIN = 12,
                OVS_NOTIFY_GET_PING_RESULT = 14,
                OVS_NOTIFY_CHECK_AES = 15,
                OVS_NOTIFY_GET_ACCOUNT_TYPE = 22,
                OVS_NOTIFY_ADD_CLIENT = 25,
                OVS_NOTIFY_CLOSE_CLIENT = 26,
                OVS_NOTIFY_RESET_PASSWORD = 27,
                OVS_NOTIFY_SET_VPN_TYPE = 51,
                OVS_NOTIFY_CHANGE_PLAN = 50,
                OVS_NOTIFY_SET_VPN_CREDENTIALS = 62,
                OVS_NOTIFY_CANCEL_PLAN = 58,
                OVS_NOTIFY_NEW_PRODUCT = 59,
                OVS_NOTIFY_GET_PRODUCTS = 57,
                OVS_NOTIFY_VPN_IOCOUNT = 19,
                OVS_NOTIFY_SET_IOCOUNT = 18,
                OVS_NOTIFY_IOCOUNT = 52,
                OVS_NOTIFY_LOGOUT = 46,
                OVS_NOTIFY_GET_CURRENT_PROFILE = 21,
                OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL = 23,
                OVS_NOTIFY_GET_ACCOUNT_EXP_DATE = 24,
                OVS_NOTIFY_GET_SERVLIST_BYGEO = 29,
                OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY = 30,
                OVS_NOTIFY_SET_LOGGING = 35,
                OVS_NOTIFY_DISALLOW_PACKAGES = 55,
                OVS_NOTIFY_PAUSE = 56,
                OVS_NOTIFY_SET_ADBLOCK = 81,
                OVS_NOTIFY_GET_ADBLOCK = 82;
    }

    /**
     * Command numbers accepted by CmdProc and executeCommand. The switch also handles 98, which
     * has no constant here.
     */
    public static class OVS_CMD_CODES {
        public static final int OVS_CMD_UNKNOWN = 0,
                OVS_CMD_LOGIN = 1,
                OVS_CMD_CONNECT = 3,
                OVS_CMD_DISCONNECT = 4,
                OVS_CMD_GET_STATUS = 5,
                OVS_CMD_CHECK_INTERNET = 6,
                OVS_CMD_GET_DEVICEID = 7,
                OVS_CMD_CHECK_PORT = 8,
                OVS_CMD_SET_API_DOMAIN = 9,
                OVS_CMD_GET_PING_RESULT = 11,
                OVS_CMD_CHECK_AES = 12,
                OVS_CMD_SET_IOCOUNT = 15,
                OVS_CMD_GET_ACCOUNT_TYPE = 18,
                OVS_CMD_ADD_CLIENT = 21,
                OVS_CMD_CLOSE_CLIENT = 22,
                OVS_CMD_SET_VPN_TYPE = 51,
                OVS_CMD_CHANGE_PLAN = 50,
                OVS_CMD_CANCEL_PLAN = 58,
                OVS_CMD_RESET_PASSWORD = 23,
                OVS_CMD_CHANGE_VPN_SERVER = 41,
                OVS_CMD_SET_VPN_CREDENTIALS = 62,
                OVS_CMD_GET_CURRENT_PROFILE = 17,
                OVS_CMD_NEW_PRODUCT = 59,
                OVS_CMD_IOCOUNT = 34,
                OVS_CMD_GET_PRODUCTS = 57,
                OVS_CMD_GET_ACCOUNT_CREDENTIAL = 19,
                OVS_CMD_CONNECT_WITH_CONFIG = 61,
                OVS_CMD_GET_ACCOUNT_EXP_DATE = 20,
                OVS_CMD_LOGOUT = 38,
                OVS_CMD_SET_ADBLOCK = 81,
                OVS_CMD_GET_ADBLOCK = 82,
                OVS_CMD_GET_SERVLIST_BYGEO = 24,
                OVS_CMD_GET_SERVLIST_BYCOUNTRY = 25,
                OVS_CMD_SET_LOGGING = 33,
                OVS_CMD_DISALLOW_PACKAGES = 42,
                OVS_CMD_PAUSE = 28;
    }

    /**
     * Values placed in err. OVS_ERR_OK is 0, and each other value marks a failure kind.
     */
    public static class OVS_ERROR_CODES {
        public static final int OVS_ERR_OK = 0,
                OVS_ERR_MISSING_PARAMS = 1,
                OVS_ERR_WEB_API = 2,
                OVS_ERR_RESP_INVALID = 3,
                OVS_ERR_LOGIN_FAILED = 4,
                OVS_ERR_INTERNET_DISCONNECTED = 5,
                OVS_ERR_PORT_CLOSED = 7,
                OVS_ERR_VPN_DISCONNECTED = 10,
                OVS_ERR_NO_ACTIVE_PLAN = 11,
                OVS_ERR_NOT_AUTHORIZED = 80,
                OVS_ERR_NO_PERMISSION = 99,
                OVS_ERR_FAILED_ADD_CLIENT = 9,
                OVS_ERR_CAPTCHA_REQUIRED = 90;
    }
}
