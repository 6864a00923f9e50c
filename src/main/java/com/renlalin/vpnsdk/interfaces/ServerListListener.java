package com.renlalin.vpnsdk.interfaces;

import com.renlalin.vpnsdk.rest.model.ServerInfo;

import java.util.List;

/**
 * Server list callback: ServerInfo entries on success, no detail otherwise.
 */
public interface ServerListListener {
    public void onSuccess(List<ServerInfo> servers);
    public void onFailed();
}
