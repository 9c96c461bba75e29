/*
 * MPEG2SectionAssembler calls headerNotify to learn whether a section is wanted and sectionNotify
 * to deliver it.
 */
package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2SectionListener
{
	public void adaptationHeader(AdaptationField adaptationField);
	public boolean headerNotify(MPEG2Section section);
	public void sectionNotify(MPEG2Section section, boolean ccError);
}
