package com.renbera.json;

import java.util.ArrayList;

/**
 * The values of one module detail, in the order they were added.
 */
public class ModuleDetailValues 
{
	private ArrayList<String> values;
	
	public ModuleDetailValues()
	{
		values = new ArrayList<String>();
	}

	/**
	 * Returns the live list, so callers' changes show here; it is never null.
	 */
	public ArrayList<String> getValues() {
		return values;
	}

	public void addItem(String value)
	{
		this.values.add(value);
	}
}
