/*
 * Holds one process-wide java.net.CookieManager that accepts all cookies, created on the first
 * getInstance call. resetCookieManager drops it, so the next getInstance builds a fresh one.
 */
package com.zalnevio.jokeroo;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Create a singleton cookie manager
 */
public class CookieManagerFactory
{
    private static CookieManager cookieManager = null;

    /** Returns a singleton cookie manager */
    public static CookieManager getInstance()
    {
        if (cookieManager == null)
        {
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        }

        return cookieManager;
    }

    public static boolean isCookieManagerNull()
    {
        return (cookieManager == null);
    }

    public static void resetCookieManager()
    {
        if (cookieManager != null)
        {
            cookieManager = null;
        }
    }
}
