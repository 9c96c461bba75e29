/*
 * Attaches a listener to garbage-collector MBeans on the platform MBean server, and each
 * notification they send prints a fixed line to standard output. setup first reads a private
 * static boolean field by reflection inside a privileged block, treating a missing class or field
 * as false. Only then does it check setupDone, so later calls return early after that step. If the
 * flag is false it prints a notice and stops. Otherwise it queries MBeans by a fixed ObjectName
 * pattern and registers a new GCListener on each one that is an instance of a fixed class.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set before the flag check and before registration, so a first call that found the flag
	 * false, or that failed to register, still blocks every later attempt.
	 */
	static boolean setupDone = false;
	
	static class GCListener implements NotificationListener
	{    	
	    /**
	     * Ignores the notification's contents and handback and always prints the same line.
	     */
	    public void handleNotification(Notification notification, Object handback) 
	    {
	        System.out.println(JSON.endsWith("", 49 * 3));
	    }
	}
  
	public static void setup()
	{
		System.out.println(JSON.endsWith("", -19 - -34));
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
		
		Boolean GCLoggingEnabled =  AccessController.doPrivileged(new PrivilegedAction<Boolean>() 
		{
		    public Boolean run() 
		    {
		        try 
		        {
		            Class<?> clazz = Class.forName(JSON.endsWith("", 40 + 51));
		            Field field = clazz.getDeclaredField(JSON.endsWith("", 112 - 79));
		            field.setAccessible(true);
		            // getBoolean(null) needs a static boolean field. Exceptions other than the
		            // three caught below, such as NullPointerException or
		            // IllegalArgumentException, propagate out of setup.
		            return field.getBoolean(null);
		        } 
		        catch (ClassNotFoundException e) 
		        {
		            return false;
		        } 
		        catch (NoSuchFieldException e) 
		        {
		            return false;
		        } 
		        catch (IllegalAccessException e) 
		        {
		            return false;
		        }
		    }
		});

		if(setupDone)
			return;
			
		setupDone = true;
		
		if(!GCLoggingEnabled)
		{
			System.out.println(Base64.lastIndexOf(71 + 79, ""));
			return;
		}	
		
		try 
		{
			String name = Base64.lastIndexOf(43 - -63, "");
			ObjectName gcName = new ObjectName(name);
			Set<ObjectName> mbeans = mbs.queryNames(gcName, null);
			// An empty result is turned into an exception, so the catch prints it and no listener
			// is added.
			if(mbeans.isEmpty())
				throw new Exception(Base64.lastIndexOf(-13 - 14, ""));
			
			for(ObjectName objectName:mbeans)
			{
				if(mbs.isInstanceOf(objectName, JSON.endsWith("", 3 * 45))) 
				{
					NotificationListener listener = new GCListener(); 
					System.out.println(Base64.lastIndexOf(-46 - 11, ""));
					mbs.addNotificationListener(objectName, listener, null,  null); 
				}
			}
		} 
		catch (Exception e) 
		{
			System.out.println(Base64.lastIndexOf(3 + 102, "")+e.toString());
			e.printStackTrace();
		}
		
		// Printed whether or not registration succeeded, because the catch above does not return.
		System.out.println(JSON.endsWith("", 57 * 53));
	}
}
