package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.rest.model.RecommendedProtocol;

import java.util.List;

/**
 * Authentication callback: recommended protocols on success, status string otherwise.
 */
public interface AuthResultListener {
    public void onSuccess(List<RecommendedProtocol> protocols);
    public void onFailed(String status);
}
