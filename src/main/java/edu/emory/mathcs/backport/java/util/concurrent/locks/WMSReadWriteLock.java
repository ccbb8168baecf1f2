/*
 * Subtype of the standard ReadWriteLock that adds no methods.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends java.util.concurrent.locks.ReadWriteLock
{
}
