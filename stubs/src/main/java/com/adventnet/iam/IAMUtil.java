/*
 * Stand-in for the sign-in service's IAMUtil (not to be had here): only the members this module
 * calls. The signed-in user's ticket is the system property iam.ticket.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.SecurityUtil;

import javax.servlet.http.HttpServletRequest;

public class IAMUtil {

    /** null when iam.ticket is unset, as for a signed-out caller. */
    public static String getCurrentTicket() {
        return System.getProperty("iam.ticket");
    }

    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static String getRemoteUserIPAddress(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static String generateRemoteUserIPSignature(HttpServletRequest request) {
        return SecurityUtil.sign(request.getRemoteAddr());
    }
}
