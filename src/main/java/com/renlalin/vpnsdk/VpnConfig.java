/*
 * Fetches a VPN configuration from the server API and starts OpenVPNService with it, reporting
 * failures through a status broadcast. getRemoteConfig stores the server, port, protocol and
 * excluded packages, obtains a short token from LoginManager, then calls requestConfig. When the
 * server reports a missing service, it registers a key with addKey and fetches once more. The
 * downloaded text is kept in the shared config field, which getIntent turns into the start intent
 * after processConfig fills in log paths. startWithConfig skips the network and uses a config the
 * caller supplies. Each failure path in getRemoteConfig and startService ends by broadcasting
 * "FINISHED" on BROADCAST_STATUS.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renlalin.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.model.CommonResponse;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VpnConfig {

    public String getServerName() {
        return mServerName;
    }

    public String getServerPort() {
        return mServerPort;
    }

    private String mServerName;
    private String mServerPort;
    /**
     * Short protocol code such as "wg", "np", "xr" or "ss2". getVpnProto and getKeyProto map it to
     * server names, and getIntent passes it unchanged as the "protocol" extra.
     */
    private String mServerProtocol;
    /**
     * Passed through untouched as the "disallowed_packages" extra of the start intent.
     */
    private String mDisallowedPackages;

    /**
     * Null until a fetch succeeds or startWithConfig sets it. requestConfig resets it to null on
     * every non-200 path, so a null value after onSuccess marks the 404 "Service not found" case.
     */
    private String config = null;
    private final String userName;
    private final String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Built from the package name, e.g. "a.b" gives "a.b.VPN_STATUS". Status broadcasts carry
     * their text in the "message" extra.
     */
    private final String BROADCAST_STATUS;

    VpnConfig(String userName, String password, String packageName) {
        this.userName = userName;
        this.password = password;
        this.BROADCAST_STATUS = packageName + ".VPN_STATUS";
    }

    /**
     * Replaces every placeholder occurrence with a path in the app cache directory: with cache dir
     * "/c" the config gets "/c/openvpn_status.log" and "/c/openvpn.log". Requires config to be
     * non-null.
     */
    private String processConfig(Context context) {
        String statusLogPath = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn_status.log";
        String logPath = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";

        return config
                .replace("%%server-status%%", statusLogPath)
                .replace("%%server-log%%", logPath);
    }

    /**
     * Reads the current fields at call time, so the server, protocol and config must be set before
     * it is called.
     */
    public Intent getIntent(Context context){
        Intent startVpn = new Intent(context, OpenVPNService.class);
        startVpn.setAction(OpenVPNService.CONNECT);
        startVpn.putExtra("protocol", mServerProtocol);
        startVpn.putExtra("config", processConfig(context));
        startVpn.putExtra("username", userName);
        startVpn.putExtra("password", password);
        startVpn.putExtra("disallowed_packages", mDisallowedPackages);
        return startVpn;
    }

    /**
     * Supplies the protocol name sent with the config request, e.g. "np" gives "naive_proxy". Any
     * other code, including null, falls back to "openvpn".
     */
    private String getVpnProto(){
        if ("wg".equals(mServerProtocol))
            return "wg";
        else if ("np".equals(mServerProtocol))
            return "naive_proxy";
        else if ("xr".equals(mServerProtocol))
            return "xray";
        else if ("ss2".equals(mServerProtocol))
            return "ss2";
        else
            return "openvpn";
    }

    /**
     * Differs from getVpnProto for "np" ("naive") and returns an empty string for OpenVPN, which
     * makes addKey fail without sending a request.
     */
    private String getKeyProto(){
        if ("wg".equals(mServerProtocol))
            return "wg";
        else if ("np".equals(mServerProtocol))
            return "naive";
        else if ("xr".equals(mServerProtocol))
            return "xray";
        else if ("ss2".equals(mServerProtocol))
            return "ss2";
        else
            return "";
    }

    /**
     * Only HTTP 200 counts as a fetched config; another 2xx such as 204 falls to the failure
     * branch. The body is read fully with string() inside try-with-resources, which closes it.
     */
    private void requestConfig(String token, String deviceId, ResultListener configListener) {
        Call<ResponseBody> fileDownload = ApiClient.getApiInterface().getConfig(token, mServerName, getVpnProto(), deviceId, mServerPort,  mServerProtocol);
        fileDownload.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response.isSuccessful()&&response.code() == 200) {
                    try(ResponseBody body = response.body()) {
                        if(body != null) {
                            config = body.string();
                            configListener.onSuccess();
                        } else {
                            config = null;
                            configListener.onFailed();
                        }
                    } catch ( IOException  ignored) {
                        config = null;
                        configListener.onFailed();
                    }
                } else {
                    // Cleared before the error is classified, so the success reported for a
                    // missing service leaves config null.
                    config = null;
                    if (response.code() == 404 ) {
                        // A missing service is reported as success with no config, so the caller adds a key first
                        try(ResponseBody body = response.errorBody()) {
                            if(body != null && body.string().contains("Service not found")) {
                                configListener.onSuccess();
                            } else {
                                configListener.onFailed();
                            }
                        } catch ( IOException ignored) {
                            configListener.onFailed();
                        }
                    } else {
                        configListener.onFailed();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                config = null;
                configListener.onFailed();
            }
        });
    }

    /**
     * Registers a key for this device and protocol. Success requires a parsed body whose result
     * equals "success"; a non-2xx response leaves body() null and reports failure.
     */
    private void addKey(String token, String deviceId, ResultListener resultListener) {
        String proto = getKeyProto();
        if(proto.isEmpty()) {
            resultListener.onFailed();
            return;
        }
        Call<CommonResponse> requestAddKey = ApiClient.getApiInterface().getKey(proto, deviceId, token);
        requestAddKey.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                CommonResponse commonResponse = response.body();
                if (commonResponse != null && "success".equals(commonResponse.result))
                    resultListener.onSuccess();
                else
                    resultListener.onFailed();
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                resultListener.onFailed();
            }
        });
    }

    /**
     * Android O and later require a foreground-service start. Any exception thrown while starting
     * becomes a "FINISHED" broadcast, so listeners of BROADCAST_STATUS learn the attempt ended.
     */
    private void startService(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(intent);
            else
                context.startService(intent);
        }
        catch (Exception e) {
            Intent connectionStatus = new Intent();
            connectionStatus.setAction(BROADCAST_STATUS);
            connectionStatus.putExtra("message", "FINISHED");
            context.sendBroadcast(connectionStatus);
        }
    }

    /** Starts the service on a config the caller already has (OpenVPN, no server fetch). */
    public void startWithConfig(Context context, String config, String disallowedPackages) {
        this.config = config;
        mDisallowedPackages = disallowedPackages;
        startService(context, getIntent(context));
    }

    /**
     * Fields are assigned first because requestConfig, getVpnProto and getIntent read them inside
     * the asynchronous callbacks.
     */
    public void getRemoteConfig(Context context, LoginManager loginManager, String deviceId, String vpnServer, String protocol, String port, String disallowedPackages) {
        mServerName = vpnServer;
        mServerPort = port;
        mServerProtocol = protocol;
        mDisallowedPackages = disallowedPackages;
        loginManager.getShortToken( (String token)-> requestConfig(token, deviceId, new ResultListener() {
            @Override
            public void onSuccess() {
                // Non-null means the first fetch returned a 200 body, so the service starts
                // directly.
                if (config != null) {
                    Intent startVpn = getIntent(context);
                    startService(context, startVpn);
                } else {
                    // Null here comes only from the 404 "Service not found" branch: a key is
                    // added, then the config is fetched one more time.
                    addKey(token, deviceId, new ResultListener() {
                        @Override
                        public void onSuccess() {
                            requestConfig(token, deviceId, new ResultListener() {
                                @Override
                                public void onSuccess() {
                                    if (config != null) {
                                        Intent startVpn = getIntent(context);
                                        startService(context, startVpn);
                                    } else {
                                        Intent connectionStatus = new Intent();
                                        connectionStatus.setAction(BROADCAST_STATUS);
                                        connectionStatus.putExtra("message", "FINISHED");
                                        context.sendBroadcast(connectionStatus);
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    Intent connectionStatus = new Intent();
                                    connectionStatus.setAction(BROADCAST_STATUS);
                                    connectionStatus.putExtra("message", "FINISHED");
                                    context.sendBroadcast(connectionStatus);
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            Intent connectionStatus = new Intent();
                            connectionStatus.setAction(BROADCAST_STATUS);
                            connectionStatus.putExtra("message", "FINISHED");
                            context.sendBroadcast(connectionStatus);
                        }
                    });
                }
            }

            @Override
            public void onFailed() {
                Intent connectionStatus = new Intent();
                connectionStatus.setAction(BROADCAST_STATUS);
                connectionStatus.putExtra("message", "FINISHED");
                context.sendBroadcast(connectionStatus);
            }
        }));
    }
}
