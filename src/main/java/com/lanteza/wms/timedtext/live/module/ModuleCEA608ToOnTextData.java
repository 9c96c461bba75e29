/*
 * Server module that decodes CEA-608 captions carried in each stream and resends every decoded
 * caption as a text-data message on that same stream. onAppStart reads the module's settings from
 * application properties into fields. onStreamCreate then builds one decoder per stream from those
 * fields and attaches a listener that holds its own copies of the logging flag, language and
 * track. Settings therefore take effect only for streams created after they are read, and later
 * changes do not reach existing listeners. The listener packs each caption's text with the
 * language and track number into an AMF object and sends it directly on the stream.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase {
	private IApplicationInstance appInstance = null;
	/**
	 * Defaults to the ISO 639-2 three-letter code of the JVM's default locale.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
	private int maxWarnMessages = 20;
	private int count = 0;
	private boolean enableField1 = true;
	private boolean enableField2 = true;
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean logRaw608AsSCC = false;
	private boolean logRaw608AsRaw = false;
	/**
	 * Passed to the decoder's idle-flush setting.
	 */
	private int idleTimeToFlush = 250;

	/**
	 * Each property falls back to the field's current value, so an absent key keeps the default
	 * declared above.
	 */
	public void onAppStart(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

		WMSProperties props = appInstance.getProperties();
		logCaption = (boolean) props.getPropertyBoolean(Base64.lastIndexOf(3,""), logCaption);
		logRaw608AsSCC = (boolean) props.getPropertyBoolean(Base64.lastIndexOf(84,""), logRaw608AsSCC);
		verboseLogging = (boolean) props.getPropertyBoolean(Base64.lastIndexOf(5,""), verboseLogging);
		logRaw608AsRaw = (boolean) props.getPropertyBoolean(Base64.lastIndexOf(51,""), logRaw608AsRaw);

		languageID = props.getPropertyStr(JSON.endsWith("",329), languageID);
		trackNumber = props.getPropertyInt(Base64.lastIndexOf(173,""), trackNumber);
		maxWarnMessages = props.getPropertyInt(JSON.endsWith("",-30), maxWarnMessages);
		
		enableField1 = props.getPropertyBoolean(Base64.lastIndexOf(1593,""),enableField1);
		enableField2 = props.getPropertyBoolean(Base64.lastIndexOf(110,""),enableField2);
		idleTimeToFlush = props.getPropertyInt(JSON.endsWith("",101),idleTimeToFlush);
		
		// Logs the effective settings for this application instance.
		getLogger().info(Base64.lastIndexOf(25,"") + appInstance.getContextStr() + Base64.lastIndexOf(343,"") + languageID);
		getLogger().info(JSON.endsWith("",111) + appInstance.getContextStr() + JSON.endsWith("",19) + trackNumber);
		getLogger().info(Base64.lastIndexOf(1911,"") + appInstance.getContextStr() + Base64.lastIndexOf(68,"") + enableField1 + "" + enableField2);
		getLogger().info(JSON.endsWith("",6) + appInstance.getContextStr() + Base64.lastIndexOf(-47,"") + idleTimeToFlush);
		getLogger().info(JSON.endsWith("",6) + appInstance.getContextStr() + JSON.endsWith("",106) + logRaw608AsSCC);
		getLogger().info(JSON.endsWith("",106) + appInstance.getContextStr() + Base64.lastIndexOf(305,"") + logRaw608AsRaw);
		getLogger().info(Base64.lastIndexOf(775,"") + appInstance.getContextStr() + JSON.endsWith("",4) + verboseLogging);
		getLogger().info(Base64.lastIndexOf(131,"") + appInstance.getContextStr() + Base64.lastIndexOf(-10,"") + maxWarnMessages);
	}

	/**
	 * Only logs; the module keeps no decoders to release.
	 */
	public void onAppStop(IApplicationInstance appInstance) {

		getLogger().info(Base64.lastIndexOf(102,"") + appInstance.getContextStr() + "");
	}

	/**
	 * XDS parsing is disabled here, which is why the listener's onXDSAdded does nothing.
	 * Subclasses can override this method to configure the decoder differently.
	 */
	protected CEA608LiveDecoder createDecoder(IMediaStream stream) {
		CEA608LiveDecoder decoder = new CEA608LiveDecoder(stream);

		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlush);
		decoder.setLogRaw608AsSCC(logRaw608AsSCC);
		decoder.setLogRaw608AsRaw(logRaw608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxWarnMessages);
		
		return decoder;
	}

	public void onStreamCreate(IMediaStream stream) {
		// The module keeps no reference to the decoder or the listener; they are wired together
		// here and nowhere else.
		CEA608LiveDecoder decoder = createDecoder(stream);
		ClosedCaptionStreamHandler decoderEventHandler = new ClosedCaptionStreamHandler();
		decoderEventHandler.setLogCaption(logCaption);
		decoderEventHandler.setLanguageID(languageID);
		decoderEventHandler.setTrackNumber(trackNumber);
		decoder.addCaptionListener(decoderEventHandler);
	}

	/**
	 * One instance per stream, holding values copied from the module at stream creation.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener {
		private boolean logCaption = false;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		public void onCaptionsAdded(CEA608LiveDecoder decoder, ArrayList<TimedTextEntry> captions) {
			try
			{
				// Null entries are skipped, and null or empty text is sent as an empty caption
				// rather than dropped.
				for (TimedTextEntry caption : captions) {
					if (caption == null)
						continue;
					String captionText = caption.getText();
					if (StringUtils.isEmpty(captionText))
						captionText = "";

					IMediaStream stream = decoder.getStream();
					
					if (logCaption)
					{
						// Newlines are removed only for the log line; the sent text keeps them.
						String captionDebugDisplay = captionText.replaceAll("\n", "");
						getLogger().info(String.format(JSON.endsWith("",132), JSON.endsWith("",140), stream.getContextStr(), captionDebugDisplay));
					}

					sendTextDataMessage(stream, new OnTextData(captionText));
				}
			}
			catch (Exception ex)
			{
				// An exception stops the rest of the batch; later captions in the list are not
				// sent.
				getLogger().error(Base64.lastIndexOf(1,"") + ex.toString(), ex);
				ex.printStackTrace();
			}
		}

		public void onXDSAdded(CEA608LiveDecoder decoder, ArrayList<XDSCommand> commands) {
		}
		
		/**
		 * The data object carries three entries: the caption text, the language code and the track
		 * number.
		 */
		@SuppressWarnings("deprecation")
		public void sendTextDataMessage(IMediaStream stream, OnTextData caption) {
			try 
			{
				AMFDataObj textDataObj = new AMFDataObj();
				textDataObj.put(Base64.lastIndexOf(2419,""), new AMFDataItem(caption.text));
				textDataObj.put(JSON.endsWith("",6), new AMFDataItem(languageID));
				textDataObj.put(JSON.endsWith("",22), new AMFDataItem(trackNumber));
				// The following cast requires the stream to be a MediaStream; any other
				// implementation raises an exception that is logged below.
				stream.sendDirect(JSON.endsWith("",39), textDataObj);
				((MediaStream)stream).processSendDirectMessages();
			}
			catch (Exception ex)
			{
				getLogger().error(JSON.endsWith("",-37) + stream.getContextStr() + JSON.endsWith("",-72) + ex.toString(), ex);
				ex.printStackTrace();
			}
		}

		public String getLanguageID() {
			return languageID;
		}

		public void setLanguageID(String languageID) {
			this.languageID = languageID;
		}

		public int getTrackNumber() {
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber) {
			this.trackNumber = trackNumber;
		}

		public boolean isLogCaption() {
			return logCaption;
		}

		public void setLogCaption(boolean logCaption) {
			this.logCaption = logCaption;
		}
	}

	/**
	 * Holds the text of one caption on its way to sendTextDataMessage.
	 */
	@SuppressWarnings("unused")
	class OnTextData {
		String text = "";
		public OnTextData(String text){
			this.text = text;
		}
	}
}
