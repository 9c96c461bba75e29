/*
 * The callback CrontabTimer calls with each event whose schedule matches the current minute.
 */
package com.lanteza.wms.util.crontab;

public interface ICrontabEventHandler
{
	public void onCronEvent(CrontabEvent cronEvent);
}
