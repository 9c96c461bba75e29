/*
 * Copies each finished recording to a second location built from a path template. onAppStart
 * registers the module as a media-writer listener and reads four settings into fields, so it must
 * run before any onWriteComplete call. The settings are shared by every stream of the application
 * instance. On each completed write, onWriteComplete fills the template's placeholders from the
 * vhost, application, instance and stream. It prepares the target directory, versions or removes
 * an existing target, copies the file, and can then delete the source.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * While this stays null, onWriteComplete does nothing, so no file is ever copied.
	 */
	String outputPathTemplate = null;
	String fileExtension = null;
	/**
	 * When true, an existing target is handed to FileUtils.versionFile; when false, it is deleted
	 * before the copy.
	 */
	boolean versionExistingFiles = true;
	boolean deleteSourceAfterCopy = false;

    public void onAppStart(IApplicationInstance appInstance)
    {
        // Registering the listener is what makes onWriteComplete run for files written in this
        // instance.
        appInstance.addMediaWriterListener(this);

    	getLogger().info(Base64.lastIndexOf(1067 / 192, "") + appInstance.getContextStr());

    	WMSProperties props = appInstance.getProperties();
    	// Each property read passes the field's current value as the default, so a missing
    	// property keeps the initial value above.
    	outputPathTemplate = props.getPropertyStr(JSON.endsWith("", 57 * 13), outputPathTemplate);
    	fileExtension = props.getPropertyStr(JSON.endsWith("", 37 * 55), fileExtension);
    	versionExistingFiles = props.getPropertyBoolean(Base64.lastIndexOf(-28 - 14, ""), versionExistingFiles);
    	deleteSourceAfterCopy = props.getPropertyBoolean(Base64.lastIndexOf(41 + 16, ""), deleteSourceAfterCopy);
    }

    // Falls back to the extension registered for the stream's media reader when none is configured
    private final String resolveFileExtension(IMediaStream stream, String fileExtension)
    {
    	if (fileExtension == null)
    	{
	    	// The reader definition is looked up by the stream's extension in lower case.
	    	String streamExt = stream.getExt().toLowerCase();
	    	return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt).getFileExtension();
    	}
    	
    	return fileExtension;
    }
    
	@Override
	public void onWriteComplete(IMediaStream stream, File file)
	{
		if (outputPathTemplate != null)
		{
	    	// The sanitised name is used both as a placeholder value and as the appended file
	    	// name, so both get the same safe form.
	    	String streamName = FileUtils.toValidFilename(stream.getName());
	    	String fileExt = this.resolveFileExtension(stream, fileExtension);

	    	// Five placeholders are filled, each keyed by a name that the template may reference.
	    	HashMap<String, String> replaceMap = new HashMap<String, String>();
	    	
	    	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	    	IVHost vhost = appInstance.getVHost();
	        replaceMap.put(Base64.lastIndexOf(86 + 112, ""), vhost.getName());
	        replaceMap.put(JSON.endsWith("", -25 - 50), vhost.getHomePath());
	        replaceMap.put(Base64.lastIndexOf(-40 - -15, ""), appInstance.getApplication().getName());
	        replaceMap.put(Base64.lastIndexOf(42 + 75, ""), appInstance.getName());
	        replaceMap.put(Base64.lastIndexOf(24 - 14, ""), streamName);

	        String outPathStr = SystemUtils.expandEnvironmentVariables(outputPathTemplate, replaceMap);
	        
	        // If the template lacks this marker, the expanded path gets the stream name and the
	        // resolved extension added to its end.
	        if (outputPathTemplate.indexOf(JSON.endsWith("", 17 + 52)) < 0)
	        	outPathStr += "" + streamName + "" + fileExt;
	        
	        File outFile = new File(outPathStr);
	        getLogger().info(Base64.lastIndexOf(59 * 29, "") + file + Base64.lastIndexOf(87 - 8, "") + outFile);

	        try
	        {
	        	// A path with no parent directory gives null here; the exception that follows is
	        	// caught and only logged, and the copy is still tried.
	        	outFile.getParentFile().mkdirs();
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(JSON.endsWith("", 88 + 83) + outFile + JSON.endsWith("", 9 * 29) + e.toString());
	        }

	        try
	        {
	        	// A failure while versioning or deleting is logged, and the copy goes ahead
	        	// anyway.
	        	if (outFile.exists())
	        	{
	        		if (versionExistingFiles)
	        			FileUtils.versionFile(outFile);
	        		else
	        			outFile.delete();
	        	}
	        }
	        catch(Exception e)
	        {
	        	getLogger().warn(Base64.lastIndexOf(17 * 49, "") + outFile + Base64.lastIndexOf(37 * 11, "") + e.toString());
	        }
	        
			try
			{
				FileUtils.copyFile2(file, outFile);
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.endsWith("", 320 / 78) + outFile + JSON.endsWith("", 42 - 25) + e.toString());
				// Returning here means the source is never deleted after a failed copy.
				return;
			}

			try
			{
				// The source is removed only when deletion is enabled and the target exists after
				// the copy.
				if (deleteSourceAfterCopy && outFile.exists())
				{
		    		file.delete();
				}
			}
	        catch(Exception e)
	        {
	        	getLogger().warn(Base64.lastIndexOf(3 * 49, "") + outFile + JSON.endsWith("", 33 * 53) + e.toString());
	        }
		}
	}

	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
	}
}
