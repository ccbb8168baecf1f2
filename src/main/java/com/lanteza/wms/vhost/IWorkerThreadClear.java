/*
 * Worker thread that can reset its per-task state; ThreadPoolExecutorReinit calls clear after each
 * task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
