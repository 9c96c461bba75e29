package com.lanteza.wms.admin;

// The management interface of AdminServerNotifier: it has no attributes, it only sends notifications.
public interface AdminServerNotifierMBean
{
}
