/*
 * Keeps one login session per API domain: a long-lived token, a short-lived bearer token, their
 * expiry times and the account's details. All of these are mirrored in the domain's preferences so
 * the constructor can restore them. getShortToken hands out the short token and refreshes it with
 * the long token when it is within five seconds of expiry; logout and the account fetches in
 * doLogin go through it. login either runs a special mode chosen by a marker in the email
 * argument, or logs out first and then signs in. Results reach callers only through listener
 * callbacks.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.model.AccountDetailsResponse;
import com.renlalin.vpnsdk.rest.model.CommonResponse;
import com.renlalin.vpnsdk.rest.model.Product;
import com.renlalin.vpnsdk.rest.model.RefreshTokenResponse;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginManager {

    /**
     * shortTokenExpire is compared with the epoch time in seconds, and 0 always forces a refresh.
     * longTokenExpire is only stored, restored and cleared.
     */
    long shortTokenExpire, longTokenExpire;
    /**
     * shortToken is kept without the "Bearer " prefix; getShortToken adds the prefix when it hands
     * the token out.
     */
    String shortToken, longToken;
    String apiDomain;
    Context mContext;
    SharedPreferences preferences;
    /**
     * Restored from the account_details preference. It is null when nothing was stored, when the
     * JSON failed to parse, or after clearDetails.
     */
    private AccountDetails accountDetails;
    // The last token refresh got no answer (network error), so the tokens are not known to be bad.
    private boolean refreshUnreachable;

    /**
     * A login that ends with NO_ACTIVE_PLAN still stores tokens and a placeholder account, so this
     * can return true afterwards.
     */
    public boolean isLoggedIn() {
        return longToken != null && shortToken != null && accountDetails != null;
    }
    /**
     * Always ends in clearDetails and onSuccess, whether the server call answers, fails, or is
     * skipped because no short token could be had; onFailed is never called. The token sent to the
     * logout endpoint already carries the "Bearer " prefix.
     */
    public void logout(ResultListener resultListener) {
        getShortToken(shortToken -> {
            if (shortToken == null) {
                clearDetails();
                resultListener.onSuccess();
                return;
            }
            ApiClient.getApiInterface().logout(shortToken).enqueue(new Callback<CommonResponse>() {
                @Override
                public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                    clearDetails();
                    resultListener.onSuccess();
                }

                @Override
                public void onFailure(Call<CommonResponse> call, Throwable t) {
                    clearDetails();
                    resultListener.onSuccess();
                }
            });
        });
    }
    public AccountDetails getAccountDetails() {
        return accountDetails;
    }

    /**
     * Opens this domain's preferences and restores tokens and account at once, so isLoggedIn and
     * getVPNConfig work before any network call.
     */
    public LoginManager(String apiDomain, Context context) {
        this.apiDomain = apiDomain;
        this.mContext = context;
        preferences = Prefs.getPrefsForDomain(apiDomain, context);

        loadDetails();
    }

    /**
     * Region code of the configured locale, for example "DE"; it is sent only with the mobile
     * account lookup.
     */
    private String getCountry() {
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Memory is reset first, so that saveDetails then overwrites the stored tokens with null
     * values and zero expiries.
     */
    private void clearDetails() {
        longTokenExpire = 0;
        shortTokenExpire = 0;
        longToken = null;
        shortToken = null;
        accountDetails = null;
        // The stored account_details JSON goes with the tokens, so a restart loads no account.
        preferences.edit().remove("account_details").commit();
        saveDetails();
    }

    private void loadDetails() {
        longTokenExpire = preferences.getLong("longTokenExpire", 0);
        shortTokenExpire = preferences.getLong("shortTokenExpire", 0);

        longToken = preferences.getString("longToken", null);
        shortToken = preferences.getString("shortToken", null);

        loadAccountDetails();
    }

    /**
     * The device's ANDROID_ID, sent with every account lookup in doLogin.
     */
    private String getUUID() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * commit writes synchronously, so the tokens are on disk before the caller goes on; the
     * private setAccountDetails uses apply instead.
     */
    private void saveDetails() {
        preferences.edit()
                .putString("longToken", longToken)
                .putString("shortToken", shortToken)
                .putLong("longTokenExpire", longTokenExpire)
                .putLong("shortTokenExpire", shortTokenExpire)
                .commit();
    }

    /**
     * A malformed stored value is swallowed and treated as no account, so construction does not
     * fail.
     */
    private void loadAccountDetails() {
        String accountDetails = preferences.getString("account_details", null);
        if (accountDetails == null) {
            this.accountDetails = null;
            return;
        }
        try {
            this.accountDetails = AccountDetails.fromJSON(accountDetails);
        } catch (Exception ex) {
            this.accountDetails = null;
        }
    }

    /**
     * Null until an account is loaded or logged in. Otherwise it is built from the stored VPN user
     * name and password plus this app's package name.
     */
    public VpnConfig getVPNConfig() {
        if (accountDetails == null)
            return null;
        return new VpnConfig(accountDetails.getUserName(), accountDetails.getPassword(), mContext.getPackageName());
    }

    /**
     * apply writes the JSON in the background, and the field the getters read is updated right
     * away.
     */
    private void setAccountDetails(AccountDetails acd) {
        preferences.edit()
                .putString("account_details", acd.toJSON())
                .apply();

        accountDetails = acd;
    }

    /**
     * Replaces only the VPN user name and password on the current account. Every other field is
     * copied except the product id, which becomes 0. Nothing is sent to the server. When no
     * account is loaded, onFailed is called at once.
     */
    public void setAccountDetails(String userName, String password, ResultListener listener) {
        if (accountDetails == null) {
            listener.onFailed();
            return;
        }

        final AccountDetails acd = new AccountDetails(
                accountDetails.getEmail(),
                accountDetails.getAccountPassword(),
                userName,
                password,
                accountDetails.getAccountType(),
                accountDetails.getExpDate(),
                accountDetails.getAccountStatus(),
                accountDetails.isFree(),
                accountDetails.isDebug(),
                accountDetails.getExpired(),
                0,
                accountDetails.getClientId(),
                accountDetails.getLastProductChange(),
                accountDetails.getLongToken(),
                accountDetails.getFirstName(),
                accountDetails.getLastName(),
                accountDetails.getCompanyName(),
                accountDetails.clientNo,
                accountDetails.getZt()
        );

        setAccountDetails(acd);
        accountDetails = acd;

        listener.onSuccess();
    }

    public interface TokenCallback {
        void onGetToken(String token);
    }

    /**
     * Calls back synchronously with null when there is no long token, and with the cached token
     * when it is still fresh. Otherwise it calls back later from the refresh request. A successful
     * refresh replaces both tokens and both expiries and saves them. An error status, an empty
     * body or a network failure yields null and leaves the stored tokens unchanged.
     */
    public void getShortToken(TokenCallback tokenCallback) {
        if (longToken == null) {
            tokenCallback.onGetToken(null);
            return;
        }

        // Example: with the time at 1000 s and expiry at 1004, the check is 1005 >= 1004, so the
        // token is refreshed even though four seconds remain.
        if ((System.currentTimeMillis() / 1000) + 5 >= shortTokenExpire) { // add 5 seconds tolerance
            // The long token authorizes the refresh, and the request body is an empty map.
            ApiClient.getApiInterface().refreshToken(new HashMap<>(), "Bearer " + longToken).enqueue(new Callback<RefreshTokenResponse>() {
                protected void onSuccess(Response<RefreshTokenResponse> response) {
                    shortToken = response.body().shortToken;
                    shortTokenExpire = response.body().shortTokenExpireTs;
                    longToken = response.body().longToken;
                    longTokenExpire = response.body().longTokenExpireTs;

                    saveDetails();
                    tokenCallback.onGetToken("Bearer " + response.body().shortToken);
                }
                @Override
                public void onResponse(Call<RefreshTokenResponse> call, Response<RefreshTokenResponse> response) {
                    // Any HTTP answer, even a refusal, counts as reaching the server. Only
                    // onFailure sets the flag that the "$$reload$$" path reads.
                    refreshUnreachable = false;
                    if (response.isSuccessful() && response.body() != null)
                        onSuccess(response);
                    else
                        tokenCallback.onGetToken(null);
                }

                @Override
                public void onFailure(Call<RefreshTokenResponse> call, Throwable t) {
                    refreshUnreachable = true;
                    tokenCallback.onGetToken(null);
                }
            });
            return;
        }
        tokenCallback.onGetToken("Bearer " + shortToken);
    }
    /**
     * The four marker values reuse or refresh the current session, so they skip the logout. Any
     * other email first logs out, which clears the stored tokens and account, and then calls
     * doLogin whether logout reports success or failure.
     */
    public void login(String email, String password, String hCaptcha, LoginListener loginListener) {
        if ("$$get_token$$".equals(email) || "$$reload$$".equals(email) || "$$token$$".equals(email) || "$$short_token$$".equals(email)) {
            doLogin(email, password, hCaptcha, loginListener);
        } else {
            logout(new ResultListener() {
                @Override
                public void onSuccess() {
                    doLogin(email, password, hCaptcha, loginListener);
                }

                @Override
                public void onFailed() {
                    doLogin(email, password, hCaptcha, loginListener);
                }
            });
        }
    }
    /**
     * Picks a request from the email argument. Every account fetch shares one callback, which
     * turns the response into stored tokens and an AccountDetails and reports through
     * loginListener. "$$get_token$$" only fetches a short token and never reaches that callback.
     */
    private void doLogin(String email, String password, String hCaptcha, LoginListener loginListener) {

        final Callback<AccountDetailsResponse> callback = new Callback<AccountDetailsResponse>() {
            @Override
            public void onResponse(Call<AccountDetailsResponse> call, Response<AccountDetailsResponse> response) {
                if (response.isSuccessful()) {
                    AccountDetailsResponse acd = response.body();
                    if (acd == null) {
                        if (loginListener != null)
                            loginListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                        return;
                    }
                    if ("success".equals(acd.result)) {
                        Product prd = null;
                        // The loop keeps the last product in the list, so when there are several
                        // products only the final one becomes the account's plan.
                        if (acd.products != null)
                            for (Product product : acd.products.productList)
                                prd = product;
                        // With no product, the tokens and a placeholder account (empty strings,
                        // free, product id -1) are still saved, and the caller is told
                        // NO_ACTIVE_PLAN instead of success.
                        if (prd == null) {
                            final AccountDetails newDetails = new AccountDetails(
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    true,
                                    false,
                                    0,
                                    -1,
                                    acd.clientId,
                                    acd.lastProductChange,
                                    acd.longToken,
                                    acd.getFirstName(),
                                    acd.getLastName(),
                                    acd.getCompanyName(),
                                    acd.clientNo,
                                    acd.isZT == 1
                            );
                            shortToken = acd.shortToken;
                            shortTokenExpire = acd.shortTokenExpireTs;

                            longToken = acd.longToken;
                            longTokenExpire = acd.longTokenExpireTs;

                            saveDetails();
                            setAccountDetails(newDetails);

                            loginListener.onLoginFailed(LoginListener.FailReason.NO_ACTIVE_PLAN);
                            return;
                        }
                        // isFree is true unless productType is "1". isDebug is true only when
                        // debug is "on", and zt only when isZT is 1. Email and account password
                        // are stored as empty strings.
                        final AccountDetails newDetails = new AccountDetails(
                                "",
                        "",
                                prd.vpnUserName,
                                prd.vpnUserPassword,
                                prd.name,
                                prd.nextDueDate,
                                prd.status,
                                !"1".equals(prd.productType),
                                "on".equals(acd.debug),
                                prd.expiredTs,
                                prd.id,
                                acd.clientId,
                                acd.lastProductChange,
                                acd.longToken,
                                acd.getFirstName(),
                                acd.getLastName(),
                                acd.getCompanyName(),
                                acd.clientNo,
                                acd.isZT == 1
                        );

                        shortToken = acd.shortToken;
                        shortTokenExpire = acd.shortTokenExpireTs;

                        longToken = acd.longToken;
                        longTokenExpire = acd.longTokenExpireTs;


                        // The tokens are committed, and the account field is set, before
                        // onLoginSuccess runs.
                        saveDetails();
                        setAccountDetails(newDetails);

                        if (loginListener != null)
                            loginListener.onLoginSuccess(newDetails);
                    } else if (acd.code == 417 && acd.hCaptcha != null) {
                        // Reached when the result is not "success", the code is 417 and an
                        // hCaptcha payload is present. The hCaptcha argument of login is added to
                        // the credential request only when it is not null.
                        if (loginListener != null)
                            loginListener.onCaptchaRequired(acd.hCaptcha);
                    } else {
                        if (loginListener != null)
                            loginListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                    }
                } else {
                    if (loginListener != null)
                        loginListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                }
            }

            @Override
            public void onFailure(Call<AccountDetailsResponse> call, Throwable t) {
                if (loginListener != null)
                    loginListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
            }
        };
        // "$$token$$" treats password as a long token and exchanges it for a short one before
        // fetching the account; the old session's short token is not reused.
        if ("$$token$$".equals(email)) {
            // Setting the expiry to 0 makes getShortToken's check true at any current time, which
            // forces a refresh with the given long token. If that exchange fails, the whole
            // session is cleared.
            longToken = password;
            shortTokenExpire = 0;
            getShortToken(shortToken -> {
                if (shortToken == null) {
                    clearDetails();
                    loginListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                    return;
                }

                ApiClient.getApiInterface().getAccountDetails(shortToken, getUUID()).enqueue(callback);
            });
        } else if ("$$reload$$".equals(email)) {
            getShortToken(shortToken -> {
                if (shortToken == null) {
                    // Tokens are dropped when refused, kept when the server could not be reached.
                    if (!refreshUnreachable)
                        clearDetails();
                    loginListener.onLoginFailed(LoginListener.FailReason.LOGIN_FAILED);
                    return;
                }

                ApiClient.getApiInterface().getAccountDetails(shortToken, getUUID()).enqueue(callback);
            });
        } else if ("$$get_token$$".equals(email)) {
            // Hands the short token, or null, straight to onShortToken. Nothing else is stored
            // beyond what a refresh saves.
            getShortToken(loginListener::onShortToken);
        } else if ("$$short_token$$".equals(email)) {
            // The password is used as a short token as it stands, with no refresh and no change to
            // the stored tokens before the response.
            ApiClient.getApiInterface().getAccountDetails("Bearer " + password, getUUID()).enqueue(callback);
        } else if (email.startsWith("$RCAnonymousID:") || email.startsWith("$RC:")) {
            // These prefixes send the whole email value, with the locale region and device id, to
            // the mobile account endpoint; the password is not used.
            ApiClient.getApiInterface().getMobileAccountDetails(email, getCountry(), getUUID()).enqueue(callback);
        } else {
            // Plain credentials; the hCaptcha answer is added only when one was given.
            if (hCaptcha == null)
                ApiClient.getApiInterface().getAccountDetails(email, password, getUUID()).enqueue(callback);
            else
                ApiClient.getApiInterface().getAccountDetails(email, password, getUUID(), hCaptcha).enqueue(callback);
        }

    }
}
