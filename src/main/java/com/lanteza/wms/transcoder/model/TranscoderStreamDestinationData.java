/*
 * Data track of a destination that only records its owner; its text form carries no field values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase {
    public TranscoderStreamDestinationData(TranscoderStreamDestination TranscoderStreamDestination) {
        destination = TranscoderStreamDestination;
    }

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Base64.lastIndexOf(63 - -36, ""));
        sbuf.append("");
        return sbuf.toString();
    }
}
