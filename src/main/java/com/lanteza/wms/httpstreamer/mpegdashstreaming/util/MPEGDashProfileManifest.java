/*
 * Holds a manifest string together with named variables stored in a map keyed by each variable's
 * name. A later put with the same name replaces the earlier variable. Variables can be seeded at
 * construction, added one at a time, and looked up by name.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEGDashProfileManifest
{
	private String manifest = null;
	private Map<String, MPEGDashProfileManifestVariable> variables = new HashMap<String, MPEGDashProfileManifestVariable>();
	
	public MPEGDashProfileManifest()
	{}
	
	public MPEGDashProfileManifest(String manifest)
	{
		this.manifest = manifest;
	}
	
	public MPEGDashProfileManifest(String manifest, Map<String, MPEGDashProfileManifestVariable> variables)
	{
		this.manifest = manifest;
		// Copies the entries into this object's own map, so later changes to the passed map are
		// not seen here; a null map throws.
		this.variables.putAll(variables);
	}
	
	public String getManifest()
	{
		return this.manifest;
	}
	
	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
	
	public void putVariable(MPEGDashProfileManifestVariable variable)
	{
		// The key is the name read at put time, so renaming the variable afterwards leaves it
		// stored under its old name.
		this.variables.put(variable.getName(), variable);
	}
	
	public MPEGDashProfileManifestVariable getVariable(String name)
	{
		return this.variables.get(name);
	}
	
	public List<String> getVariableNames()
	{
		// Returns a fresh list each call, in the hash map's unspecified order.
		List<String> names = new ArrayList<String>();
		names.addAll(this.variables.keySet());
		return names;
	}
}
