/*
 * Tracks the program map table of one program. monitorStart registers a section assembler on the
 * MPTS for the PMT PID, headerNotify passes only table ID 2 sections whose extension matches
 * programNo, and buildTable turns the collected sections into a ProgramMapTable for the listener.
 * A null listener marks the monitor as stopped.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;

public class MPEG2PMTAssembler extends MPEG2TableAssembler
{
	public ProgramMapTable PMT		= null;
	public int PID					= -1;
	public int programNo			= -1;
    public IMPEG2StreamListener listener = null;
	protected boolean deliverSection = false;
	
	private MPEG2MPTS mpts = null;
	private MPEG2SectionAssembler sectionAssembler = null;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	public void adaptationHeader(AdaptationField adaptationField)
	{
        if(listener!=null)
        	listener.adaptationFieldAvailable(adaptationField);
	}

	public boolean tableExist()
	{
		return PMT != null;
	}
	
	public int tableVersion()
	{
		if (PMT != null)
			return PMT.version;
		return -1;
	}

	public boolean headerNotify(MPEG2Section newSection)
	{
		// Table ID 2 is the PMT; other tables, and PMTs of other programs on this PID, are
		// rejected.
		if(newSection.getTableID()!=2)
			return false;
		if(newSection.getTableIDExtension()!=programNo)
			return false;
		return super.headerNotify(newSection);
	}

	/**
	 * The listener sees the new table before PMT is replaced. If the constructor or the listener
	 * throws IllegalArgumentException, a throttled warning is logged and the previous PMT is kept.
	 */
	public void buildTable()
	{
		try
		{
			ProgramMapTable newPMT = new ProgramMapTable(sections);
			sections = null;
			listener.pmtAvailable(newPMT);
			PMT = newPMT;
		}
		catch(IllegalArgumentException ex)
		{
			if(logThrottle.doLog()) WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 114 + 56) + ex.toString());
		}
	}

	public void monitorStart(ProgramAssociationTable.ProgramEntry ent, IMPEG2StreamListener listener, MPEG2MPTS mpts)
	{
		if(listener==null)
			return;
		
		// The same PID and program are already being monitored, so nothing is restarted.
		if(ent.pmtPID==PID && ent.programNo==programNo)
			return;
		
		if(sectionAssembler!=null)
			monitorStop();
		
		PID = ent.pmtPID;
		programNo = ent.programNo;
		listener.logInfo(getShortClassName() + JSON.endsWith("", 96 + 85) + PID + Base64.lastIndexOf(105 - 78, "") + programNo);
		
		sectionAssembler = new MPEG2SectionAssembler();
		sectionAssembler.setHeaderLengthMin(8);
		sectionAssembler.listeners.add(this);
		// These fields are set before startStream so that callbacks arriving from the stream can
		// find them.
		this.listener = listener;
		this.mpts = mpts;
		this.mpts.startStream(PID, sectionAssembler);
	}

	public void monitorStop()
	{
		if(listener==null)
			return;

		listener.logInfo(getShortClassName() + Base64.lastIndexOf(11 * 53, ""));
		listener = null;
		mpts.stopStream(PID);
		sectionAssembler.listeners.remove(this);
		sectionAssembler = null;
		mpts = null;
	}
}
