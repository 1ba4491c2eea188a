/*
 * Mutable holder for a list of ModuleDetail items. getItems returns the live list, so changes made
 * through it and through addItem share one list; after setItems(null), addItem throws.
 */
package com.renbera.json;

import java.util.ArrayList;

public class ModuleDetails 
{
	private ArrayList<ModuleDetail> items;
	
	public ModuleDetails()
	{
		items = new ArrayList<ModuleDetail>();
	}

	public ArrayList<ModuleDetail> getItems() {
		return items;
	}

	public void setItems(ArrayList<ModuleDetail> items) {
		this.items = items;
	}

	public void addItem(ModuleDetail md)
	{
		this.items.add(md);
	}
}
