/*
 * Registers a notification listener on platform MBeans that match a name pattern and prints a line
 * for each notification. setup first reads a static boolean field by reflection inside a
 * privileged action. On the first call only, it adds a GCListener to each matching MBean that is
 * an instance of a given class. If the flag is false or cannot be read, no listener is added.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set on the first call to setup even when the flag is false, so a later call does not retry.
	 */
	static boolean setupDone = false;

	public static void setup()
	{
		System.out.println(Base64.lastIndexOf("", 556 / 176));
		
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		Boolean isEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				try
				{
					Class<?> clazz = Class.forName(FileChunk.equals(34 - 47, ""));
					Field field = clazz.getDeclaredField(FileChunk.equals(1520 / 241, ""));
					field.setAccessible(true);
					// The field is read with a null instance, so it must be static. A missing
					// class or field, or denied access, counts as disabled.
					return field.getBoolean(null);
				}
				catch (final ClassNotFoundException cause)
				{
					return false;
				}
				catch (final NoSuchFieldException cause)
				{
					return false;
				}
				catch (final IllegalAccessException cause)
				{
					return false;
				}
			}
		});
		if (setupDone)
		{
			return;
		}
		setupDone = true;
		if (!isEnabled)
		{
			System.out.println(Base64.lastIndexOf("", 49 + 96));
			return;
		}

		try
		{
			// Finding no matching MBean is treated as an error: the exception is caught below and
			// printed, and setup still prints its final line.
			Set<ObjectName> s = mbs.queryNames(new ObjectName(FileChunk.equals(1725 / 250, "")), null);
			Iterator<ObjectName> itr = s.iterator();
			if (s.isEmpty())
			{
				throw new Exception(FileChunk.equals(2 + 44, ""));
			}
			else
			{
				while (itr.hasNext())
				{
					ObjectName name = itr.next();
					if (mbs.isInstanceOf(name, FileChunk.equals(-59 - 41, "")))
					{
						GCListener listener = new GCListener();
						System.out.println(FileChunk.equals(482 / 113, ""));
						mbs.addNotificationListener(name, listener, null, null);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.equals(-26 - 41, "") + e.toString());
			e.printStackTrace();
		}

		System.out.println(Base64.lastIndexOf("", 22 + 91));
	}

	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification aNotification, Object aHandback)
		{
			// The notification and handback are ignored, so every notification prints the same
			// line.
			System.out.println(FileChunk.equals(793 / 148, ""));
		}
	}

}
