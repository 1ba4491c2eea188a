/*
 * Keeps two lists of MyModule, modules and allModules, and saves the whole container as one Gson
 * JSON string under the key "MyModulesContainer" in the default shared preferences.
 * storedMyModulesContainer reads that key back into a new instance.
 */
package com.renbera.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

/*
 * This container holds the MyModule collection of modules.  The class
 * allows the modules to be persisted between sessions in the shared preferences.
 * 
 */
public class MyModulesContainer
{
	private ArrayList<MyModule> allModules;
	private ArrayList<MyModule> modules;

	public MyModulesContainer()
	{
	}

	public void setModules(ArrayList<MyModule> modules)
	{
		this.modules = modules;
	}

	public ArrayList<MyModule> getModules()
	{
		return modules;
	}
	
	public ArrayList<MyModule> getAllModules()
	{
		return allModules;
	}

	public void setAllModules(ArrayList<MyModule> allModules)
	{
		this.allModules = allModules;
	}
	
	@SuppressLint("CommitPrefEdits")
	public void saveToPreferences(Context context)
	{
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString("MyModulesContainer", getJSONString());
		// commit writes synchronously on the calling thread, so the JSON is stored by the time
		// saveToPreferences returns.
		e.commit();
	}

	private String getJSONString()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static MyModulesContainer storedMyModulesContainer(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		String json = prefs.getString("MyModulesContainer", "");
		// Builds a fresh object from the stored JSON that shares no objects with the instance that
		// was saved.
		return gson.fromJson(json, MyModulesContainer.class);
	}


}
