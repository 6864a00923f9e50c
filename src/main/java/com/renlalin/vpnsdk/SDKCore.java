/*
 * Acts as the one object behind the SDK's public calls: it authenticates an API key against a
 * chosen API domain, manages the account and its products over Retrofit, and starts or stops the
 * VPN. Connections go either through VpnConfig, which drives the OpenVPN service, or through
 * Android's VpnManager with a provisioned IKEv2 profile. The service reports back through
 * package-scoped broadcasts, and the two receivers turn those into listener calls, the current
 * state and byte counters. Server lists are cached in DatabaseHandler registry values keyed by API
 * domain. The call order matters: initializeSDK sets the context and broadcast names, then
 * setAPIDomain must succeed to create the LoginManager and keep the key that most other methods
 * depend on.
 */
package com.renlalin.vpnsdk;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Ikev2VpnProfile;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlalin.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.interfaces.AdblockListener;
import com.renlalin.vpnsdk.interfaces.AddClientListener;
import com.renlalin.vpnsdk.interfaces.AuthResultListener;
import com.renlalin.vpnsdk.interfaces.BytesUpdatedListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.ProductsListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.interfaces.SecuredListener;
import com.renlalin.vpnsdk.interfaces.ServerListListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.ApiInterface;
import com.renlalin.vpnsdk.rest.model.AccountDeleteResponse;
import com.renlalin.vpnsdk.rest.model.AdblockResponse;
import com.renlalin.vpnsdk.rest.model.AddClientResponse;
import com.renlalin.vpnsdk.rest.model.AuthResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.GetProductsResponse;
import com.renlalin.vpnsdk.rest.model.RecommendedProtocol;
import com.renlalin.vpnsdk.rest.model.SecuredResponse;
import com.renlalin.vpnsdk.rest.model.ServerInfo;
import com.renlalin.vpnsdk.rest.model.ServerListStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.Socket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The constructor publishes each new object in the static instance field, so the static
 * NetworkCallback can reach the live SDK without holding a reference of its own.
 */
class SDKCore {

    /**
     * Overwritten by every construction, so only the most recently built SDKCore receives
     * network-change state checks.
     */
    public static SDKCore instance;
    /**
     * These three action names stay null until initializeSDK builds them from the package name, so
     * broadcasts and receiver registration depend on that call coming first.
     */
    private String BROADCAST_STATUS;
    private String BROADCAST_BYTECOUNT;
    private String BROADCAST_CONTROL;

    /**
     * Set only by initializeSDK; system services, the cache directory, the database and broadcasts
     * are all reached through it.
     */
    private Context mContext = null;
    /**
     * Null until a setAPIDomain reply reports success, and set back to null at the start of each
     * setAPIDomain; every method that calls into it relies on that success having happened.
     */
    private LoginManager loginManager=null;
    /**
     * Written by the status receiver, disconnect and updateState; isVpnActive derives its answer
     * from this value's level.
     */
    private OpenVPNState mCurrentState = OpenVPNState.NOT_CONNECTED;
    private BytesUpdatedListener mBytesUpdatedListener = null;
    private ConnectStatusChangedListener mStatusChangedListener = null;
    /**
     * mLastTick, mBytesIn and mBytesOut hold the values from the previous byte-count broadcast, so
     * the receiver can compute per-second rates from the difference.
     */
    private long mLastTick;
    private long mBytesIn;
    private long mBytesOut;
    /**
     * Stored as given and passed unchanged to VpnConfig on the next connect or connectWithConfig.
     */
    private String mDisallowedPackages;
    /**
     * Kept so initializeSDK can replace it and finalizeSDK can unregister it; it stays null below
     * Android R.
     */
    private NetworkCallback mNetworkCallback;

    public SDKCore() {
        instance = this;
    }
    public long getBytesIn() {
        return mBytesIn;
    }

    /**
     * True from the start of setAPIDomain until its authentication reply succeeds, and also before
     * setAPIDomain has ever been called.
     */
    public boolean notAuthorized(){return loginManager==null;}
    public long getBytesOut() {
        return mBytesOut;
    }

