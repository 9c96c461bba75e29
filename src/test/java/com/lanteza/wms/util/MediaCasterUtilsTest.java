/*
 * Tests stream alias resolution against an alias file written into a temporary folder, which
 * serves as the application's config path. Two dynamic proxies build just enough of an application
 * instance for the lookup to find that folder. The test checks several cases: a name passes
 * through unchanged when no file exists, an exact entry, wildcard captures substituted into the
 * target, and a catch-all that uses the stream name. It also checks that the play alias lookup
 * does not read the stream alias file.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaCasterUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// an application instance whose application keeps its settings in folder
	private IApplicationInstance appInstance()
	{
		// Only getConfigPath answers, with the temporary folder's path; every other method of the
		// proxy returns null.
		final IApplication application = (IApplication)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplication.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getConfigPath") ? folder.getRoot().getPath() : null;
			}
		});
		// The instance proxy answers only getApplication, which is how the alias code reaches the
		// config path above.
		return (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getApplication") ? application : null;
			}
		});
	}

	@Test
	public void resolvesStreamNamesThroughTheAliasFiles() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		// Runs before the file is written, so a missing alias file leaves the name as it is.
		assertEquals("no file, no change", "camera1", MediaCasterUtils.handleStreamAliasFile(appInstance, "camera1"));

		FileWriter out = new FileWriter(new File(folder.getRoot(), MediaCasterUtils.STREAM_ALIAS_FILE));
		// The file holds a comment line, an exact name, a two-wildcard pattern and a catch-all
		// that uses the stream name.
		out.write("# cameras\ncamera1=rtsp://127.0.0.1:8554/live\ncam-*-*=rtsp://127.0.0.1/${Wildcard.Match2}/${Wildcard.Match1}\n*=${Stream.Name}.stream\n");
		out.close();

		// camera1 also matches the catch-all, yet the exact line's value is returned.
		assertEquals("rtsp://127.0.0.1:8554/live", MediaCasterUtils.handleStreamAliasFile(appInstance, "camera1"));
		// For cam-a-b the first wildcard captures a and the second captures b; the target puts
		// Match2 before Match1, which gives b/a.
		assertEquals("rtsp://127.0.0.1/b/a", MediaCasterUtils.handleStreamAliasFile(appInstance, "cam-a-b"));
		// camera9 has no entry of its own and no cam- prefix, so only the catch-all applies.
		assertEquals("camera9.stream", MediaCasterUtils.handleStreamAliasFile(appInstance, "camera9"));
		assertEquals("the play aliases are another file", "camera1", MediaCasterUtils.handlePlayAliasFile(appInstance, "camera1"));
	}
}
