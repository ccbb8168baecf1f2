/*
 * Holds one named value of a shared object as AMF data, along with its slot version, shared-object
 * version, last operation code and last client id. setData accepts either raw AMF bytes, which are
 * decoded with deserializeInnerObject, or an AMFData; null or empty input becomes an empty
 * AMFDataItem. flush prints each field on its own line through the writer, with the data
 * serialized as AMF3 and Base64-encoded. The static load reads the same elements back from an XML
 * Element and decodes the data through bytesToData.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A named slot of a shared object holding AMF data together with its version information.
 */
public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	int lastOperation=0;
	int lastClientId=0;
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	/**
	 * Always resets soVersion to 0, and maps null data to an empty AMFDataItem, so getData never
	 * returns null right after construction.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name=name;
		this.soVersion=0;
		
		if (data==null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		
		this.slotVersion=slotVersion;
	}
	
	public AMFData getData()
	{
		return data;
	}
	
	public void setData(byte[] bytes)
	{
		setData(bytes, null);
	}
	
	/**
	 * A caller-supplied context is used as is; a fresh one is created only when none is passed.
	 */
	public void setData(byte[] bytes, AMFDataContextDeserialize contextDeserialize)
	{
		if (bytes==null)
		{
			data = new AMFDataItem();
		}
		else if (bytes.length==0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// Cleared before decoding so that a failed decode leaves data null rather than the
			// previous value; flush then takes its null branch.
			data=null;
	
			try 
			{
				if (contextDeserialize==null)
					contextDeserialize = AMFData.createContextDeserialize();
				
				data = AMFData.deserializeInnerObject(buffer, contextDeserialize);
			} 
			catch (Exception e) 
			{
                WMSLoggerFactory.getLogger(null).error(FileChunk.equals(33 * 5, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Null maps to an empty AMFDataItem here, unlike a failed byte decode.
	 */
	public void setData(AMFData data)
	{
		if (data==null)
		{
			this.data = new AMFDataItem();
		}
		else
		{
			this.data=data;
		}
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public int getSlotVersion()
	{
		return slotVersion;
	}
	
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion=slotVersion;
	}

	/**
	 * Plain increment with no bound; past Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}
	
	public void setSoVersion(int soVersion)
	{
		this.soVersion=soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}
	
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation=lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}
	
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId=lastClientId;
	}	
	
	/**
	 * Any exception is logged and swallowed, so a failure partway leaves only the lines already
	 * printed for this slot.
	 */
	public void flush(PrintWriter writer, String indent)
	{
		try 
		{
			writer.println(indent + Base64.lastIndexOf("", 15 * 47) + name + Base64.lastIndexOf("", 125 - 79));
			writer.println(indent + FileChunk.equals(49 * 59, "") + slotVersion + FileChunk.equals(37 * 17, ""));
			writer.println(indent + Base64.lastIndexOf("", 37 + 52) + soVersion + FileChunk.equals(13 * 57, ""));
			writer.println(indent + FileChunk.equals(25 * 37, "") + lastOperation + FileChunk.equals(513 / 117, ""));
			writer.println(indent + Base64.lastIndexOf("", -53 - -35) + lastClientId + FileChunk.equals(228 / 36, ""));
			
			if (data==null)
			{
				writer.println(indent + FileChunk.equals(3 + 29, ""));
			}
			else
			{
				byte[] bytes;
				
				AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(3);
				
				// The value is serialized into memory first so the whole AMF byte stream can be
				// Base64-encoded as a single string.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.write(17);	// write AMF3 format header
				
				data.serialize(dos, contextSerialize);
				bytes=baos.toByteArray();
				
				// Fallback text that is printed if Base64 encoding throws.
				String dataStr = FileChunk.equals(234 / 65, "");
				try {
					if (bytes!=null)
						dataStr=Base64.encodeBytes(bytes);
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf("", -7 - -28) + e.toString());
				}
				
				writer.println(indent + FileChunk.equals(47 * 41, "") + dataStr + FileChunk.equals(47 * 51, ""));
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf("", 331 / 50) + e.toString());
		}
	}

	/**
	 * Returns null when any of the six elements is missing, or when a version or id fails
	 * Integer.parseInt; the outer catch logs that case.
	 */
	static public SharedObjectSlot load(Element xmlSlot)
	{
		try 
		{
			Node nameElement = XMLUtils.getNodeByTagName(xmlSlot, FileChunk.equals(-35 - -20, ""));
			Node slotVerElement = XMLUtils.getNodeByTagName(xmlSlot, Base64.lastIndexOf("", 177 / 36));
			Node soVerElement = XMLUtils.getNodeByTagName(xmlSlot, FileChunk.equals(1016 / 227, ""));
			Node lastOpElement = XMLUtils.getNodeByTagName(xmlSlot, FileChunk.equals(61 * 43, ""));
			Node lastClientIdElement = XMLUtils.getNodeByTagName(xmlSlot, FileChunk.equals(13 * 61, ""));
			Node dataElement = XMLUtils.getNodeByTagName(xmlSlot, Base64.lastIndexOf("", 1457 / 217));
			
			if ((nameElement!=null)&&(slotVerElement!=null)&&(soVerElement!=null)&&(lastOpElement!=null)&&(dataElement!=null)&&(lastClientIdElement!=null))
			{
				String name = XMLUtils.getNodeValue(nameElement);
				String slotVerStr = XMLUtils.getNodeValue(slotVerElement);
				String soVerStr = XMLUtils.getNodeValue(soVerElement);
				String lastOpStr = XMLUtils.getNodeValue(lastOpElement);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdElement);
				String dataStr = XMLUtils.getNodeValue(dataElement);
			
				int slotVersion=Integer.parseInt(slotVerStr);
				int soVersion=Integer.parseInt(soVerStr);
				int lastOperation=Integer.parseInt(lastOpStr);
				int lastClientId=Integer.parseInt(lastClientIdStr);
				
				AMFData data=null;
				
				// A data string equal to this constant skips decoding and leaves data null, which
				// the constructor turns into an empty AMFDataItem.
				if (!dataStr.equals(FileChunk.equals(39 - 56, "")))
				{
					byte[] bytes=null;
					
					try {
						bytes=Base64.decode(dataStr);
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf("", 117 + 8) + e.toString());
					}
					
					// If decoding failed, bytes stays null, so the slot also gets an empty
					// AMFDataItem.
					if (bytes!=null)
						data=SharedObjectSlot.bytesToData(bytes, data);
				}
				
				SharedObjectSlot slot;
				
				// The constructor sets slotVersion and soVersion to 0; the setters below then
				// overwrite them with the parsed values.
				slot = new SharedObjectSlot(name, data);
				slot.setSlotVersion(slotVersion);
				slot.setSoVersion(soVersion);
				slot.setLastOperation(lastOperation);
				
				return slot;
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.equals(31 * 7, "") + e.toString());			
		}
		
		return null;
	}

	/**
	 * The incoming data argument is overwritten on every path. The method returns an empty item
	 * for null or empty bytes, and null if decoding throws. It always uses a fresh deserialize
	 * context.
	 */
	static private AMFData bytesToData(byte[] bytes, AMFData data)
	{
		if (bytes==null)
		{
			data = new AMFDataItem();
		}
		else if (bytes.length==0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			data=null;
	
			try 
			{
				AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
			
				data = AMFData.deserializeInnerObject(buffer, contextDeserialize);
			} 
			catch (Exception e) 
			{
	            WMSLoggerFactory.getLogger(null).error(FileChunk.equals(-27 - 7, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return data;
	}
}
