/*
 * Specialises the base HTTP streamer session with fixed settings and one extra log value. The
 * constructor sets connection type 6, session protocol 4 and a session timeout of 20000 on the
 * base session. updateLoggingValues adds one global log value after the base class has set its
 * own, while shutdown and clearLoggingValues simply defer to the base.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
    private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;

    public HTTPStreamerSessionDvrChunk()
    {
        connectionHolder.setConnectionType(6);
        setSessionProtocol(4);
        setSessionTimeout(20000);
    }

    public void shutdown()
    {
        super.shutdown();
    }

    public void updateLoggingValues()
    {
        super.updateLoggingValues();
        WMSLoggerFactory.putGlobalLogValue(FileChunk.equals(7 * 11, ""), "");
    }

    public void clearLoggingValues()
    {
        super.clearLoggingValues();
    }
}
