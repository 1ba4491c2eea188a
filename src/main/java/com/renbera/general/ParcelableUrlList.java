package com.renbera.general;

import android.os.Parcel;
import android.os.Parcelable;

import com.renbera.general.api.Url;

import java.util.ArrayList;
import java.util.List;

/*
 * For sharing module data in Bundles.
 * 
 */
public class ParcelableUrlList implements Parcelable
{
	ArrayList<Url> items;

	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public ParcelableUrlList(Parcel in) 
	{ 
		readFromParcel(in); 
	}

	public ParcelableUrlList(List<Url> urlList)
	{
		// items is always null at this point, so a new list is made; the given Url objects are
		// shared, not copied.
		if (items == null)
		{
			items = new ArrayList<Url>();
		}
		
		if (urlList != null)
		{
			for (Url url : urlList)
				items.add(url);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The begin and end markers frame the pairs; readFromParcel expects exactly this order of
		// title then link strings.
		out.writeString("Begin Data");
		
		for (Url url: items)
		{
			out.writeString(url.getUrlTitle());
			out.writeString(url.getUrlLink());
		}
		out.writeString("End Data");
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ParcelableUrlList createFromParcel(Parcel in) {
			return new ParcelableUrlList(in);
		}

		@Override
		public ParcelableUrlList[] newArray(int size)
		{
			return new ParcelableUrlList[size];
		}
	};

	private void readFromParcel(Parcel in)
	{
		if (items == null)
		{
			items = new ArrayList<Url>();
		}
		
		// first string is the "Begin Data" marker
		String s = in.readString();
		s = in.readString();
		// A title equal to "End Data" ends reading early and leaves the parcel misaligned; a null
		// title is read back as null.
		while ("End Data".equals(s) == false)
		{
			Url url = new Url();
			url.setUrlTitle(s);
			url.setUrlLink(in.readString());
			items.add(url);
			s = in.readString();
		}
	}

	public ArrayList<Url> getUrlList()
	{
		return items;
	}

}
