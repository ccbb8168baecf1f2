package com.lanteza.wms.plugin.multicastpublish;

/**
 * The multicast publish address mapper. Only its name is used in this code: VerimatrixStreamToResourceMapper logs
 * a map file check failure under it.
 */
public class MulticastPublishAddressMapper
{
}
