/*
 * Stand-in for the sign-in service's ServiceAPI (not to be had here): the services are the system
 * properties iam.service.<name>=<weburl>, in the order of their names.
 */
package com.adventnet.iam;

import java.util.ArrayList;
import java.util.TreeSet;

public class ServiceAPI {

    private static final String PREFIX = "iam.service.";

    public ArrayList<Service> getAllServicesByOrder() {
        ArrayList<Service> services = new ArrayList<>();
        for (String key : new TreeSet<>(System.getProperties().stringPropertyNames())) {
            if (key.startsWith(PREFIX)) {
                services.add(new Service(key.substring(PREFIX.length()), System.getProperty(key)));
            }
        }
        return services;
    }
}
