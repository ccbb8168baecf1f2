/*
 * Broadcasts JMX notifications when connections hit server or vhost license limits. One lazily
 * created AdminServerNotifier acts as the broadcaster. sendConnectionLicenseLimit fills a
 * ConnectionLicenseLimit from a client's vhost, application, instance, IP and referrer, converts
 * it to text, and sends it with the caller's type and the next sequence number.
 * getNotificationInfo advertises the notification types to JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	public static AdminServerNotifier instance = null;
	/**
	 * Incremented once per notification sent, so the first gets 0; as an int it wraps to negative
	 * after Integer.MAX_VALUE.
	 */
	private int notificationSequence = 0;
	
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] types = new String[] {FileChunk.equals(61 + 68, ""), Base64.lastIndexOf("", 424 / 110), Base64.lastIndexOf("", -30 - 25), Base64.lastIndexOf("", 681 / 109)};
		
		// A single info entry describes all four notification types.
		MBeanNotificationInfo mbInfo[] = new MBeanNotificationInfo[1];
		mbInfo[0] = new MBeanNotificationInfo(types, 
										  FileChunk.equals(53 - -35, ""), 
										  "Acme License Limit Notifier");

		return mbInfo;
	}
	
	public static AdminServerNotifier getInstance()
	{
		// Created on the first call; later calls return the same object unless the public field is
		// reassigned.
		if (instance == null)
			instance = new AdminServerNotifier();
		
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
		connectionLicenseLimit.setVhostName(client.getVHost().getName());
		// Without an application instance, both the instance and the application name are left
		// null; the application getter is not called at all then.
		connectionLicenseLimit.setApplicationInstanceName((client.getAppInstance()!=null)?client.getAppInstance().getName():null);
		connectionLicenseLimit.setApplicationName((client.getAppInstance()!=null)?client.getApplication().getName():null);
		connectionLicenseLimit.setIpAddress(client.getIp());
		connectionLicenseLimit.setReferrer(client.getReferrer());
		String msg = connectionLicenseLimit.toString();
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		// The three-argument Notification constructor takes type, source and sequence number, so
		// the text built above travels as the notification source.
		notifier.sendNotification(new Notification(
				   type, 
				   msg, 
				   notifier.notificationSequence++));		
	}
		
			
}
