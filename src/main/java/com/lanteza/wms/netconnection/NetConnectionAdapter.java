/*
 * Drives one RTMP connection through its handshake and then its message traffic, with one call to
 * service for each received packet. The connection's handshake state picks the path. State 0
 * writes the opening handshake. State 1 buffers incoming bytes until the peer's handshake is
 * complete and then answers it. Later states pass the body to NetConnectionProcessData, queue
 * byte-count acknowledgements, and flush queued responses and publisher output. Partial handshake
 * input is kept on the connection between calls.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter {
	
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response) {
		try {
			
			int state = netConnection.getHandshake();
			// State 0 sends one version byte followed by the handshake bytes, which must fit in
			// the remaining 1536 positions, and moves to state 1 without reading the request.
			if (state == 0) {
				
				OutputStream os = response.getOutputStream();
				
				byte[] bytes = new byte[1537];
				bytes[0]=3; // version
				
				System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, bytes, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				
				os.write(bytes);
				
				netConnection.setHandshake(1);
				
			} else {
				
				int contentLength = request.getContentLength();
				int offset = request.getHeaderLength();
				ByteBuffer data = request.getBody();
				
				((NetConnection)netConnection).incrementTotalInBytes(contentLength);
				
				INetConnectionCallResult handshakeResult = null;
				if (state == 1) {
					// An empty packet in state 1 ends the call before any queued responses are
					// flushed.
					if (contentLength==0) {
						return;
					}
					
					byte[] dataBytes = readBody(netConnection, data, offset, contentLength);
					
					// For example, a 2000-byte packet is stored, and a following 1500-byte packet
					// makes 3500 and triggers the reply. Zeroing contentLength keeps these
					// handshake bytes out of request processing below.
					if (dataBytes.length >= 3073) {
						byte[] newBytes = RequestConnectHandshake.generateClientHandshake(dataBytes, 1);		
						response.getOutputStream().write(newBytes);
						netConnection.setHandshake(2);
						contentLength=0;
						
						handshakeResult = netConnection.getHandshakeResult();
						if (handshakeResult != null) {
							handshakeResult.onResult(netConnection, null, null);
						}
					} else {
						// not enough handshake data yet, keep it for the next packet
						netConnection.setLeftOverData(dataBytes, 0, dataBytes.length);
						return;
					}
				}
				
				if (contentLength > 0) {
					netConnection.setLastValidateTime(System.currentTimeMillis());
					
					List errList = new ArrayList();
					NetConnectionProcessData.processNextRequest(netConnection, data, offset, contentLength, errList);
					
					if (errList.size()>0)
					{
						WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf("", 762 / 131) + errList.size());
					}
					
					netConnection.packetComplete();
					
					netConnection.checkPingTimeout();
					netConnection.checkLastIdlePing();
					
					long confirmByteCount = netConnection.getTotalInBytes();
					// Once total inbound bytes pass the current threshold, the threshold is raised
					// and an acknowledgement is queued, so it goes out in the flush below.
					if (confirmByteCount > netConnection.getNextConfirmBytesReceived()) {
						netConnection.incrementNextConfirmBytesReceived();
	
						ResponseFunction confirmBytesReceived = new ResponseFunction(netConnection);
						byte[] packetData = {};
						confirmBytesReceived.addBytes(packetData);
						
						netConnection.getRespFunctions().add(confirmBytesReceived);
					}
					
					netConnection.setLastValidateTime(System.currentTimeMillis());
				}
				
				ResponseFunctions respFunctions;
				int totalOutBytes = 0;
				OutputStream os = response.getOutputStream();
				
				respFunctions = netConnection.getRespFunctions();
				if (respFunctions.isPending())
					totalOutBytes += respFunctions.output(os, netConnection.getSendChunkSize());
				
				INetConnectionPublisher publishHandler = netConnection.getPublishHandler();
				if (publishHandler != null) {
					long playResult[] = new long[8];
					
					publishHandler.play(netConnection, os, playResult);
				}
				((NetConnection)netConnection).incrementTotalOutBytes(totalOutBytes);
				
			}
			
			
		} catch (Exception e) {
			// Every exception is logged and swallowed, so callers never see a failure from
			// service.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.lastIndexOf("", 9 - -20) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Takes and clears the connection's left-over bytes and returns them followed by contentLength
	 * bytes read from offset. For example, 1000 left-over bytes and a 2500-byte body give a
	 * 3500-byte array with the body starting at index 1000. The buffer is released before
	 * returning, so callers must not read data afterwards.
	 */
	private static byte[] readBody(INetConnection netConnection, ByteBuffer data, int offset, int contentLength) {
		byte dataBytes[] = null;
		
		byte[] leftOverData = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		if (leftOverData != null) {
			dataBytes = new byte[contentLength + leftOverData.length];
			System.arraycopy(leftOverData, 0, dataBytes, 0, leftOverData.length);
			
			data.position(offset);
			data.get(dataBytes, leftOverData.length, contentLength);
			
		} else {
			dataBytes = new byte[contentLength];
			
			data.position(offset);
			data.get(dataBytes);
		}
			
		data.release();
		
		return dataBytes;
	}
	
	
}
