/*
 * Mutable description of one configured live timed-text provider. It holds a name, type, ingest
 * type, description, implementation class name, output types and a property bag. The factory reads
 * the name and class name to build a provider, and provider selection matches on the ingest type.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem {

	@SuppressWarnings("unused")
	private static final Class<LiveTimedTextProviderItem> logClass = LiveTimedTextProviderItem.class;
	
	private String name = null;
	private String type = null;
	private String ingestType = null;
	/**
	 * Unlike the other text fields, the description starts as an empty string rather than null.
	 */
	private String description = "";
	private String baseClass = null;
	/**
	 * Starts empty, so getOutputTypes never returns null.
	 */
	private ArrayList<String> outputTypes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String providerName, String providerType, String providerIngestType, String providerBaseClass)
	{
		this.name = providerName;
		this.type = providerType;
		this.ingestType = providerIngestType;
		this.baseClass = providerBaseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Values go into the shared property bag that getProperties exposes.
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	/**
	 * Returns the item's own property instance, so changes made through it affect the item.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * A null or empty array leaves the current list untouched rather than clearing it. Otherwise
	 * the list is replaced by a fresh copy in array order with duplicates kept, so {"a","b","a"}
	 * gives [a, b, a].
	 */
	public void setOutputTypes(String[] outputTypes) {
		if (ArrayUtils.isEmpty(outputTypes))
			return;
		this.outputTypes = new ArrayList<String>();
		for (String ot : outputTypes)
			this.outputTypes.add(ot);
	}

	/**
	 * Returns the stored list itself, so callers that modify it modify the item.
	 */
	public List<String> getOutputTypes() {
		return this.outputTypes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIngestType() {
		return ingestType;
	}

	public void setIngestType(String ingestType) {
		this.ingestType = ingestType;
	}

	@Override
	public String toString()
	{
		// Fills a format pattern with a leading label and then the name, type, ingest type and
		// base class. The output types and properties are rendered through
		// StringUtils.toStringList.
		return String.format(JSON.endsWith("",4), 
							JSON.endsWith("",27),
							name, 
							type, 
							ingestType,
							baseClass,
							StringUtils.toStringList(outputTypes), 
							StringUtils.toStringList(properties));
	}
}
