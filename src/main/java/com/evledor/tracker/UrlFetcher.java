package com.evledor.tracker;

import android.content.Context;

import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Utility class to fetch URL content.
 */
public class UrlFetcher
{
    public static String fetchUrl (Context cxt, String urlStr, String userAgent) throws Exception
    {
        return fetchUrlContent(cxt, urlStr, userAgent, true);
    }

    private static String fetchUrlContent(Context cxt, String urlStr, String userAgent, boolean decode) throws Exception
    {
        String content = null;
        URL url;

        if (decode)
        {
            try
            {
                url = new URL(URLDecoder.decode(urlStr, "UTF-8"));
            } catch (UnsupportedEncodingException e)
            {
                return content;
            }
        } else
        {
            url = new URL(urlStr);
        }
        URLConnection cnt = url.openConnection();
        if (userAgent != null) cnt.setRequestProperty("User-Agent", userAgent);
        InputStreamReader fd = new InputStreamReader(cnt.getInputStream(), "UTF-8");
        StringBuilder theString = new StringBuilder();
        char [] buf = new char[4096];
        int n;
        try
        {
            while ( (n=fd.read(buf,0, buf.length)) >= 0)
            {
                theString.append(buf, 0, n);
            }
        } finally
        {
            fd.close();
        }
        content = theString.toString();

        return content;
    }
}
