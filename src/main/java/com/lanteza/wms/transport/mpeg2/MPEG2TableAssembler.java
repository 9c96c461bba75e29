package com.lanteza.wms.transport.mpeg2;

import java.util.ArrayList;
import java.util.List;

// gathers the sections of a new version of a table; buildTable is called once all of them are in
public abstract class MPEG2TableAssembler implements IMPEG2SectionListener
{
	protected List<MPEG2Section> sections = null;

	public abstract boolean tableExist();

	public abstract int tableVersion();

	public abstract void buildTable();

	// wants a current section of a table version it does not hold yet
	public boolean headerNotify(MPEG2Section section)
	{
		// Fewer than 8 bytes cannot hold the version and section numbers. A section that is not
		// yet current is ignored.
		if (section.getLength() < 8 || !section.isCurrentNext())
			return false;
		return !tableExist() || tableVersion() != section.getVersion();
	}

	public void sectionNotify(MPEG2Section section, boolean ccError)
	{
		if (ccError)
			return;

		int lastSectionNumber = section.getLastSectionNumber();
		// A change of last_section_number or version restarts the collection, with one empty slot
		// per section.
		if (sections == null || sections.size() != lastSectionNumber + 1 || versionOf(sections) != section.getVersion())
		{
			sections = new ArrayList<MPEG2Section>();
			for (int i = 0; i <= lastSectionNumber; i++)
				sections.add(null);
		}
		if (section.getSectionNumber() > lastSectionNumber)
			return;
		sections.set(section.getSectionNumber(), section);

		// buildTable runs once no slot is empty, and again for each further section that arrives
		// while none is empty.
		if (!sections.contains(null))
			buildTable();
	}

	private int versionOf(List<MPEG2Section> sections)
	{
		for (MPEG2Section section : sections)
		{
			if (section != null)
				return section.getVersion();
		}
		return -1;
	}

	public String getShortClassName()
	{
		return this.getClass().getSimpleName();
	}
}
