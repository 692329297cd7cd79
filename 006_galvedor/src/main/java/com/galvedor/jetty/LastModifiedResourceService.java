package com.galvedor.jetty;

import com.galvedor.RFCDate;
import com.galvedor.SystemConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jetty.http.HttpContent;
import org.eclipse.jetty.server.ResourceService;
import org.eclipse.jetty.util.resource.Resource;

/**
 * This class makes sure that our expected format of the last modified header
 * is used.
 */
class LastModifiedResourceService extends ResourceService
{
    // Following are used in development mode, where last modified is sent as
    // the last modified time or when server started in UTC, whichever is larger.
    private static final long startTimeMillis;
    private static final String startTimeUtc;
    static boolean enabled = true;

    /**
     * The start time is captured once, at class load. Outside development mode startTimeUtc stays
     * null, which turns off the clamping below.
     */
    static
    {
        long millis;
        String utc;
        if (SystemConfig.isDevelopmentMode)
        {
            millis = System.currentTimeMillis();
            utc = RFCDate.getCurrentUTC(new Date(millis));
        }
        else
        {
            millis = 0;
            utc = null;
        }
        startTimeMillis = millis;
        startTimeUtc = utc;
    }

    @Override
    protected boolean passConditionalHeaders(HttpServletRequest request, HttpServletResponse response, HttpContent content)
            throws IOException
    {
        try (Resource resource = content.getResource())
        {
            if (resource != null)
            {
                long lastModified = resource.lastModified();
                // A value of zero or below means the time is unknown, so no Last-Modified header
                // is sent.
                if (lastModified > 0)
                {
                    String utcTime;
                    // Files older than server start report the start time. After a restart, every
                    // file therefore looks modified at least at that moment.
                    if (startTimeUtc != null && lastModified < startTimeMillis)
                    {
                        // Development mode, file modified before the server started
                        utcTime = startTimeUtc; // Send server start time
                    }
                    else
                        utcTime = RFCDate.getCurrentUTC(new Date(lastModified));
                    response.setHeader("Last-Modified", utcTime);
                }
            }
        }
        // These headers are set before the default conditional check, so they are also present on
        // a response that check ends early.
        ResponseHeaderSupport.setHeaders(request, response, false);
        return super.passConditionalHeaders(request, response, content);
    }
}
