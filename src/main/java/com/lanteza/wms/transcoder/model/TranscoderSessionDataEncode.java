/*
 * Holds a data encode session's name and a lock object that setLock can swap for a shared monitor.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderSessionDataEncode
{
    private String name = null;
    private Object lock = new Object();

    public TranscoderSessionDataEncode(String name)
    {
        this.name = name;
    }

    public void setLock(Object lock)
    {
        this.lock = lock;
    }

    public Object getLock()
    {
        return lock;
    }

}
