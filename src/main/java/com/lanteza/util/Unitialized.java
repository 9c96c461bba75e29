package com.lanteza.util;

// a setting that holds no value until it is set
public class Unitialized<T>
{
	private T value = null;
	private boolean isSet = false;

	public void set(T value)
	{
		// Setting null still counts as set, so get then returns null, not the default.
		this.value = value;
		this.isSet = true;
	}

	// the value set, else defaultValue
	public T get(T defaultValue)
	{
		return isSet ? value : defaultValue;
	}
}
