/*
 * Loads the store.properties resource into one static Properties table when the class is first
 * initialized, and serves each setting through a static getter that reads one fixed key. Every
 * getter reads that same table, which is never reloaded, so a changed file is only seen after the
 * class is initialized again.
 */
package com.zoho.store;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the store module, read once from store.properties on the classpath. A key that is
 * not set gives null.
 */
public class StoreConf {

    private static final Logger LOGGER = Logger.getLogger(StoreConf.class.getName());

    /**
     * Shared by every getter; it stays empty when the resource is missing, so each getter then
     * returns null.
     */
    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = StoreConf.class.getClassLoader().getResourceAsStream("store.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
            else {
                LOGGER.log(Level.SEVERE, "store.properties not found on the classpath");
            }
        } catch (Exception e) {
            // The error is logged and not rethrown, so class initialization still completes and
            // callers see unread keys as null.
            LOGGER.log(Level.SEVERE, "Exception while reading store.properties ::::" + e.getMessage(), e);
        }
    }

    public static String getPaymentsURL() {
        return PROPERTIES.getProperty("paymentsurl");
    }

    public static String getSubscriptionImpl() {
        return PROPERTIES.getProperty("subscriptionimpl");
    }

    public static String getCommonImpl() {
        return PROPERTIES.getProperty("commonimpl");
    }

    public static String getReferralImpl() {
        return PROPERTIES.getProperty("referralimpl");
    }

    public static String getEventHandlerImpl() {
        return PROPERTIES.getProperty("eventhandlerimpl");
    }

    public static String getMailIAMImpl() {
        return PROPERTIES.getProperty("mailiamimpl");
    }
}
