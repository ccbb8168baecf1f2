/*
 * Contract for an object that carries out one I/O request on call.
 */
package com.lanteza.io;

public interface IIOTarget
{
	public void executeIORequest();
}
