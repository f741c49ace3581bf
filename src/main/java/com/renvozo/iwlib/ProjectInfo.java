package com.renvozo.iwlib;

/**
 * Build facts: the flavour (Mac where the system property iwlib.mac is "true", else Ma), the
 * library version, and the web service path on the server.
 */
public class ProjectInfo
{
    public static boolean isMac()
    {
        return "true".equals(System.getProperty("iwlib.mac"));
    }

    public static String getVersion()
    {
        return "0.2.17";
    }

    public static String getWebServicePath()
    {
        return "/iwws";
    }
}
