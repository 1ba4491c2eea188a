/*
 * Shows the sub-modules of one configured module as a list and opens whichever one is tapped.
 * onCreate reads the module id from the launching intent's extras and looks the module up through
 * ConfigurationManager. It keeps that module's sub-module list and only then builds the list,
 * because setupList binds the adapter to that field. A tap turns the chosen module into an intent
 * through AppSupport.pairModuleIntent.
 */
package com.renbera.modules.groupfeature;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.AppSupport;
import com.renbera.general.MyModule;
import com.renbera.general.R;

import java.util.ArrayList;

public class GroupFeatureActivity extends A3BannerNotificationActivity {
    public static final String GROUP_FEATURE_MODULE_ID = "com.renbera.modules.groupfeature.moduleid";

    ArrayList<MyModule> submodules = new ArrayList<MyModule>();
    GroupFeatureListArrayAdapter arrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_feature_activity);

        setTitle();
        setHeaderImage();

        Bundle b = getIntent().getExtras();
        String moduleId = b.getString(GROUP_FEATURE_MODULE_ID);

        MyModule module = ConfigurationManager.getInstance(this).getSingleModule(moduleId);
        this.submodules = module.getSubModules();

        setupList();
    }

    private void setupList() {
        ListView lv = (ListView) findViewById(R.id.group_feature_list_view);

        arrayAdapter = new GroupFeatureListArrayAdapter(this, R.layout.group_feature_activity, submodules);

        lv.setAdapter(arrayAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // The adapter was built on this same list, so a row position indexes it directly.
                MyModule module = submodules.get(pos);
                Intent newIntent = AppSupport.pairModuleIntent(module, GroupFeatureActivity.this);
                // When no intent comes back, the tap does nothing.
                if (newIntent != null) {
                    startActivity(newIntent);
                }

            }

        });
    }

}
