/*
 * Gives the process one shared client and, through it, one lazily built license service.
 */
package com.syvonix.finochat.sdkcore.client;

import com.syvonix.finochat.sdkcore.services.FinoLicenseServiceImpl;

/**
 * SDK核心入口，提供License服务
 */
public class FinoChatSDKCoreClient {

    private static volatile FinoChatSDKCoreClient instance;

    private IFinoLicenseService licenseService;

    private FinoChatSDKCoreClient() {
    }

    /**
     * The field is volatile, so the unlocked first check sees only a fully built instance; the
     * second check inside the lock stops two threads from each creating one.
     */
    public static FinoChatSDKCoreClient getInstance() {
        if (instance == null) {
            synchronized (FinoChatSDKCoreClient.class) {
                if (instance == null) {
                    instance = new FinoChatSDKCoreClient();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized, so concurrent first calls build a single FinoLicenseServiceImpl.
     */
    public synchronized IFinoLicenseService finoLicenseService() {
        if (licenseService == null) {
            licenseService = new FinoLicenseServiceImpl();
        }
        return licenseService;
    }
}
