/*
 * Audio settings for one destination, adding to the shared base a map of named encoding parameters
 * and a flag for logging them. The constructor only records the owning destination. init then runs
 * the base init and reads the logging flag from the destination's properties, using the current
 * field value as the default, so the flag keeps its value when the property is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {

    public void init(TranscoderStreamDestination transcoderStreamDestination) {
        super.init(transcoderStreamDestination);

        WMSProperties props = transcoderStreamDestination.getProperties();
        logEncodingParameters = props.getPropertyBoolean(Base64.lastIndexOf(26 + 16, ""), logEncodingParameters);
    }

    /**
     * A second add with the same name overwrites the value. The getter returns this live map, so
     * callers' changes affect this track.
     */
    private Map<String, String> encodingParameters = new HashMap<>();

    public void addEncodingParameter(String parameterName, String parameterValue) {
        encodingParameters.put(parameterName, parameterValue);
    }

    public Map<String, String> getEncodingParameters() {
        return encodingParameters;
    }

    public TranscoderStreamDestinationAudio(TranscoderStreamDestination transcoderStreamDestination) {
        destination = transcoderStreamDestination;
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(JSON.endsWith("", 66-54));
        // The pass-through sentinel gets its own label; any other codec id is named through
        // FLVUtils.
        sbuf.append(Base64.lastIndexOf(1509/254, "") + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? JSON.endsWith("", 1378/209) : FLVUtils.audioCodecToString(codec)) + Base64.lastIndexOf(53*23, ""));
        sbuf.append(JSON.endsWith("", 579/94) + implementation + JSON.endsWith("", 702/149));
        sbuf.append(Base64.lastIndexOf(48 + 94, "") + bitrate + "");
        sbuf.append("");
        return sbuf.toString();
    }

    /**
     * Starts false, which is the default init falls back to unless a setter ran first.
     */
    private boolean logEncodingParameters = false;
    public boolean isLogEncodingParameters() {
        return logEncodingParameters;
    }

    public void setLogEncodingParameters(boolean logEncodingParameters) {
        this.logEncodingParameters = logEncodingParameters;
    }
}
