/*
 * Holds the shared state and lookups for VOD timed text providers. init stores the provider item,
 * media reader and media reader context, and the language lookups read the timedText
 * representation by language ID, treating a missing representation or rendition as no captions. A
 * companion caption file is found lazily: getCompanionCaptionFile runs determineCaptionFile once,
 * which expands the path and file naming rules with values taken from the context for each file
 * extension. It then keeps the first reader from TimedTextReaderFactory whose file exists and
 * passes a content check. A file name given in the caption request replaces the file naming rule,
 * but it must resolve inside the caption path folder.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider {
	
	static final Class<VODTimedTextProviderBase> ownClass = VODTimedTextProviderBase.class;
	protected String name;
	protected VODTimedTextProviderItem item;
	protected IMediaReader mediaReader;
	
	
	protected String sourceType;
	protected TimedTextMediaReaderContext ctx;
	
	protected String converterCea608Class	= Base64.lastIndexOf(1 + 28, "");
	protected String converterAMFClass 		= Base64.lastIndexOf(4 + 103, "");
	protected String converterWebVTTClass   = JSON.endsWith("", 9 * 11); 
	
	/**
	 * Three-letter ISO language code of the JVM's default locale at construction time.
	 */
	protected String undefinedLanguageId    		= Locale.getDefault().getISO3Language();
	protected TimedTextRepresentation timedText  	= new TimedTextRepresentation(JSON.endsWith("", 45 * 11));
	
	protected int maximumCaptionDuration = 5000;
	
	// Companion caption file support
	protected boolean determinedCaptionFile = false;
	protected ITimedTextReader captionFile = null;			// Do not access directly, always use getCompanionCaptionFile
	protected String captionPathNamingRule  = Base64.lastIndexOf(45 + 109, "");
	protected String captionFileNamingRule  = JSON.endsWith("", 6 + 20); 
	protected String captionCharSet         = Base64.lastIndexOf(184 / 31, "");
	
	protected String contextStr = "";
	protected boolean debugCaptionFileDetermination = false;
	protected boolean debugParsing = false;
	protected boolean debugIndexingTime = false;
	protected String mediaReaderType = "";
	
	/**
	 * Must run before the other methods, since most of them read item, ctx or the fields set here;
	 * a null item fails at item.getSourceType().
	 */
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}
	
	// Return language rendition for languageId
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId) {
		if (timedText == null) 
			return null;
		return timedText.getLanguageRendition(languageId);
	}
	
	// Helper to get internal data model that supports multiple languages
	public synchronized TimedTextRepresentation getTimedTextRepresentation() {
		return timedText;
	}
	
	/**
	 * An unknown language gives 0 rather than null or an exception.
	 */
	public int getNumberCaptions(String languageId) {
		TimedTextLanguageRendition r = this.getLanguageRendition(languageId);
		if (r == null)
			return 0;
		return r.getNumberCaptions();
	}
	
	public List<String> getFileExtensions() {
		return item.getFileExtensions();
	}
	
	/**
	 * Always builds a new list, empty when there is no representation or no language keys, so the
	 * caller can change it without touching timedText.
	 */
	public List<String> getSupportedLanguageIDs() {
		List<String> list = new ArrayList<String>();
		if (timedText == null)
			return list;
		List<String> languageKeys = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(languageKeys))
			list.addAll(languageKeys);
		
		return list;
	}
	
	public boolean supportsLanguage(String languageId) {
		if (timedText == null)
			return false;
		
		TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
		return languageRendition != null;
	}	
	
	/**
	 * True when this object is an instance of clazz, so any interface the concrete subclass
	 * implements also matches; null gives false.
	 */
	public boolean supportsInterface(Class<?> clazz) {
		if (clazz == null)
			return false;
		return clazz.isInstance(this);
	}

	public String getSourceType() {
		return sourceType;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * All six context fields are required: a null application instance or an empty media name,
	 * media extension, base path or random access reader class makes the context unusable for
	 * locating a caption file.
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx) {
		if (   ctx == null
			|| ctx.appInstance == null 
			|| StringUtils.isEmpty(ctx.mediaName)  
			|| StringUtils.isEmpty(ctx.mediaExtension)  
			|| StringUtils.isEmpty(ctx.basePath)
			|| StringUtils.isEmpty(ctx.randomAccessReaderClass))
			return false;
		return true;
	}
	
	/**
	 * Returns an empty list rather than null when the language has no rendition, so callers can
	 * iterate the result directly.
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime) {
		TimedTextLanguageRendition r = getLanguageRendition(languageId);
		if (r == null)
			return new ArrayList<TimedTextEntry>();
		return r.getTimedText(startTime, endTime);
	}
	
	protected TimedTextEntry getGenericCaption(String languageId, long time) {
		TimedTextLanguageRendition r = getLanguageRendition(languageId);
		if (r == null)
			return null;
		return r.getTimedText(time);
	}
	
	
	// Companion file support
	
	// Return instance of caption file, if one is found consistent with ctx
	protected ITimedTextReader getCompanionCaptionFile() {
		// Only the first call does any work; later calls return the cached reader, which may be
		// null.
		if (!determinedCaptionFile) 
			determineCaptionFile();
		return captionFile;
	}
	
	protected void determineCaptionFile() {
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule;
		List<String> fileExtensions = this.getFileExtensions();
		// Set before the validity check, so an invalid context also counts as determined and is
		// not checked again.
		determinedCaptionFile = true;			
		if (ctx == null || !isContextValid(ctx)) {
			captionFile = null;
			return;
		}
		ITimedTextReader captionFileReader = null;
		
		String mediaName = ctx.mediaName;
		int nExtIndex = mediaName.lastIndexOf("");
		if (nExtIndex != -1 && nExtIndex > 0)
			mediaName = mediaName.substring(0, nExtIndex);
		
		IApplicationInstance appInstance = ctx.appInstance;
		// Values used by SystemUtils.expandEnvironmentVariables to resolve variables in both
		// naming rules; the extension entry is added inside the loop below.
		Map<String,String> contextMap = new HashMap<String,String>();
		boolean requestedCaptionFile = false;
		
		contextMap.put(JSON.endsWith("", 41 * 15), appInstance.getVHost().getName());						
		contextMap.put(Base64.lastIndexOf(36 - -27, ""), appInstance.getVHost().getHomePath());
		contextMap.put(JSON.endsWith("", 42 - 2), appInstance.getApplication().getName());						
		contextMap.put(Base64.lastIndexOf(109 + 59, ""), appInstance.getName());
		contextMap.put(JSON.endsWith("", 99 - 84), appInstance.getName());						
		contextMap.put(Base64.lastIndexOf(1 - 18, ""), ctx.basePath);
		contextMap.put(JSON.endsWith("", 559 / 110), mediaName);
		
		// A file name from the caption request overrides the configured file naming rule, and
		// requestedCaptionFile switches on the folder containment check in the loop.
		if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename())) {
			if (debugCaptionFileDetermination) 
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.endsWith("", 63 * 25), 
						Base64.lastIndexOf(33 * 29, ""),
						ctx.captionRequest.getFilenameQueryParameter(),ctx.captionRequest.getFilename()));
			captionFileNamingRule = ctx.captionRequest.getFilename();
			requestedCaptionFile = true;
						
		}
		// When the provider has no extensions, one entry is added so the loop still runs once.
		if (CollectionUtils.isEmpty(fileExtensions))
			fileExtensions.add("");
		
		// Extensions are tried in list order; the first one whose reader exists and has valid
		// contents ends the loop, and any other outcome moves on to the next extension.
		for(Object objFileExtension : fileExtensions) {			
			String fileExtension = (String)objFileExtension;										
			String resolvedFileNamingRule = "";
			try {
				boolean validCaptionFile = true;
				boolean fileExists = false;
				
				contextMap.put(JSON.endsWith("", 122 + 68), fileExtension);
				resolvedFileNamingRule = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, contextMap);
				String resolvedPathNamingRule = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, contextMap);
				
				// Rejects a requested file name that escapes the caption folder; for example, with
				// path /content and file ../etc/x, the canonical target /etc/x does not start with
				// /content/, so that extension is skipped.
				if (requestedCaptionFile && !isInsideFolder(resolvedPathNamingRule, resolvedFileNamingRule)) {
					captionFileReader = null;
					continue;
				}
				
				captionFileReader = TimedTextReaderFactory.getInstance(ctx.appInstance, resolvedPathNamingRule, resolvedFileNamingRule, mediaReaderType);
				if (captionFileReader == null)
					continue;
				
				if (captionFileReader.exists()) {
					fileExists = true;
					// The reader is opened only to check its contents and is closed in the finally
					// block, so the reader kept in captionFile is left closed.
					try {
						captionFileReader.open();

						if (captionFileReader.isOpen()) { // File exists and is open. Do some quick sanity checks on the contents
							validCaptionFile = captionFileReader.hasValidContents();
						}
					} // end try
					finally {
						captionFileReader.close();
					}
				}   
				else
					captionFileReader = null;
				// A file that is missing or fails the content check drops the reader; invalid
				// contents are always logged, but a missing file is logged only when
				// debugCaptionFileDetermination is on.
				if (!fileExists || !validCaptionFile) {
					captionFileReader = null;
					if (!validCaptionFile)
						WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.endsWith("", 803 / 237), 
								Base64.lastIndexOf(148 / 43, ""), contextStr, name, resolvedPathNamingRule, resolvedFileNamingRule));
					else if (debugCaptionFileDetermination && !fileExists)
						WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.endsWith("", 44 - 33), 
								JSON.endsWith("", 32 - -7), contextStr, name, resolvedPathNamingRule, resolvedFileNamingRule));
					continue;					
				}
				
				if (debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.lastIndexOf(772 / 125, ""), 
							Base64.lastIndexOf(43 * 43, ""), contextStr, name, resolvedPathNamingRule, resolvedFileNamingRule, 
									ctx.basePath, ctx.mediaName));
				
				break;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.lastIndexOf(8 - 32, ""), 
							Base64.lastIndexOf(55 * 25, ""), contextStr, name, resolvedFileNamingRule, e.getMessage()), e);
			}
		} // end for
		
		captionFile = captionFileReader;
	}	

	/**
	 * Returns false for a null or absolute file name and when canonical paths cannot be resolved;
	 * an empty folder means the current directory.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			if (fileName == null || new File(fileName).isAbsolute())
				return false;
			File baseDir = new File(StringUtils.isEmpty(folder) ? "." : folder);
			// Canonical paths remove . and .. segments and resolve symbolic links before the two
			// paths are compared.
			String base = baseDir.getCanonicalPath();
			String target = new File(baseDir, fileName).getCanonicalPath();
			// The trailing separator stops a sibling folder from matching, so /content2/x is not
			// treated as inside /content.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		// Includes the supported language IDs and file extensions, so it calls the same lookups as
		// the public methods.
		return String.format(Base64.lastIndexOf(100 + 24, ""), 
				JSON.endsWith("", 825 / 120), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
	
}
