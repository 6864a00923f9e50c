package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.AccountDetails;

/**
 * Login callbacks: account details on success, a FailReason on failure, plus captcha and
 * short-token delivery.
 */
public interface LoginListener {
    /**
     * Reasons passed to onLoginFailed.
     */
    enum FailReason {
        NO_PERMISSION,
        LOGIN_FAILED,
        NO_ACTIVE_PLAN
    }
    public void onLoginSuccess(AccountDetails account);
    public void onLoginFailed(FailReason reason);
    public void onCaptchaRequired(String captcha);
    public void onShortToken(String shortToken);
}
