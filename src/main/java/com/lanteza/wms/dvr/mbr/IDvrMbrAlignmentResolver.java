/*
 * Declares a two-step contract: createAlignment builds the alignment and updateAlignment refreshes
 * it.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
