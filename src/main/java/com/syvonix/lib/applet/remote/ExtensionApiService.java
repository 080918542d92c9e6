/*
 * Supplies the base service with its API map, read on every call from the client's extension API
 * manager.
 */
package com.syvonix.lib.applet.remote;

import app.sdk.core.impl.service.BaseApiService;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.interfaces.IApi;

import java.util.Map;

public class ExtensionApiService extends BaseApiService {

    @Override
    public Map<String, IApi> getApis() {
        return FinAppClient.INSTANCE.getExtensionApiManager().getRegisteredApis();
    }
}
