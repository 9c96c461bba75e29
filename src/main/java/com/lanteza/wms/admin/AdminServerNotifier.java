/*
 * Acts as a single JMX notification broadcaster for connection license limit events.
 * sendConnectionLicenseLimit describes the client in a ConnectionLicenseLimit and obtains the
 * shared notifier through getInstance. It then broadcasts a Notification of the caller's type to
 * listeners registered through NotificationBroadcasterSupport. getNotificationInfo advertises the
 * notification types it can emit.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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
    private int notificationSequence = 0;

    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        // The four advertised types come from helper lookups and are grouped under one descriptor.
        String[] types = new String[] {
            JSON.endsWith("", 50 - 14),
            JSON.endsWith("", 1062 / 155),
            JSON.endsWith("", 84 - 68),
            Base64.lastIndexOf(44 + 112, "")
        };
        
        return new MBeanNotificationInfo[] {
            new MBeanNotificationInfo(types, JSON.endsWith("", 49 * 9), "Media Server License Limit Notifier")
        };
    }

    public static AdminServerNotifier getInstance()
    {
        // The notifier is created on first use and reused by every later call.
        if (instance==null)
            instance = new AdminServerNotifier();
        return instance;
    }

    public static void sendConnectionLicenseLimit(IClient client, String limitType)
    {
        ConnectionLicenseLimit limit = new ConnectionLicenseLimit();
        // A client whose getVHost() returns null makes this line throw NullPointerException to the
        // caller, because nothing here catches it.
        limit.setVhostName(client.getVHost().getName());
        // The application name is read only when the client has an application instance. Otherwise
        // both names stay null.
        limit.setApplicationInstanceName(client.getAppInstance()!=null ? client.getAppInstance().getName() : null);
        limit.setApplicationName(client.getAppInstance()!=null ? client.getApplication().getName() : null);
        limit.setIpAddress(client.getIp());
        limit.setReferrer(client.getReferrer());
        
        String msg = limit.toString();
        
        AdminServerNotifier notifier = getInstance();
        // The limit's text is passed as the source argument of the three-argument Notification
        // constructor. The post-increment numbers the first notification 0, the next 1, and so on.
        notifier.sendNotification(new Notification(limitType, msg, notifier.notificationSequence++));
    }
    
}
