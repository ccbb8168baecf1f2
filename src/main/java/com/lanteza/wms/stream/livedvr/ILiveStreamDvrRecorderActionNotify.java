/*
 * Callbacks for a DVR recorder's create, init and destroy; create and init also get the stream
 * name, destroy only the recorder.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
