/*
 * Keeps a registry of named data encode sessions, guarded by one lock object that getLock exposes
 * so callers can combine lookups with other work.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{

    private Object lock = new Object();

    private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

    /**
     * Replaces any session of the same name; the new session keeps its own lock rather than this
     * one.
     */
    public TranscoderSessionDataEncode addEncodeSession(String name)
    {
        TranscoderSessionDataEncode audioEncodeSession = new TranscoderSessionDataEncode(name);
        synchronized (lock)
        {
            encodeSessions.put(name, audioEncodeSession);
        }
        return audioEncodeSession;
    }

    public TranscoderSessionDataEncode getEncode(String mediaEncodeName)
    {
        TranscoderSessionDataEncode audioEncodeSession = null;
        synchronized (lock)
        {
            audioEncodeSession = encodeSessions.get(mediaEncodeName);
        }

        return audioEncodeSession;
    }

    public Object getLock()
    {
        return lock;
    }

}
