/*
 * Standard ReentrantReadWriteLock also typed as WMSReadWriteLock, with no added behaviour.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends java.util.concurrent.locks.ReentrantReadWriteLock implements WMSReadWriteLock
{
}