    /**
     * Waits 2000 ms on a Handler bound to the calling thread's looper, then asks the server
     * whether traffic looks secured; the delay gives a fresh tunnel time to come up before the
     * check.
     */
    private void isConnectionSecured(SecuredListener listener) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInterface api = ApiClient.getApiInterface();
                Call<SecuredResponse> call = api.checkSecured();
                call.enqueue(new Callback<SecuredResponse>() {
                    @Override
                    public void onResponse(Call<SecuredResponse> call, Response<SecuredResponse> response) {
                        SecuredResponse securedResponse = response.body();
                        // A missing body, for example on an HTTP error, counts as not secured, the
                        // same as a transport failure.
                        if (securedResponse == null) {
                            listener.onResponse(false);
                        } else listener.onResponse(securedResponse.isSecured());
                    }

                    @Override
                    public void onFailure(Call<SecuredResponse> call, Throwable t) {
                        listener.onResponse(false);
                    }
                });
            }
        }, 2000);
    }

    public void setBytesUpdatedListener (BytesUpdatedListener bytesUpdatedListener) {
        mBytesUpdatedListener = bytesUpdatedListener;
    }

    public void setStatusChangedListener (ConnectStatusChangedListener statusChangedListener){
        mStatusChangedListener = statusChangedListener;
    }

    /**
     * Delegates directly; it needs setAPIDomain to have succeeded, or loginManager is null.
     */
    public void login (String email, String password, String authToken, LoginListener resultListener) {
        loginManager.login(email, password,authToken,resultListener);

    }

    public void setAccountDetails (String userName, String password, ResultListener resultListener) {
        loginManager.setAccountDetails(userName, password,resultListener);
    }

    /**
     * Empty until setAPIDomain succeeds and cleared again at the start of each setAPIDomain; the
     * methods that compare it with "" fail fast with "No API key provided".
     */
    private String mAPIKey = "";

    /**
     * Builds the form fields for account creation and sends them through runCall, so the listener
     * gets onSuccess only when the server result is "success". A null listener is allowed.
     */
    public void createAccount (String email, String password, String plan, String location, String firstName, String lastName, String companyName, Boolean autoTerminate, final  AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null)
                resultListener.onFailed("No API key provided");
            return;
        }
        ApiInterface api = ApiClient.getApiInterface();
        HashMap<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        map.put("country", location);
        map.put("type", plan);
        // The raw key is never sent; getTimeApiKey hashes it with the current GMT day and hour, so
        // the sent value changes every hour.
        map.put("apikey", getTimeApiKey(mAPIKey));
        map.put("use_insecured_passwords", 1);
        // A null or FALSE autoTerminate leaves the field out rather than sending 0; each optional
        // name field is likewise sent only when non-null.
        if ( autoTerminate != null && autoTerminate )
            map.put("auto_terminate", 1);
        if (firstName != null)
            map.put("first_name", firstName);
        if (lastName != null)
            map.put("last_name", lastName);
        if (companyName != null)
            map.put("company_name", companyName);
        Call<AddClientResponse> call = api.addClient(map);

        runCall(call, new ResponseListener() {
            @Override
            public void onSuccess(CommonResponse result) {
                if (resultListener != null) resultListener.onSuccess();
            }

            @Override
            public void onFailed(String message) {
                if (resultListener != null) resultListener.onFailed(message);
            }
        });
    }

    /**
     * Requires a logged-in user; the short token arrives asynchronously, and the close request is
     * built and sent only inside that callback.
     */
    public void closeAccount (final AddClientListener resultListener)
    {
        if (!loginManager.isLoggedIn()){
            if (resultListener != null) resultListener.onFailed("User is not logged in");
            return;
        }
        loginManager.getShortToken(token -> {
            ApiInterface api = ApiClient.getApiInterface();
            HashMap<String, Object> map = new HashMap<>();
            map.put("apikey", getTimeApiKey(mAPIKey));
            Call<CommonResponse> call = api.closeClient(token, map);
            runCall(call, new ResponseListener() {
                @Override
                public void onSuccess(CommonResponse result) {
                    if (resultListener != null) resultListener.onSuccess();
                }

                @Override
                public void onFailed(String message) {
                    if (resultListener != null) resultListener.onFailed(message);
                }
            });
        });
    }
    public void cancelPlan(String leaveRequest, final AddClientListener resultListener)
    {
        if (!loginManager.isLoggedIn()){
            if (resultListener != null) resultListener.onFailed("User is not logged in");
            return;
        }
        loginManager.getShortToken(token -> {
            ApiInterface api = ApiClient.getApiInterface();
            HashMap<String, Object> map = new HashMap<>();

            map.put("apikey", getTimeApiKey(mAPIKey));
            // A null reason is sent as the type "other", so the server always receives a type.
            if (leaveRequest==null) map.put("type", "other"); else
            map.put("type", leaveRequest);
            Call<CommonResponse> call = api.cancelRequest(token, map);
            runCall(call, new ResponseListener() {
                @Override
                public void onSuccess(CommonResponse result) {
                    if (resultListener != null) resultListener.onSuccess();
                }

                @Override
                public void onFailed(String message) {
                    if (resultListener != null) resultListener.onFailed(message);
                }
            });
        });
    }

    /**
     * Uses its own callback instead of runCall: an HTTP error or transport failure reaches the
     * listener as an empty message, and only a successful body carries the server's message.
     */
    public void resetPassword (String email, final AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null)
                resultListener.onFailed("No API key provided");
            return;
        }
        ApiInterface api = ApiClient.getApiInterface();
        HashMap<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("apikey", getTimeApiKey(mAPIKey));
        Call<CommonResponse> call = api.resetPassword(map);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                if(response.isSuccessful() && response.body() != null) {
                    if (response.body().getResult().equals("success")) {
                        if (resultListener != null) resultListener.onSuccess();
                    } else {
                        if (resultListener != null) resultListener.onFailed(response.body().getMessage());
                    }
                } else {
                    if (resultListener != null) resultListener.onFailed("");
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                if (resultListener != null) resultListener.onFailed("");
            }
        });
    }

    public void logout(ResultListener resultListener) {
        loginManager.logout(resultListener);
    }

    public AccountDetails getAccountDetails() {
        return loginManager.getAccountDetails();
    }

    public String getAccountType() {
        // Returns "" instead of touching account details when no user is logged in;
        // getAccountExpDate follows the same rule.
        return loginManager.isLoggedIn() ? loginManager.getAccountDetails().accountType : "";
    }

    public String getAccountExpDate() {
        return loginManager.isLoggedIn() ? loginManager.getAccountDetails().expDate : "";
    }

    // zt requests the ZT server list for the logged-in user; otherwise standardVpn picks
    // the standard or NP list, cached per API domain.
    public void getServerList(Boolean standardVpn, Boolean zt, final ServerListListener serverListListener) {
        ApiInterface api = ApiClient.getApiInterface();
        // zt and standardVpn are unboxed, so both must be non-null. The ZT list is fetched fresh
        // with the user's short token each time and is never cached.
        if (zt) {
            if (loginManager.isLoggedIn()) {
                loginManager.getShortToken(token -> {
                    Call<List<ServerInfo>> call = api.getZTServerList(token);
                    call.enqueue(new Callback<List<ServerInfo>>() {
                        @Override
                        public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {
                            if (response.isSuccessful()) {
                                List<ServerInfo> data = response.body();
                                if (serverListListener != null) serverListListener.onSuccess(data);
                            } else
                                if (serverListListener != null) serverListListener.onFailed();
                        }

                        @Override
                        public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                            if (serverListListener != null) serverListListener.onFailed();
                        }
                    });
                });
                // Returns early because the token callback finishes the request; when no user is
                // logged in the listener gets onFailed at once.
                return;
            } else if (serverListListener != null) serverListListener.onFailed();
        } else if (standardVpn) {
            // Both calls are prepared, but the full list is enqueued only when the status call
            // shows that the cache is stale or cannot be trusted.
            Call<ServerListStatus> status = api.getServerListStatus();
            Call<List<ServerInfo>> list = api.getServerList();

            try (DatabaseHandler database = new DatabaseHandler(mContext)) {
                // Registry keys are scoped by API domain with dots replaced: for the domain "a.b"
                // the prefix is "__a__b", so the timestamp key becomes "SERVER_LIST_TS__a__b".
                String prefix = "__" + loginManager.apiDomain.replace(".", "__");
                // The stored timestamp is read once, before the status request; a missing value
                // counts as 0 in the callback.
                String last_ts = database.getRegistryValue("SERVER_LIST_TS" + prefix);
                status.enqueue(new Callback<ServerListStatus>() {
                    @Override
                    public void onResponse(Call<ServerListStatus> call, Response<ServerListStatus> response) {
                        // Example: a cached timestamp of 100 and a server lastUpdate of 150 give
                        // 150 > 100, so the list is refetched; a lastUpdate of 100 serves the
                        // cached JSON instead.
                        long timestamp = 0;
                        if (last_ts != null) timestamp = Long.parseLong(last_ts);
                        ServerListStatus listStatus = response.isSuccessful() && response.code() == 200 ? response.body() : null;
                        long status_ts = listStatus != null ? listStatus.lastUpdate : 0;
                        // When the status call fails with an HTTP error, listStatus is null and
                        // status_ts is 0. A refetched list is then stored with timestamp 0, so the
                        // next status check with any positive lastUpdate refetches again.
                        if (listStatus == null || (status_ts > timestamp)) {
                            list.enqueue(new Callback<List<ServerInfo>>() {
                                @Override
                                public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {
                                    if (response.isSuccessful()) {
                                        List<ServerInfo> data = response.body();
                                        // The timestamp is stored before the JSON list, and both
                                        // under the same prefix, so the next status check compares
                                        // against the list just saved.
                                        database.setRegistryValue("SERVER_LIST_TS" + prefix, Long.toString(status_ts));
                                        database.setRegistryValue("SERVER_LIST" + prefix, new Gson().toJson(data));
                                        if (serverListListener != null) serverListListener.onSuccess(data);
                                    } else {
                                        if (serverListListener != null) serverListListener.onFailed();
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                                    if (serverListListener != null) serverListListener.onFailed();
                                }
                            });
                        } else {
                            // The cache is used only when the status is fresh; if nothing was ever
                            // cached the listener gets onFailed, not an empty list.
                            if (serverListListener != null) {
                                String savedList = database.getRegistryValue("SERVER_LIST" + prefix);
                                if (savedList == null) serverListListener.onFailed(); else {
                                    // The anonymous TypeToken subclass keeps the generic element
                                    // type, so Gson rebuilds ServerInfo objects rather than
                                    // untyped maps.
                                    Type type = new TypeToken<ArrayList<ServerInfo>>() {
                                    }.getType();
                                    List<ServerInfo> data = new Gson().fromJson(savedList, type);
                                    serverListListener.onSuccess(data);
                                }
                            }
                        }
                    }

                    // When the status request cannot be made at all, for example when offline, the
                    // last cached list is served instead of failing.
                    @Override
                    public void onFailure(Call<ServerListStatus> call, Throwable t) {
                        if (serverListListener != null) {
                            String savedList = database.getRegistryValue("SERVER_LIST" + prefix);
                            if (savedList == null) serverListListener.onFailed();
                            else {
                                Type type = new TypeToken<ArrayList<ServerInfo>>() {
                                }.getType();
                                List<ServerInfo> data = new Gson().fromJson(savedList, type);
                                serverListListener.onSuccess(data);
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        } else {
            // The NP branch follows the same freshness rules with its own endpoints.
            Call<ServerListStatus> status = api.getServerListNPStatus();
            Call<List<ServerInfo>> list = api.getNPServerList();
            try (DatabaseHandler database = new DatabaseHandler(mContext)) {
                // The "_NP" prefix keeps NP timestamps and lists apart from the standard ones: for
                // the domain "a.b" the keys end in "_NP__a__b" instead of "__a__b".
                String prefix = "_NP__" + loginManager.apiDomain.replace(".", "__");
                String last_ts = database.getRegistryValue("SERVER_LIST_TS" + prefix);
                status.enqueue(new Callback<ServerListStatus>() {
                    @Override
                    public void onResponse(Call<ServerListStatus> call, Response<ServerListStatus> response) {
                        long timestamp = 0;
                        if (last_ts != null) timestamp = Long.parseLong(last_ts);
                        ServerListStatus listStatus = response.isSuccessful() && response.code() == 200 ? response.body() : null;
                        long status_ts = listStatus != null ? listStatus.lastUpdate : 0;
                        if (listStatus == null || (status_ts > timestamp)) {
                            list.enqueue(new Callback<List<ServerInfo>>() {
                                @Override
                                public void onResponse(Call<List<ServerInfo>> call, Response<List<ServerInfo>> response) {
                                    if (response.isSuccessful()) {
                                        List<ServerInfo> data = response.body();
                                        database.setRegistryValue("SERVER_LIST_TS" + prefix, Long.toString(status_ts));
                                        database.setRegistryValue("SERVER_LIST" + prefix, new Gson().toJson(data));
                                        if (serverListListener != null) serverListListener.onSuccess(data);
                                    } else {
                                        if (serverListListener != null) serverListListener.onFailed();
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<ServerInfo>> call, Throwable t) {
                                    if (serverListListener != null) serverListListener.onFailed();
                                }
                            });
                        } else {
                            if (serverListListener != null) {
                                String savedList = database.getRegistryValue("SERVER_LIST" + prefix);
                                if (savedList == null) serverListListener.onFailed(); else {
                                    Type type = new TypeToken<ArrayList<ServerInfo>>() {
                                    }.getType();
                                    List<ServerInfo> data = new Gson().fromJson(savedList, type);
                                    serverListListener.onSuccess(data);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerListStatus> call, Throwable t) {
                        if (serverListListener != null) {
                            String savedList = database.getRegistryValue("SERVER_LIST" + prefix);
                            if (savedList == null) serverListListener.onFailed();
                            else {
                                Type type = new TypeToken<ArrayList<ServerInfo>>() {
                                }.getType();
                                List<ServerInfo> data = new Gson().fromJson(savedList, type);
                                serverListListener.onSuccess(data);
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds an IKEv2 profile that uses the server address as the server identity and the VPN
     * config's username as both local identity and EAP username. The null argument is the server
     * root CA certificate. It needs a logged-in VPN config.
     */
    public Ikev2VpnProfile generateIkev2Profile(String vpnServer) {
        VpnConfig config = loginManager.getVPNConfig();
        Ikev2VpnProfile.Builder builder = new Ikev2VpnProfile.Builder(vpnServer, config.getUserName());
        builder.setAuthUsernamePassword(config.getUserName(), config.getPassword(), null);
        return builder.build();
    }

    /**
     * The status goes out on the same action the service uses, so locally decided states such as
     * CONNECTING or FINISHED reach the listener through statusBroadcastReceiver, and only while it
     * is registered.
     */
    private void sendStatusUpdate(String status) {
        Intent vpnstatusupdate = new Intent();
        vpnstatusupdate.setAction(BROADCAST_STATUS);
        vpnstatusupdate.putExtra("status", status);
        mContext.sendBroadcast(vpnstatusupdate);
    }

    /**
     * The listener is replaced before any checks, so even an attempt that ends at once reports
     * FINISHED to the new listener through the status broadcast.
     */
    public void connect(String server, String protocol, String port, ConnectStatusChangedListener statusChangedListener) {
        mStatusChangedListener = statusChangedListener;
        // On Android R and later any provisioned IKEv2 profile is stopped and removed first;
        // errors here, such as having no profile, are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                vpnManager.stopProvisionedVpnProfile();
                vpnManager.deleteProvisionedVpnProfile(); // remove the old IKEv2 profile
            } catch (Exception e) {
            }
        }
        // Without a VPN config (logged out) the attempt ends as FINISHED too.
        VpnConfig config = loginManager.getVPNConfig();
        if (config != null) {
            // The counters are reset so the first byte-count broadcast of the new session measures
            // its difference from zero.
            mBytesIn = 0;
            mBytesOut = 0;
            if (!loginManager.isLoggedIn()) {
                sendStatusUpdate("FINISHED");
                return;
            }
            // An account whose productId is -1 is not allowed to connect and ends as FINISHED.
            if (loginManager.getAccountDetails().productId == -1) {
                sendStatusUpdate("FINISHED");
                return;
            }

            // On R and later, "ipsec" starts the provisioned profile, using the session variant on
            // Android 13 and later. Below R an "ipsec" request falls through to the OpenVPN branch
            // with that protocol string.
            if ("ipsec".equals(protocol) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
                VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        vpnManager.startProvisionedVpnProfileSession();
                    else vpnManager.startProvisionedVpnProfile();
                } catch (Exception e) {
                    sendStatusUpdate("FINISHED");
                }
             } else if ((port != null) && (server != null) && (protocol != null)) {
                sendStatusUpdate("CONNECTING");
                config.getRemoteConfig(mContext, loginManager,getUUID(), server, protocol, port,mDisallowedPackages);
            } else sendStatusUpdate("FINISHED");
        } else sendStatusUpdate("FINISHED");
    }

    /**
     * CONNECT_WITH_CONFIG: the service starts on the caller's OpenVPN config instead of one fetched
     * for a server; without a config, login or product it ends as connect does.
     */
    public void connectWithConfig(String configText, ConnectStatusChangedListener statusChangedListener) {
        // When something is missing it delegates to connect with nulls, which also removes any
        // IKEv2 profile and then reports FINISHED by the same rules.
        VpnConfig config = loginManager.getVPNConfig();
        if (config == null || !loginManager.isLoggedIn() || loginManager.getAccountDetails().productId == -1) {
            connect(null, null, null, statusChangedListener);
            return;
        }
        // Unlike connect, the success path leaves any provisioned IKEv2 profile in place and
        // starts directly from the caller's config text.
        mStatusChangedListener = statusChangedListener;
        mBytesIn = 0;
        mBytesOut = 0;
        sendStatusUpdate("CONNECTING");
        config.startWithConfig(mContext, configText, mDisallowedPackages);
    }

    /**
     * The command travels as the integer extra "CMD" on the control action: disconnect sends 1 and
     * updateState sends 2.
     */
    private void sendServiceCommand(int cmd) {
        Intent intent = new Intent(BROADCAST_CONTROL);
        intent.putExtra("CMD", cmd);
        mContext.sendBroadcast(intent);
    }

    /**
     * With the OpenVPN service running, disconnect only sends command 1, and the new state arrives
     * later through the status broadcast. Otherwise it stops any detected IKEv2 VPN on R and later
     * and reports NOT_CONNECTED to the listener right away.
     */
    public void disconnect() {
        if (isServiceRunning(OpenVPNService.class)) {
            sendServiceCommand(1);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (isIkev2Up()) {
                    VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
                    vpnManager.stopProvisionedVpnProfile();
                    vpnManager.deleteProvisionedVpnProfile();
                }
            }

            mCurrentState = OpenVPNState.NOT_CONNECTED;
            if (mStatusChangedListener != null)
                mStatusChangedListener.onStatusChanged(mCurrentState);
        }
    }

    /**
     * Initializes SDK. Must be called before any other method is invoked.
     *
     * @param context pass Your activity context
     * @param apiKey  pass your API Key
     * @return always null
     */
    public String initializeSDK(Context context, String apiKey) {
        // Keeping the context means the SDK holds it for as long as this object lives; finalizeSDK
        // releases the receivers and callback registered on it.
        mContext = context;
        mAPIKey = apiKey;
        String pkgName = mContext.getPackageName();
        // Deriving the actions from the package name keeps apps that embed the SDK apart: the
        // package "com.app" gives the action "com.app.VPN_STATUS".
        BROADCAST_STATUS = pkgName + ".VPN_STATUS";
        BROADCAST_BYTECOUNT = pkgName + ".BYTECOUNT";
        BROADCAST_CONTROL = pkgName + ".VPNSERVICE";
        // Registration failures are swallowed, so a failed registration shows up only as missing
        // status and byte updates.
        try {
            // Android 13 and later require an explicit export flag. NOT_EXPORTED limits delivery
            // to broadcasts from this app; below 13 ContextCompat does so with the app's own
            // signature permission (declared in the manifest).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                mContext.registerReceiver(statusBroadcastReceiver, new IntentFilter(BROADCAST_STATUS), Context.RECEIVER_NOT_EXPORTED);
                mContext.registerReceiver(byteCountBroadcastReceiver, new IntentFilter(BROADCAST_BYTECOUNT), Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(mContext, statusBroadcastReceiver, new IntentFilter(BROADCAST_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED);
                ContextCompat.registerReceiver(mContext, byteCountBroadcastReceiver, new IntentFilter(BROADCAST_BYTECOUNT), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
        }
        // The default-network callback replaces the one an earlier call registered; finalizeSDK
        // unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mNetworkCallback != null) connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = new NetworkCallback();
            connectivityManager.registerDefaultNetworkCallback(mNetworkCallback);
        }
        // No value is ever produced; callers get null on every path.
        return null;
    }

    public boolean isVpnActive() {
        // Any state whose level is above LEVEL_NOT_CONNECTED counts as active, including states
        // reached while a connection is still being set up.
        return mCurrentState.getLevel() > OpenVPNState.LEVEL_NOT_CONNECTED;
    }

    public boolean isLoggedIn() {
        return loginManager.isLoggedIn();
    }

    /**
     * Older NetworkInfo check, reporting true only for a connected active network.
     */
    private boolean isNetworkAvailableDeprecated (ConnectivityManager cm ) {
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Returns false when there is no active network or no capabilities; otherwise it needs one of
     * four transports: Wi-Fi, cellular, Ethernet or Bluetooth.
     */
    public boolean isNetworkAvailable () {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network net =  cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(net);
        return  nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    public String getUUID () {
        // The ANDROID_ID setting serves as the device identifier passed to getRemoteConfig during
        // connect.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads /proc/cpuinfo through a child cat process in 1024-byte chunks; an IOException returns
     * whatever text was read before it.
     */
    public String getCPUInfo() {
        Process process;
        StringBuilder sb = new StringBuilder();
        try {
            process = new ProcessBuilder().command("/system/bin/cat", "/proc/cpuinfo")
                    .start();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1)
                sb.append(new String(buffer, 0, read));
            is.close();
        } catch (IOException ex) {
        }
        return sb.toString();
    }
    public boolean isAESSupported ()
    {
        // A plain substring test on the lowercased text, so "aes" anywhere in the output counts,
        // for example in a features line such as "fp aes pmull".
        return getCPUInfo().toLowerCase().contains("aes");
    }

    /**
     * Slot 0 holds the average round-trip time, slot 1 the whole min/avg/max/mdev figure and slot
     * 2 the loss percentage; any slot whose pattern is not found stays null.
     */
    public String[] getLatencyAndPacketLost (String server)  {
        String res[] = new String[3];
        String CMD_PING = "/system/bin/ping";
        String ARGS_PING = "-c 4";
        // The process gets three arguments: the ping binary, the "-c 4" count as a single element,
        // and the server.
        String ping = executeCMD(CMD_PING, ARGS_PING, server);
        // The last match wins. In "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" the labels match
        // first and the numbers last, so slot 1 becomes "10.1/12.3/15.0/1.2" and splitting on "/"
        // puts "12.3" in slot 0.
        Pattern ptrnPingGroup = Pattern.compile("\\s\\S+/\\S+/\\S+/\\S+\\s");
        Pattern ptrnLostPackage = Pattern.compile("\\d+%\\spacket\\sloss");
        Pattern ptrnDigits = Pattern.compile("\\d+");
        if (!TextUtils.isEmpty(ping)) {
            Matcher matcher = ptrnPingGroup.matcher(ping);
            String group = "";
            while (matcher.find()) {
                group = matcher.group();
            }
            if (!TextUtils.isEmpty(group)) {
                res[1] = group.trim();
                String[] stats = group.split("/");
                if (stats.length > 2) {
                    res[0] = stats[1]; //avg
                }
            }

            // From "25% packet loss" the last loss phrase is kept, and then its last run of
            // digits, so slot 2 becomes "25".
            matcher = ptrnLostPackage.matcher(ping);
            group = "";
            while (matcher.find()) {
                group = matcher.group();
            }
            if (!TextUtils.isEmpty(group)) {
                matcher = ptrnDigits.matcher(group);
                group = "";
                while (matcher.find()) {
                    group = matcher.group();
                }
                if (!TextUtils.isEmpty(group)) {
                    res[2] = group;
                }
            }
        }
        return res;
    }
    /**
     * Joins stdout line by line with "\n" until the stream ends. Stderr is not read, and an
     * IOException returns the output gathered so far.
     */
    public String executeCMD(String...command) {
        StringBuilder output = new StringBuilder();
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while(line != null) {
                output.append(line);
                output.append("\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
        }
        return output.toString();
    }
    /**
     * Derives the hourly request key: it inserts the GMT day and hour into the key at the position
     * given by the hour, hashes the result with MD5 and returns 32 lowercase hex digits. A key
     * shorter than the hour value makes substring throw.
     */
    private String getTimeApiKey (String api_key)
    {
        SimpleDateFormat dt = new SimpleDateFormat("dd", Locale.getDefault());
        dt.setTimeZone (TimeZone.getTimeZone("gmt"));
        String day =dt.format(new Date());
        dt = new SimpleDateFormat("HH", Locale.getDefault());
        dt.setTimeZone (TimeZone.getTimeZone("gmt"));
        String hour = dt.format(new Date());
        int i = Integer.parseInt(hour);
        // Example: for the key "abcdef" at hour "03" on day "15", i is 3, so the hashed text is
        // "abc" + "15" + "03" + "def" = "abc1503def"; at hour "00" the day and hour go in front.
        String mtoken = api_key.substring(0,i) + day + hour + api_key.substring(i);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(mtoken.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // A missing digest or charset gives an empty string, which the server then receives as
            // the key.
            return "";
        }
    }

    /**
     * Points ApiClient at the new domain and clears the key and LoginManager before checking, so
     * calls made while the reply is pending see no API key and no authorization.
     */
    public void setAPIDomain (String apiDomain, String apiKey, AuthResultListener result ) {
        ApiClient.setApiDomain(mContext, apiDomain);
        mAPIKey = "";
        loginManager=null;
        //check sdk api_key compability with api server
        ApiInterface api = ApiClient.getApiInterface();
        Call<AuthResponse> call = api.authSDK(getTimeApiKey(apiKey));
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // Failure paths: an HTTP error body is parsed as an AuthResponse and its message
                // reported. If parsing throws, the "Real-Url" response header is reported instead,
                // or "No url" when the header is absent.
                if (!response.isSuccessful()) try (okhttp3.ResponseBody errorBody = response.errorBody()) {
                    if (errorBody == null) result.onFailed("Unknown error"); else {
                        Gson gson = new Gson();
                        AuthResponse data = gson.fromJson(errorBody.string(), AuthResponse.class);
                        result.onFailed(data.getMessage());
                    }
                } catch (Exception e) {
                    String url = response.headers().get("Real-Url");
                    if (url == null) result.onFailed("No url");
                    else result.onFailed(url);
                }
                else {
                    AuthResponse authResponse = response.body();
                    if (authResponse != null && authResponse.isSuccess()) {
                        // The key and a new LoginManager for this domain are stored only here, on
                        // a successful body, which is what enables the account and VPN methods.
                        mAPIKey = apiKey;
                        loginManager = new LoginManager(apiDomain, mContext);
                        List<RecommendedProtocol> recommendations = new ArrayList<>();
                        // Only the protocol of each geo recommendation is kept, in server order,
                        // for the success callback.
                        for (AuthResponse.Recommendation rec: authResponse.geoRecommendation) {
                            recommendations.add(rec.getProtocol());
                        }
                        result.onSuccess(recommendations);
                    }
                    else if (authResponse == null) {
                        // A successful HTTP status with no body is reported through the "Real-Url"
                        // header, or "No Url" when the header is absent.
                        String url = response.headers().get("Real-Url");
                        if (url == null) result.onFailed("No Url");
                        else result.onFailed(url);
                    }
                    else result.onFailed(authResponse.getStatus());
                }
            }
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                result.onFailed(t.getMessage());
            }
        });

    }

    public void setLogging (boolean logging)
    {
        ApiClient.setLogging(logging);
    }

    /**
     * Reads openvpn.log from the cache directory; a missing context, a missing file or a read
     * error gives "".
     */
    public String getVPNLog () {
        if (mContext != null) {
            String fName = mContext.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";
            File log = new File(fName);
            if (log.exists()) {
                try {
                    return getStringFromFile(fName);
                } catch (Exception e) {
                    return "";
                }
            } else return "";
        } else return "";
    }

    /**
     * Reads the whole stream as lines, each ending in "\n", so the result ends with a newline;
     * closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws java.lang.Exception{
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Uses the default charset. If the conversion throws, it leaves before the explicit close.
     */
    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }
    /**
     * Opens a blocking TCP connection with no timeout set, and every exception means closed. On
     * Android's main thread the network check throws, so the result there is false.
     */
    public boolean isPortOpened (String ip,int port)
    {
        try (Socket s = new Socket(ip, port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Scans all networks for one that lacks NOT_VPN, that is, a VPN, and has a positive owner UID.
     * getOwnerUid needs Android Q or later; every caller checks for R first.
     */
    private boolean isIkev2Up () {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network: networks) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc!= null && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            && nc.getOwnerUid()>0)
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Matches running services by class name; getRunningServices on recent Android reports only
     * the caller's own services, which is enough for the SDK's own OpenVPNService.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the OpenVPN service runs, command 2 asks it to report its state. Otherwise only IKEv2
     * is checked: the state is CONNECTED only when vpnType is IKEv2, the device is on R or later, and an
     * app-owned VPN network exists.
     */
    public String updateState(int vpnType) {
        if (isServiceRunning(OpenVPNService.class))
        {
            // The answer comes later: the service replies on the status action, and
            // statusBroadcastReceiver updates the state and the listener.
            sendServiceCommand(2);
        } else {
            // Example: vpnType IKEv2 on Android Q gives NOT_CONNECTED even if a VPN is up, because
            // the R check fails before isIkev2Up runs.
            mCurrentState =(vpnType==VPNSDK.VPN_TYPES.IKEv2) &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isIkev2Up() ? OpenVPNState.CONNECTED : OpenVPNState.NOT_CONNECTED;
            if (mStatusChangedListener != null)
                mStatusChangedListener.onStatusChanged(mCurrentState);
        }
        // Returns null on both paths; the state reaches callers only through the listener.
        return null;
    }

    /**
     * An IllegalArgumentException, thrown for a receiver that is not registered, is ignored, so
     * pauseSDK can run more than once.
     */
    private void unregisterReceiver (BroadcastReceiver receiver) {
        try {
            if (mContext != null)
                mContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore ) {}
    }
    /**
     * Stops status and byte updates while keeping state and the network callback; resumeSDK
     * registers the receivers again.
     */
    public void pauseSDK() {
        unregisterReceiver(statusBroadcastReceiver);
        unregisterReceiver(byteCountBroadcastReceiver);
    }

    /**
     * Uses the same actions and not-exported flags as initializeSDK, so it needs initializeSDK to
     * have set the context and action names.
     */
    public void resumeSDK() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(statusBroadcastReceiver, new IntentFilter(BROADCAST_STATUS), Context.RECEIVER_NOT_EXPORTED);
            mContext.registerReceiver(byteCountBroadcastReceiver, new IntentFilter(BROADCAST_BYTECOUNT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(mContext, statusBroadcastReceiver, new IntentFilter(BROADCAST_STATUS), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(mContext, byteCountBroadcastReceiver, new IntentFilter(BROADCAST_BYTECOUNT), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Releases every registration that initializeSDK made; receivers that are already unregistered
     * are ignored, and the network callback is cleared so a later initializeSDK registers a fresh
     * one.
     */
    public void finalizeSDK() {
        try {
            mContext.unregisterReceiver(statusBroadcastReceiver);
        } catch (IllegalArgumentException ignore ) {}
        try {
            mContext.unregisterReceiver(byteCountBroadcastReceiver);
        } catch (IllegalArgumentException ignore ) {}
        if (mNetworkCallback != null) {
            ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
    }

    public void setDisallowedPackages(String packages) {
        mDisallowedPackages = packages;
    }

    /**
     * Each status string is mapped through OpenVPNState.fromString, stored, then passed to the
     * listener if one is set.
     */
    private final BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCurrentState = OpenVPNState.fromString(intent.getStringExtra("status"));
            if (mStatusChangedListener != null)
                mStatusChangedListener.onStatusChanged(mCurrentState);
        }
    };

    /**
     * Turns running totals into rates: a previous 10000 bytes at 1000 ms and 15000 at 3000 ms give
     * 5000 * 1000 / 2000 = 2500 bytes per second. A zero interval reports a rate of 0 instead of
     * dividing by zero.
     */
    private final BroadcastReceiver byteCountBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long tmpBytesIn = intent.getLongExtra("bytesIn", 0);
            long tmpBytesOut = intent.getLongExtra("bytesOut", 0);
            long currentTick = System.currentTimeMillis();
            // connect resets the byte totals but not mLastTick, so the first rate of a session is
            // averaged over the whole time since the previous broadcast.
            long diffTick = currentTick - mLastTick;
            long diffBytesIn = tmpBytesIn - mBytesIn;
            long diffBytesOut = tmpBytesOut - mBytesOut;
            mBytesIn = tmpBytesIn;
            mBytesOut = tmpBytesOut;
            mLastTick = currentTick;
            long diffBytesInSecond = 0;
            long diffBytesOutSecond = 0;
            if (diffTick != 0) {
                diffBytesInSecond = diffBytesIn * 1000 / diffTick;
                diffBytesOutSecond = diffBytesOut * 1000 / diffTick;
            }
            if (mBytesUpdatedListener != null)
                mBytesUpdatedListener.updateByteCount(mBytesIn, mBytesOut, diffBytesInSecond, diffBytesOutSecond);
        }
    };

    /**
     * Unlike the other account calls, the listener must be non-null once the user is logged in; on
     * success it receives the URL from the response.
     */
    public void requestAccountDelete(AdblockListener resultListener){
        if (!loginManager.isLoggedIn()){
            if (resultListener != null) resultListener.onFailed("");
            return;
        }
        loginManager.getShortToken(token -> {
            Call<AccountDeleteResponse> call = ApiClient.getApiInterface().requestAccountDelete(token);
            call.enqueue(new Callback<AccountDeleteResponse>() {
                @Override
                public void onResponse(Call<AccountDeleteResponse> call, Response<AccountDeleteResponse> response) {
                    if (response.isSuccessful() && response.body() != null && "success".equals(response.body().result)){
                        resultListener.onSuccess(response.body().url);
                    } else resultListener.onFailed("");
                }

                @Override
                public void onFailure(Call<AccountDeleteResponse> call, Throwable t) {
                    resultListener.onFailed("");
                }
            });
        });
    }

    /**
     * The current product ID is read from the account details when the token arrives, then sent
     * with the requested plan.
     */
    public void changePlan(String plan, final AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null)
                resultListener.onFailed("No API key provided");
            return;
        }
        if (!loginManager.isLoggedIn()) {
            if (resultListener != null) resultListener.onFailed("User is not logged in");
            return;
        }
        loginManager.getShortToken(token -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("product_id", loginManager.getAccountDetails().getProductId());
            map.put("new_product_plan", plan);
            map.put("apikey", getTimeApiKey(mAPIKey));
            Call<CommonResponse> call = ApiClient.getApiInterface().upgradeProduct(token, map);
            runCall(call, new ResponseListener() {
                @Override
                public void onSuccess(CommonResponse result) {
                    if (resultListener != null) resultListener.onSuccess();
                }

                @Override
                public void onFailed(String message) {
                    if (resultListener != null) resultListener.onFailed(message);
                }
            });
        });
    }

    /**
     * Unlike changePlan, it sends only the plan type and no current product ID.
     */
    public void newProduct(String plan, final AddClientListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null)
                resultListener.onFailed("No API key provided");
            return;
        }
        if (!loginManager.isLoggedIn()) {
            if (resultListener != null) resultListener.onFailed("User is not logged in");
            return;
        }
        loginManager.getShortToken(token -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("type", plan);
            map.put("apikey", getTimeApiKey(mAPIKey));
            Call<CommonResponse> call = ApiClient.getApiInterface().newProduct(token, map);
            runCall(call, new ResponseListener() {
                @Override
                public void onSuccess(CommonResponse result) {
                    if (resultListener != null) resultListener.onSuccess();
                }

                @Override
                public void onFailed(String message) {
                    if (resultListener != null) resultListener.onFailed(message);
                }
            });
        });
    }

    /**
     * Shared reply handling. A non-2xx status, or a body that is not a CommonResponse such as a
     * null body, is reported with the "message" field of the JSON error body, or "" when there is
     * none or it cannot be parsed. A CommonResponse succeeds only when its result is "success".
     */
    private <T> void runCall(Call<T> call, final ResponseListener listener) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                T body = response.body();
                // Try-with-resources closes the error body after it has been read once.
                if(!response.isSuccessful() || !(body instanceof CommonResponse)) try (okhttp3.ResponseBody errorBody = response.errorBody()) {
                    if (errorBody == null) listener.onFailed(""); else {
                        JSONObject err = new JSONObject(errorBody.string());
                        listener.onFailed(err.getString("message"));
                    }
                } catch (Exception e) {
                    listener.onFailed("");
                } else {
                    CommonResponse baseResponse = (CommonResponse) body;
                    if ("success".equals(baseResponse.getResult())) listener.onSuccess(baseResponse);
                    else listener.onFailed(baseResponse.getMessage());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                listener.onFailed("");
            }
        });
    }

    public void getProducts(final ProductsListener resultListener) {
        if ("".equals(mAPIKey)) {
            if (resultListener != null)
                resultListener.onFailed("No API key provided");
            return;
        }
        if (!loginManager.isLoggedIn()) {
            if (resultListener != null) {
                resultListener.onFailed("User is not logged in");
            }
        } else {
            loginManager.getShortToken(token -> {
                HashMap<String, Object> map = new HashMap<>();
                map.put("apikey", getTimeApiKey(mAPIKey));
                Call<GetProductsResponse> call = ApiClient.getApiInterface().getProducts(token, map);
                runCall(call, new ResponseListener() {
                    @Override
                    public void onSuccess(CommonResponse result) {
                        // The cast assumes runCall received the GetProductsResponse declared by
                        // this call, which holds because only success bodies that are
                        // CommonResponse reach onSuccess.
                        if (resultListener != null) resultListener.onSuccess(((GetProductsResponse) result).products);
                    }

                    @Override
                    public void onFailed(String message) {
                        if (resultListener != null) resultListener.onFailed(message);
                    }
                });
            });
        }
    }

    public void getAdblock (final AdblockListener resultListener)
    {
        if (!loginManager.isLoggedIn()){
            if (resultListener != null) resultListener.onFailed("User is not logged in");
            return;
        }
        loginManager.getShortToken(token -> {
            Call<AdblockResponse> call = ApiClient.getApiInterface().getAdblock(token);
            runCall(call, new ResponseListener() {
                @Override
                public void onSuccess(CommonResponse result) {
                    // The AdblockResponse cast is paired with the getAdblock call in the same way;
                    // its value is passed to the listener.
                    if (resultListener != null) resultListener.onSuccess(((AdblockResponse) result).getAdblock());
                }

                @Override
                public void onFailed(String message) {
                    if (resultListener != null) resultListener.onFailed(message);
                }
            });
        });
    }

    public void setAdblock (String value, final AdblockListener resultListener)
    {
        if (!loginManager.isLoggedIn()){
            if (resultListener != null) resultListener.onFailed("User is not logged in");
            return;
        }
        loginManager.getShortToken(token -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("set", value);
            Call<AdblockResponse> call = ApiClient.getApiInterface().setAdblock(token, map);
            runCall(call, new ResponseListener() {
                @Override
                public void onSuccess(CommonResponse result) {
                    // Setting the value returns nothing to the caller, so success is reported with
                    // null.
                    if (resultListener != null) resultListener.onSuccess(null);
                }

                @Override
                public void onFailed(String message) {
                    if (resultListener != null) resultListener.onFailed(message);
                }
            });
        });
    }

    /**
     * Bridges runCall to the public listener types; each caller maps success and failure onto its
     * own interface.
     */
    interface ResponseListener {
        void onSuccess(CommonResponse result);
        void onFailed(String message);
    }

    /**
     * Registered as the default-network callback from initializeSDK. Every capability change
     * re-checks the VPN state as IKEv2 through the static instance, which becomes command 2 while
     * the OpenVPN service runs.
     */
    public static class NetworkCallback extends ConnectivityManager.NetworkCallback{
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            instance.updateState(VPNSDK.VPN_TYPES.IKEv2);
        }
    }
}
