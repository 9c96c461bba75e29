/*
 * Tests loading media reader definitions from an XML file written into a temporary folder. Each
 * MediaReader element becomes an item looked up by its name, with its class, file extension and
 * properties. Each property value is converted according to its Type; a value with no Type stays a
 * string. The test also checks which bad entries are left out.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsTheMediaReadersAndTheirTypedProperties() throws Exception
	{
		File file = new File(folder.getRoot(), "MediaReaders.xml");
		FileWriter out = new FileWriter(file);
		// The second reader has only a Name; the count of one below shows that such a definition
		// is not kept.
		out.write("<Root><MediaReaders>"
			+ "<MediaReader><Name>smil</Name><Description>SMIL</Description><FileExtension>smil</FileExtension>"
			+ "<Class>com.lanteza.wms.mediareader.smil.MediaListReaderSMIL</Class><Properties>"
			+ "<Property><Name>maxFileLength</Name><Value>4096</Value><Type>Long</Type></Property>"
			+ "<Property><Name>debug</Name><Value>true</Value><Type>Boolean</Type></Property>"
			+ "<Property><Name>label</Name><Value> main </Value></Property>"
			+ "<Property><Name>bad</Name><Value>x</Value><Type>Integer</Type></Property>"
			+ "</Properties></MediaReader>"
			+ "<MediaReader><Name>noclass</Name></MediaReader>"
			+ "</MediaReaders></Root>");
		out.close();

		MediaReaderList list = new MediaReaderList();
		// loadConfigFile takes a file URL rather than a path, hence the conversion.
		MediaReaderUtils.loadConfigFile(list, URLUtils.pathToFileURL(file.getPath()));

		assertEquals(1, list.getMediaReaderDefs().size());
		MediaReaderItem item = list.getMediaReaderDef("smil");
		assertEquals("com.lanteza.wms.mediareader.smil.MediaListReaderSMIL", item.getBaseClass());
		assertEquals("smil", item.getFileExtension());
		WMSProperties props = item.getProperties();
		// Typed values come back as boxed objects of the given Type, so the comparison uses
		// Long.valueOf rather than the text 4096.
		assertEquals(Long.valueOf(4096), props.getProperty("maxFileLength"));
		assertEquals(Boolean.TRUE, props.getProperty("debug"));
		// With no Type the value is a string, and its surrounding spaces are trimmed.
		assertEquals("main", props.getProperty("label"));
		assertNull("a value that is not of its type is left out", props.getProperty("bad"));
	}
}
