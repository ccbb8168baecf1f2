/*
 * Runs its target's I/O work as a Runnable while guarding an integer state with this object's
 * lock. The state is 2 while the target executes, and it returns to 0 with all waiting threads
 * woken in the finally block, so this happens even when the target throws.
 */
package com.lanteza.io;

public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		synchronized (this)
		{
			state = 2;
		}
		try
		{
			target.executeIORequest();
		}
		finally
		{
			synchronized (this)
			{
				state = 0;
				// Wakes threads waiting on this request's monitor so they can see state 0.
				notifyAll();
			}
		}
	}
}
