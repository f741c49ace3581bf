/*
 * Performs a blocking HTTP GET for WebServiceCall and returns the response body as a string, or
 * null for any status other than 200 and for any failure.
 */
package com.renvozo.iwlib;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Ws implements WebServiceCall
{
    @Override
    public String WebServiceCall(String url, long timeout)
    {
        try
        {
            URL cnx = new URL(url);
            HttpURLConnection urlCon = (HttpURLConnection)cnx.openConnection();
            urlCon.setRequestMethod("GET");
            // The same timeout, in milliseconds, bounds both connecting and each read; it is
            // narrowed to int.
            urlCon.setConnectTimeout((int)timeout);
            urlCon.setReadTimeout((int)timeout);
            urlCon.connect();

            int code = urlCon.getResponseCode();

            if (code==200)
            {
                StringBuffer result = new StringBuffer();
                InputStream inputStream = urlCon.getInputStream();
                byte buffer[] = new byte[10000];
                int nb=0;
                while(true)
                {
                    nb = inputStream.read(buffer);
                    if (nb==-1) break;
                    // Each chunk of up to 10000 bytes is decoded on its own with the default
                    // charset and appended.
                    result.append(new String(buffer, 0, nb));
                }
                return result.toString();
            }
            else
            {
                return null;
        }
        }
        catch(Throwable t)
        {
            // Every throwable, including a malformed URL or a timeout, is logged and turned into
            // null.
            IW.log("Exception: "+t.toString());
            return null;
        }
    }
}
