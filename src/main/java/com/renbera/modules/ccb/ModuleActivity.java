/*
 * Base activity for module screens that need a server base URL, username and password. The values
 * travel as Intent extras under the MODULE_* keys: addIntentExtras fills them from a MyModule,
 * authenticate copies them from one Intent to the next, and getAuthenticatedBundle repackages them
 * under other keys. The class also manages a module id and a single tracked progress dialog.
 */
package com.renbera.modules.ccb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.MyModule;

public class ModuleActivity extends A3BannerNotificationActivity {
	public static final String TAG = ModuleActivity.class.getName();
	
	public static final String MODULE_ID_DESCRIPTOR = "com.renbera.modules.id";
	public static final String MODULE_TITLE = "com.renbera.modules.ccb.title";
	public static final String MODULE_BASEURL = "com.renbera.modules.ccb.baseurl";
	public static final String MODULE_USERNAME = "com.renbera.modules.ccb.username";
	public static final String MODULE_PASSWORD = "com.renbera.modules.ccb.password";
	
	public static final String ENDPOINT_DETAILTYPE = "endpoint";
	public static final String USERNAME_DETAILTYPE = "username";
	public static final String PASSWORD_DETAILTYPE = "password";
	
	private String modId;
	public void setModId(String id){ modId = id; }
	public String getModId(){ return modId; }

	protected ProgressDialog progressDialog = null;
	/**
	 * Each call creates a new dialog and replaces the stored reference, so closeProgressDialog
	 * only acts on the most recent one.
	 */
	public void openProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
 	}
	
	/**
	 * Nulling the field makes repeated calls harmless.
	 */
	public void closeProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
 	}
	
	/**
	 * A null intent yields an empty bundle. Note the keys change to "Username", "Password" and
	 * "BaseUrl" rather than the MODULE_* extra names.
	 */
	public Bundle getAuthenticatedBundle(Intent intent) {
		Bundle b = new Bundle();
		
		if (intent != null) {
			b.putString("Username", intent.getStringExtra(ModuleActivity.MODULE_USERNAME));
			b.putString("Password", intent.getStringExtra(ModuleActivity.MODULE_PASSWORD));
			b.putString("BaseUrl", intent.getStringExtra(ModuleActivity.MODULE_BASEURL));
		}
		
		return b;
	}
	
	/**
	 * Both intents must be non-null; an extra missing from curr is copied to next as null.
	 */
	public void authenticate(Intent curr, Intent next) {
		next.putExtra(ModuleActivity.MODULE_BASEURL, curr.getStringExtra(ModuleActivity.MODULE_BASEURL));
		next.putExtra(ModuleActivity.MODULE_PASSWORD, curr.getStringExtra(ModuleActivity.MODULE_PASSWORD));
		next.putExtra(ModuleActivity.MODULE_USERNAME, curr.getStringExtra(ModuleActivity.MODULE_USERNAME));
	}
	
	/**
	 * Does not set modId; the module id goes only into the intent under MODULE_ID_DESCRIPTOR.
	 */
	public static void addIntentExtras(Intent i, MyModule m) {
		i.putExtra(MODULE_ID_DESCRIPTOR, m.getModuleId());
		i.putExtra(MODULE_TITLE, m.getModuleTitle());
		i.putExtra(MODULE_BASEURL, m.getCCBEndpoint());
		i.putExtra(MODULE_USERNAME, m.getCCBUsername());
		i.putExtra(MODULE_PASSWORD, m.getCCBPassword());
	}
}
