/*
 * Declares one callback for a control write, given a source, start flag, control type and data.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean start, int controlType, Object data);
}
