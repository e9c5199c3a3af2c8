/*
 * Stand-in for the sign-in service's Service (not to be had here): a service's name and web URL.
 */
package com.adventnet.iam;

public class Service {

    private final String serviceName;
    private final String webUrl;

    public Service(String serviceName, String webUrl) {
        this.serviceName = serviceName;
        this.webUrl = webUrl;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getWebUrl() {
        return webUrl;
    }
}
