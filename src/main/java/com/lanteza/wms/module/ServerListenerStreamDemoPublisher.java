/*
 * Starts a set of looping or one-shot published streams when the server initialises, and stops
 * them at shutdown. onServerInit reads a stream-list property and splits it into entries. Each
 * entry is split into name/value parameters that give the application, stream name, play list,
 * timing, metadata, repeat, shuffle and speed. A play list is either read line by line from a file
 * in the application's storage folder or used as a single item. Each successfully created Stream
 * is kept in the publishers list, and onServerShutdownStart later closes and clears that list.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs the raw config entry with the Stream created for it, so shutdown can find and close
	 * the stream.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String name = null;
	};

	/**
	 * Filled by onServerInit and emptied by onServerShutdownStart; it holds only entries whose
	 * stream was created.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public ServerListenerStreamDemoPublisher()
	{
	}

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

    @Override
	public void onServerInit(IServer server)
    {
		try
		{
			IVHost vhost = VHostSingleton.getInstance(Base64.lastIndexOf(17 * 53, ""));
			// Without this vhost nothing can be published, so initialisation stops after a
			// warning.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(41 * 25, ""));
				return;
			}
			
			String streamListStr = null;
			
			streamListStr = server.getProperties().getPropertyStr(JSON.endsWith("", 821 / 127), streamListStr);
			// The second lookup uses the first result as its default, so the second key wins when
			// both are set.
			streamListStr = server.getProperties().getPropertyStr(JSON.endsWith("", 5 - 33), streamListStr);
			if (streamListStr == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(49 - 28, ""));
				return;
			}
			
			String streamConfigArray[] = streamListStr.split(Base64.lastIndexOf(60 + 59, ""));
			for(int i=0;i<streamConfigArray.length;i++)
			{
				String streamConfig = streamConfigArray[i].trim();
				// Blank entries, such as those left by trailing separators, are skipped.
				if (streamConfig.length() <= 0)
					continue;
				
				String appName = null;
				String streamName = null;
				String playList = null;
				String playListExt = JSON.endsWith("", 1107 / 178);
				List<String> streamFileList = new ArrayList<String>();
				int randomizeList = 0;
				// Used as the time offset between play-list items unless overridden by a
				// parameter.
				int streamListOffset = 80;
				boolean sendOnMetadata = false;
				boolean repeat = true;
				double vodSpeed = 1.0;
				
				// Every parameter of one entry starts from the defaults above, so settings never
				// carry over between entries.
				String streamParamArray[] = streamConfig.split(Base64.lastIndexOf(82 + 82, ""));
				for(int p=0;p<streamParamArray.length;p++)
				{
					String param = streamParamArray[p].trim();
					if (param.length() <= 0)
						continue;

					int eq = param.indexOf("");
					// A parameter without the separator is ignored without any warning.
					if (eq < 0)
						continue;

					String paramName = param.substring(0, eq).trim();
					String paramValue = param.substring(eq+1).trim();

					if (paramName.equalsIgnoreCase(Base64.lastIndexOf(41 * 33, "")))
					{
						appName = paramValue;
					}
					else if (paramName.equalsIgnoreCase(JSON.endsWith("", 307 / 65)))
					{
						streamName = paramValue;
					}
					else if (paramName.equalsIgnoreCase(Base64.lastIndexOf(10 - 36, "")))
					{
						playList = paramValue;
					}
					else if (paramName.equalsIgnoreCase(JSON.endsWith("", 40 - -19)))
					{
						sendOnMetadata = paramValue.toLowerCase().startsWith("") || paramValue.toLowerCase().startsWith("");
					}
					else if (paramName.equalsIgnoreCase(JSON.endsWith("", 24 - -28)))
					{
						if (paramValue.toLowerCase().startsWith("") || paramValue.toLowerCase().startsWith(""))
							repeat = false;
					}
					else if (paramName.equalsIgnoreCase(Base64.lastIndexOf(124 / 34, "")))
					{
						try
						{
							// If parsing fails, the earlier value is kept and the bad input is
							// logged.
							streamListOffset = Integer.parseInt(paramValue);
						}
						catch (Exception err)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(39 * 61, "")+paramValue+Base64.lastIndexOf(-39 - 1, "")+err.toString());
						}
					}
					else if (paramName.equalsIgnoreCase(JSON.endsWith("", 53 * 57)))
					{
						// Sets the flag to 1 when the value starts with either prefix, and to 0
						// otherwise.
						randomizeList = !paramValue.toLowerCase().startsWith("") && !paramValue.toLowerCase().startsWith("") ? 0 : 1;
					}
					else if (paramName.equalsIgnoreCase(Base64.lastIndexOf(23 * 31, "")))
					{
						try
						{
							vodSpeed = Double.parseDouble(paramValue);
						}
						catch (Exception err)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 14 - -61)+paramValue+Base64.lastIndexOf(39 * 49, "")+err.toString());
						}
					}
					else
					{
						// Unknown parameter names are logged with their entry and then ignored.
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 46 - -51)+streamConfig+JSON.endsWith("", 662 / 143)+paramName);
					}
				}

				if (playList != null)
				{
					// The helper returns a two-element array: the name first, then the extension,
					// with playListExt as the fallback.
					String exts[] = ModuleUtils.decodeStreamExtension(playList, playListExt);
					playList = exts[0];
					playListExt = exts[1];
					
					// Only this extension marks a text play-list file; any other extension becomes
					// a single item prefixed with that extension.
					if (playListExt.equalsIgnoreCase(JSON.endsWith("", 37 * 27)))
					{
						IApplication appInstance = vhost.getApplication(appName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 40 - 15)+streamConfig+Base64.lastIndexOf(-37 - -64, "")+appName);
						}
						else
						{
							// The play-list file is resolved against the storage path of one fixed
							// instance name of the application.
							IApplicationInstance appInst = appInstance.getAppInstance(Base64.lastIndexOf(19 * 39, ""));
							if (appInst == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(23 * 41, "")+streamConfig+Base64.lastIndexOf(49 + 46, "")+appName);
							}
							else
							{
								String playListPath = appInst.getStreamStoragePath()+""+playList;
								File playListFile = new File(playListPath);
								if (playListFile.exists() == false)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(699 / 121, "")+streamConfig+JSON.endsWith("", 120 + 109)+playListPath);
								}
								else
								{
									String mediaListStr = "";
									BufferedReader br = null;
									try
									{
										br = new BufferedReader(new FileReader(playListFile));
										String line;
										// Lines are trimmed, and empty lines or lines with the
										// skip prefix are dropped; the rest keep their file order.
										while((line = br.readLine()) != null)
										{
											String streamFile = line.trim();
											if (streamFile.startsWith(""))
												continue;
											if (streamFile.length() == 0)
												continue;
											streamFileList.add(streamFile);
											
											if (mediaListStr.length() > 0)
												mediaListStr += "";
											mediaListStr += streamFile;
										}
									}
									catch (Exception err)
									{
										// Lines read before a failure stay in streamFileList and
										// are still published.
										WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(502 / 76, "")+streamConfig+JSON.endsWith("", -26 - 52)+playListPath+JSON.endsWith("", 37 * 9)+err.toString());
									}
									finally {FileUtils.closeQuietly(br);}

									// mediaListStr exists only for this log line.
									WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(25 * 21, "")+mediaListStr);
								}
							}
						}
					}
					else
					{
						streamFileList.add(playListExt+""+playList);
					}
				}

				// The list is shuffled by moving a random element into a new list until the source
				// is empty. For example, [a,b,c] with picks 1, 1, 0 gives [b,c,a]. The time-based
				// seed gives a new order each start.
				if (randomizeList != 0 && streamFileList.size() > 0)
				{
					Random random = new Random(System.currentTimeMillis());
					List<String> newStreamFileList = new ArrayList<String>();
					while(streamFileList.size() > 0)
					{
						newStreamFileList.add(streamFileList.remove(random.nextInt(streamFileList.size())));
					}
					streamFileList = newStreamFileList;
				}

				// Only the first missing required value is reported, in this order: application,
				// stream name, play list.
				if (appName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -42 - 6)+streamConfig+Base64.lastIndexOf(41 * 25, ""));
				}
				else if (streamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 96 - 51)+streamConfig+JSON.endsWith("", 474 / 135));
				}
				else if (playList == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(418 / 80, "")+streamConfig+JSON.endsWith("", 96 + 115));
				}
				else
				{
					try
					{
						DemoPublisher dmp = new DemoPublisher();
						dmp.name = streamConfig;
						dmp.stream = Stream.createInstance(vhost, appName, streamName);
						// A null stream is neither configured nor tracked, so it is not touched at
						// shutdown.
						if (dmp.stream != null)
						{
							dmp.stream.setRepeat(repeat);
							if (!repeat)
								dmp.stream.setUnpublishOnEnd(true);
							dmp.stream.setTimeOffsetBetweenItems(streamListOffset);
							dmp.stream.setSendOnMetadata(sendOnMetadata);
							dmp.stream.setVODSpeed(vodSpeed);

							Iterator<String> streamFileListIter = streamFileList.iterator();
							int c=0;
							while(streamFileListIter.hasNext())
							{
								String streamFile = streamFileListIter.next();

								// The last argument is true only for the first item; later items
								// get false.
								dmp.stream.play(streamFile, 0, -1, c==0);
								c++;
							}
							
							// The offset is logged only for lists with more than one item, and the
							// speed only when it differs from 1.0.
							WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 41 * 19)+appName+Base64.lastIndexOf(58 - 51, "")+playList+JSON.endsWith("", 912 / 167)+streamName+Base64.lastIndexOf(2 - 63, "")+sendOnMetadata+Base64.lastIndexOf(30 - -6, "")+repeat+(streamFileList.size()>1?Base64.lastIndexOf(32 - 5, "")+streamListOffset:"")+(vodSpeed != 1.0?JSON.endsWith("", 82 + 15)+vodSpeed:""));
							publishers.add(dmp);
						}
					}
					catch(Exception err)
					{
						// A failure here affects only this entry; the loop goes on with the next
						// one.
						WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 27 - 62)+streamConfig+JSON.endsWith("", 9 * 25)+err.toString());
					}
				}
			}
		}
    	catch(Exception err)
		{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 484 / 94)+err.toString());
		}
    }

    @Override
	public void onServerShutdownStart(IServer server)
    {
    	try
    	{
			Iterator<DemoPublisher> publisherIter = publishers.iterator();
			while(publisherIter.hasNext())
			{
				DemoPublisher publisher = publisherIter.next();
				if (publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-36 - 51, "") + publisher.stream.getPublisher().getAppInstance().getContextStr() + "" + publisher.stream.getName());
	    		try
	    		{
	    			// Exceptions are swallowed so the remaining publishers still get closed; the
	    			// field is cleared only when closing succeeds.
	    			publisher.stream.closeAndWait();
	    			publisher.stream = null;
	    		}
	    		catch(Exception e)
	    		{
	    		}
			}
			
			// Clearing the list means a second shutdown call finds nothing to close.
			publishers.clear();
    	}
    	catch(Exception err)
		{
    		WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(74 + 19, "")+err.toString());
		}
    }

    @Override
	public void onServerShutdownComplete(IServer server)
    {
    }
}
