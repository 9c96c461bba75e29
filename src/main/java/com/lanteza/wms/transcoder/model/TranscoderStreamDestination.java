/*
 * Describes one output of a transcoded stream: an enable flag, a name, an optional explicit stream
 * name, optional audio and video tracks, a data track created up front, and a property set. Audio
 * and video exist only after addAudio/addVideo or a setter has run. For that reason, the
 * pass-through and disable checks report false for a missing track. Each track is built with a
 * back-reference to this destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {
    private boolean enable = true;

    private String name = "";
    private String streamName = null;
    private TranscoderStreamDestinationAudio audio = null;
    private TranscoderStreamDestinationVideo video = null;
    /**
     * Unlike audio and video, the data track exists from construction. It becomes null only
     * through setData(null), after which addData builds a new one.
     */
    private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

    private WMSProperties properties = new WMSProperties();

    /**
     * No method in this class synchronizes on this object; getLock hands it out for callers to
     * coordinate on.
     */
    private Object lock = new Object();

    public TranscoderStreamDestination() {}

    public Object getLock() {
        return lock;
    }

    /**
     * A null video gives false instead of failing. Otherwise the answer is true only when the
     * codec equals the -1 sentinel.
     */
    public boolean isVideoPassThru() {
        if (video == null) return false;

        if (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH)
            return true;

        return false;
    }

    /**
     * True only for the -2 sentinel; a missing video track is not treated as disabled.
     */
    public boolean isVideoDisable() {
        if (video == null) return false;

        if (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE)
            return true;

        return false;
    }

    public boolean isAudioPassThru() {

        if (audio == null) return false;

        if (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH)
            return true;

        return false;
    }

    public boolean isAudioDisable() {

        if (audio == null) return false;

        if (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE)
            return true;

        return false;
    }

    /**
     * Always true, whether or not a data track is present.
     */
    public boolean isDataPassThru() {
        return true;
    }

    /**
     * Creates the track on first call only, so repeated calls return the same instance and keep
     * its settings.
     */
    public TranscoderStreamDestinationAudio addAudio() {
        if (audio == null) {
            audio = new TranscoderStreamDestinationAudio(this);
        }
        return audio;
    }

    public TranscoderStreamDestinationVideo addVideo() {
        if (video == null) {
            video = new TranscoderStreamDestinationVideo(this);
        }
        return video;
    }

    public TranscoderStreamDestinationData addData() {
        if (data == null) {
            data = new TranscoderStreamDestinationData(this);
        }
        return data;
    }

    public TranscoderStreamDestinationAudio getAudio() {
        return audio;
    }

    public void setAudio(TranscoderStreamDestinationAudio audio) {
        this.audio = audio;
    }

    public TranscoderStreamDestinationVideo getVideo() {
        return video;
    }

    public void setVideo(TranscoderStreamDestinationVideo video) {
        this.video = video;
    }

    public TranscoderStreamDestinationData getData() {
        return data;
    }

    public void setData(TranscoderStreamDestinationData data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to a name-derived value when no explicit stream name is set. It then replaces
     * every occurrence of a fixed marker text in that value with streamNamePrefix.
     */
    public String getStreamName(String streamNamePrefix) {
        String name = getStreamName();
        if (name == null)
            name = JSON.endsWith("", 686/152) + this.name;
        return name.replace(Base64.lastIndexOf(13*47, ""), streamNamePrefix);
    }

    /**
     * Without an explicit stream name, the result is a fixed leading text joined with name. String
     * concatenation means this path never returns null.
     */
    public String getStreamName() {
        if (streamName == null)
            return JSON.endsWith("", 20-21) + name;

        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    /**
     * streamName is printed as stored, so it can read "null". A missing audio or video track
     * prints a fallback text instead of calling toString on null.
     */
    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Base64.lastIndexOf(72+79, ""));
        sbuf.append(Base64.lastIndexOf(435/110, "") + name + JSON.endsWith("", 5*35));

        sbuf.append(JSON.endsWith("", 15*39) + streamName + JSON.endsWith("", 29*39));

        sbuf.append(Base64.lastIndexOf(79+96, "") + (audio == null ? Base64.lastIndexOf(40-23, "") : audio.toString()) + Base64.lastIndexOf(43*17, ""));
        sbuf.append(JSON.endsWith("", -46-61) + (video == null ? JSON.endsWith("", 115-22) : video.toString()) + Base64.lastIndexOf(9*39, ""));
        sbuf.append(JSON.endsWith("", -21-4) + (data == null ? JSON.endsWith("", 647/132) : data.toString()));

        sbuf.append("");
        return sbuf.toString();
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
