/*
 * Decodes one shared-object packet and replays each action in it against SharedObjectActions, in
 * packet order. A header holds the object name and persistence flag. The actions follow back to
 * back, each as a one-byte code and a four-byte size, and decoding stops when the packet runs out.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO {
		
	public static void execute(IVHost vhost,IClient client, RequestFunction function) {
		byte[] packet = function.getData();
		  
		ByteArrayInputStream bytesIn = new ByteArrayInputStream(packet);
		DataInputStream scanDataBytes = new DataInputStream(bytesIn);

		try {
			// skip the leading type byte unless this is an AMF0 shared object message
			if (function.getType() != 0x13) {
				// The 0x13 type starts directly at the name, while the other type carries one
				// extra leading byte that is dropped here.
				scanDataBytes.read();
			}
			String name = scanDataBytes.readUTF();
			scanDataBytes.readInt();
			int persistentFlag = scanDataBytes.readInt();
			// Only a flag of exactly 2 marks the object as persistent.
			boolean persistent = (persistentFlag == 2);
			
			scanDataBytes.readInt();
			  
			// One deserialize context is shared by all actions in this packet.
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			// read actions until the end of the packet (EOFException)
			while (true) {
				int action = scanDataBytes.readByte();
				
				int size = scanDataBytes.readInt();

				switch (action) {
					case 10: 
					{
						String methodName = scanDataBytes.readUTF();
						
						SharedObjectActions.delete(client, name,persistent, methodName, context);
					}
					break;
					case 6: 
					{
						scanDataBytes.readByte();
						String methodName = scanDataBytes.readUTF();
						// size counts the bytes after the size field, so the marker byte and the
						// two-byte UTF length plus the name are taken off; e.g. size 20 with name
						// "abc" leaves 20 - 6 = 14 payload bytes, then clamped to what remains.
						size -= (3 + methodName.length()); 
						size = Math.min(size, bytesIn.available());
	
						byte[] packetBytes = null;
						if (size > 0) 
						{
							packetBytes = new byte[size];
							scanDataBytes.read(packetBytes);
						}
						SharedObjectActions.send(client,name,persistent,methodName, packetBytes, context);
					}
					break;
					case 1: 
					{
						SharedObjectActions.connect(client, name,persistent, context);
					}
					break;
					case 3: 
					{
						String keyName = scanDataBytes.readUTF();
	
						// The key costs its two-byte length plus its characters, e.g. size 20 with
						// key "ab" leaves 16 value bytes.
						size -= (2 + keyName.length()); 
						size = Math.min(size, bytesIn.available());
	
						byte[] packetBytes = null;
						if (size > 0) 
						{
							packetBytes = new byte[size];
							scanDataBytes.read(packetBytes);
						}
						SharedObjectActions.setValue(client, name, persistent, keyName, packetBytes, context);
	
					}
					break;
					case 2: 
					{
						SharedObjectActions.disconnect(client, name, persistent, context);
					}
					break;
					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.equals(59 * 31, "") + action);
				}
			}
	
		} catch (EOFException ex) {
		}
		catch (Exception ex) {
			// A failure ends processing of the packet, and actions already applied stay applied.
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.lastIndexOf("", 407 / 100)+ex.getMessage());
		}
	}
}
