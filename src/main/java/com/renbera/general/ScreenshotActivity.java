/*
 * Shows the boot screen layout with a footer that names a fixed version. A bullet and the version
 * text are added only when DotVersion yields a version, and any exception while setting the footer
 * goes to CommonUtilities.logException, so the screen still opens.
 */
package com.renbera.general;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renbera.helpers.DotVersion;

public class ScreenshotActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bootscreen_layout);
		
		// Set version footer
		setVersionFooter();
	}
	
	/*
	 * Sets version information in boot screen.
	 */
	private void setVersionFooter()
	{
		try
		{
			DotVersion dotversion = new DotVersion("25.12.0");
			TextView version = (TextView)findViewById(R.id.poweredByVersion);
			if(!dotversion.getVersion().equals(""))
			{
				version.setText(getString(R.string.poweredByAware3NoVersion) + "  \u2022 " + dotversion.getVersion());
			}
			else
			{
				version.setText(getString(R.string.poweredByAware3NoVersion));
			}
		}
		catch(Exception e)
		{
			CommonUtilities.logException(this, e);
		}
	}
}
