package com.renvozo.iwlib;

/**
 * The host's transport: returns the body of a GET on url, or null where the call failed. Ws is the
 * default one, over HTTP.
 */
public interface WebServiceCall
{
    public String WebServiceCall(String url, long timeout);
}
