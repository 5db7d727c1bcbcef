/*
 * Fetches a URL and returns its whole body as a string. The address is percent-decoded, opened
 * through URLConnection with an optional User-Agent header, and read in 4096-char chunks as UTF-8.
 * Network and HTTP errors propagate to the caller.
 */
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
    public static String fetchUrl (Context context, String urlStr, String userAgent) throws Exception
    {
        return fetchUrlContent(context, urlStr, userAgent, true);
    }

    private static String fetchUrlContent(Context context, String urlStr, String userAgent, boolean decode) throws Exception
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
                // UTF-8 is a charset every Java platform must support, so this null return is not
                // reached in practice.
                return content;
            }
        } else
        {
            url = new URL(urlStr);
        }
        URLConnection connection = url.openConnection();
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // The body is decoded as UTF-8 whatever charset the server declares.
        InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        StringBuilder builder = new StringBuilder();
        char [] buf = new char[4096];
        int n;
        try
        {
            while ( (n=reader.read(buf,0, buf.length)) >= 0)
            {
                builder.append(buf, 0, n);
            }
        } finally
        {
            // Closing the reader also closes the connection's input stream.
            reader.close();
        }
        content = builder.toString();

        return content;
    }
}
