/*
 * Stand-in for the sign-in service's IAMProxy (not to be had here): hands out the ServiceAPI.
 */
package com.adventnet.iam;

public class IAMProxy {

    private static final IAMProxy INSTANCE = new IAMProxy();

    public static IAMProxy getInstance() {
        return INSTANCE;
    }

    public ServiceAPI getServiceAPI() {
        return new ServiceAPI();
    }
}
