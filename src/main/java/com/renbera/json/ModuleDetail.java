package com.renbera.json;

/**
 * One module detail: its type and its values.
 */
public class ModuleDetail 
{
	/**
	 * Both fields stay null until set, and are set separately.
	 */
	private String type;
	private ModuleDetailValues values;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ModuleDetailValues getValues() {
		return values;
	}

	public void setValues(ModuleDetailValues values) {
		this.values = values;
	}
}
