/*
 * Stand-in for the ExecutorExecutor class of the changed mina build the program was made with
 * (the served mina-core 1.0.10 lacks it). Own code, written from its callers: hands a
 * java.util.concurrent Executor (the vhost's thread pool) to mina, whose constructors and
 * ExecutorFilter take a backport-util-concurrent Executor.
 */
package org.apache.mina.filter.executor;

public class ExecutorExecutor implements edu.emory.mathcs.backport.java.util.concurrent.Executor
{
	private java.util.concurrent.Executor executor = null;

	public ExecutorExecutor(java.util.concurrent.Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
