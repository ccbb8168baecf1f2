/*
 * Contract for an I/O request whose integer state can be read and changed.
 */
package com.lanteza.io;

public interface IIORequest
{
	public int getState();
	public void setState(int state);
}
