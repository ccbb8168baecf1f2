/*
 * Empty class with no members of its own.
 */
package com.lanteza.wms.client;

public class ConnectionCounterBase
{
}
