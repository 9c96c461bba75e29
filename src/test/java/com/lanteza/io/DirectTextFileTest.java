/*
 * Round trip of a text file. Writes a caption text, reopens in append mode to add a newline, then
 * reads it back and checks length, content and absolute path.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectTextFileTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesThenReadsACaptionFile() throws Exception
	{
		String text = "1\n00:00:01,000 --> 00:00:02,000\nHello\n";
		ITextWriter writer = new DirectTextFileWriter();
		// Only the folder and the file name are given; the first two init arguments are null.
		writer.init(null, null, folder.getRoot().getPath(), "captions.srt");
		writer.open();
		writer.write(text);
		writer.close();
		// With append on, the second open adds to the file instead of replacing it, so the length
		// grows by one.
		writer.setAppend(true);
		writer.open();
		writer.write("\n");
		writer.close();

		ITextReader reader = new DirectTextFileReader();
		reader.init(null, null, folder.getRoot().getPath(), "captions.srt");
		assertTrue(reader.exists());
		assertEquals(text.length() + 1, reader.length());
		reader.open();
		char[] buf = new char[100];
		int len = reader.read(buf, 0, buf.length);
		reader.close();
		assertEquals(text + "\n", new String(buf, 0, len));
		assertEquals(new File(folder.getRoot(), "captions.srt").getAbsolutePath(), reader.getPath());
	}
}
