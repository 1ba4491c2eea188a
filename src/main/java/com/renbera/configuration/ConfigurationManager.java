/*
 * Fetches an app's home configuration from a SOAP endpoint on a background task, stores the
 * returned info and module tree in shared preferences, and reloads the module lists that callers
 * read. fetchConfiguration records the callback and calls fetchSetupData, which logs a setup
 * action and starts ConfigurationAsyncTask. Its background step calls getHome, which sends the
 * envelope built by generateSetupEnvelope; processResponse then stores info and modules and
 * refills the public modules list. On the main thread, onPostExecute reloads the shared instance's
 * allModules, asks the callback to present a dialog, and reports success or failure. Both public
 * lists are filled here from the stored container, so they show new data only after a store
 * followed by getModules or getAllModules.
 */
package com.renbera.configuration;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.Main;
import com.renbera.general.MyModule;
import com.renbera.general.MyModulesContainer;
import com.renbera.general.R;
import com.renbera.general.api.Home;
import com.renbera.general.api.Info;
import com.renbera.general.api.Modules;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.helpers.Timing;
import com.renbera.modules.appsearch.AppObject;
import com.google.gson.JsonObject;

import hu.javaforum.android.androidsoap.HttpTransport;
import hu.javaforum.android.androidsoap.Transport;
import hu.javaforum.android.androidsoap.soap.Envelope;
import hu.javaforum.android.androidsoap.soap.impl.SimpleBody;
import hu.javaforum.android.androidsoap.soap.impl.SimpleEnvelope;
import hu.javaforum.android.androidsoap.soap.impl.SimpleHeader;

import java.util.ArrayList;
import java.util.HashMap;

public class ConfigurationManager {

    //singleton instances can be created in multiple places
    //so a volatile field must be used, this will inform other objects that the value has changed
    private static volatile ConfigurationManager instance = null;

    /**
     * Set from the ApplicationHandler each time fetchSetupData runs. The envelope builders read
     * its app id and API key, so they depend on that step having run first.
     */
    private AppObject currentApp;

    /**
     * Top-level modules, meaning those with no parent id. getModules clears and refills this list
     * from preferences, so a missing or empty stored container leaves it empty.
     */
    public ArrayList<MyModule> modules = new ArrayList<MyModule>();
    /**
     * Every module, submodules included. getAllModules refills it, and getSingleModule searches
     * it.
     */
    public ArrayList<MyModule> allModules = new ArrayList<MyModule>();

    private Context applicationContext;
    private HomeInfo homeInfo;

    private String packageName;

    /**
     * Kept across fetches. fetchConfiguration replaces it only when a non-null callback is passed,
     * so a call with null reports to the previous callback.
     */
    private ConfigurationFetchCompletion fetchCompletion;

    /**
     * Returns null when no instance exists yet and context is null. Once an instance exists, the
     * context argument is ignored.
     */
    public static ConfigurationManager getInstance (Context context) {
        //this line checks the static field after its modified at the end of the first singleton instance we create, this will only create one instance
        if (instance == null && context != null) {
            synchronized (ConfigurationManager.class) {
                if (instance == null) {
                    instance = new ConfigurationManager(context);
                }
            }
        }
        return instance;
    }

    public ConfigurationManager(Context context) {
        // Keeps the application context rather than the one passed in, so the long-lived singleton
        // holds no activity. fetchSetupData later casts this context to ApplicationHandler.
        this.applicationContext = context.getApplicationContext();
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Returns as soon as the task is started. Results arrive later through the callback on the
     * main thread.
     */
    public void fetchConfiguration(ConfigurationFetchCompletion completion) {
        if (completion != null) {
            this.fetchCompletion = completion;
        }
        fetchSetupData();
    }

    /**
     * Merges the new Info into the previously stored HomeInfo, so fields the response leaves null
     * keep their old values. A new HomeInfo is created only when none is stored. When home carries
     * no Info, nothing is saved.
     */
    private void storeInfo(Home home) {
        long startTime = System.nanoTime();

        Info info = home.getInfo();
        if (info != null) {
            HomeInfo homeInfo = HomeInfo.storedHomeInfo(applicationContext);
            if (homeInfo == null) {
                homeInfo = new HomeInfo(info);
            }
            else {
                homeInfo.setFromInfo(info);
            }

            homeInfo.saveToPreferences(applicationContext);
        }

        Timing.Duration(startTime, "storeInfo() complete");
    }

    public void setHomeInfo (HomeInfo homeInfo) {
        this.homeInfo = homeInfo;
    }

    public HomeInfo getHomeInfo () {
        //get the homeInfo from preferences
        return HomeInfo.storedHomeInfo(applicationContext);
    }

    public void resetHomeInfo () {
        this.homeInfo = null;

        //get the homeInfo from preferences
        this.getHomeInfo();
    }


    /**
     * Builds the module tree and saves it, replacing the previous container even when the response
     * has no modules (empty lists are saved). Example: A (id 1, no parent), B (id 2, parent "1")
     * and C (id 3, parent "1") give finalModules [A], allModules [A, B, C] and subModules {"1":
     * [B, C]}, and A then receives [B, C] as its submodules.
     */
    private void storeModules(Home home) {
        long startTime = System.nanoTime();

        ArrayList<MyModule> finalModules = new ArrayList<MyModule>();
        ArrayList<MyModule> allModules = new ArrayList<MyModule>();
        HashMap<String, ArrayList<MyModule>> subModules = new HashMap<String, ArrayList<MyModule>>();

        Modules modules = home.getModules();
        if (modules != null) {
            for (com.renbera.general.api.Module module : modules.getItem()) {
                MyModule aModule = new MyModule(module);
                aModule.inflateModuleURLs();
                aModule.inflateModuleDetails();
                allModules.add(aModule);

                // Only modules with no parent (null or "") go into the top-level list. Submodules
                // appear only in allModules and under their parent.
                if (aModule.getParentModuleId() == null || aModule.getParentModuleId().equals("")) {
                    finalModules.add(aModule);
                }
                else {
                    if (subModules.containsKey(aModule.getParentModuleId())) {
                        ArrayList<MyModule> subModuleArray = subModules.get(aModule.getParentModuleId());
                        subModuleArray.add(aModule);
                    }
                    else {
                        ArrayList<MyModule> subModuleArray = new ArrayList<MyModule>();
                        subModuleArray.add(aModule);
                        subModules.put(aModule.getParentModuleId(), subModuleArray);
                    }
                }
            }

            // Runs after every module is built, so a parent listed after its children is still
            // found. Parent ids match case-insensitively. A parent id with no matching module
            // leaves its children reachable only through allModules.
            for (String key : subModules.keySet()) {
                for (MyModule module : allModules) {
                    if (module.getModuleId().equalsIgnoreCase(key)) {
                        module.setSubModules(subModules.get(key));
                        break;
                    }
                }
            }
        }

        //store the modules in user preferences
        MyModulesContainer container = new MyModulesContainer();
        container.setModules(finalModules);
        container.setAllModules(allModules);
        container.saveToPreferences(applicationContext);

        Timing.Duration(startTime, "storeModules() complete");
    }

    public void getModules() {
        long startTime = System.nanoTime();
        modules.clear();

        MyModulesContainer container = MyModulesContainer.storedMyModulesContainer(applicationContext);
        if (container != null && container.getModules() != null && container.getModules().size() > 0) {
            modules.addAll(container.getModules());
        }

        Timing.Duration(startTime, "getModules() complete");
    }

    public void getAllModules() {
        long startTime = System.nanoTime();
        allModules.clear();

        MyModulesContainer container = MyModulesContainer.storedMyModulesContainer(applicationContext);
        if (container != null && container.getAllModules() != null && container.getAllModules().size() > 0) {
            allModules.addAll(container.getAllModules());
        }

        Timing.Duration(startTime, "getAllModules() complete");
    }

    /**
     * A non-numeric id throws NumberFormatException.
     */
    public MyModule getSingleModule(String moduleId) {
        return getSingleModule(Integer.parseInt(moduleId));
    }

    public MyModule getSingleModule (Integer moduleId) {
        // Loads the list from preferences on the first lookup, when it is still empty.
        if (allModules == null || allModules.size() == 0) {
            getAllModules();
        }

        for (MyModule module: this.allModules) {
            // Every stored id must parse as an integer, and ids are compared by value, so a stored
            // "007" matches 7.
            Integer storedId = Integer.parseInt(module.getModuleId());
            if (storedId.equals(moduleId)) {
                return module;
            }
        }

        return null;
    }

    /**
     * Requires the application context to be an ApplicationHandler, otherwise the cast throws
     * ClassCastException.
     */
    private void fetchSetupData() {
        long startTime = System.nanoTime();

        currentApp = ((ApplicationHandler)applicationContext).getCurrentApp();

        //log the setup action
        ActivityMonitor activityMonitor = new ActivityMonitor(applicationContext, currentApp.getAppId(), currentApp.getApiKey(), (applicationContext.getResources().getBoolean(R.bool.inDev) ? "development" : "production"), null, "setup", "LogAction", null);
        activityMonitor.execute();

        // A new task is created for each fetch because an AsyncTask instance can be executed only
        // once.
        ConfigurationAsyncTask asyncTask = new ConfigurationAsyncTask();
        asyncTask.setPackageName(this.packageName);
        asyncTask.execute();

        Timing.Duration(startTime, "fetchSetupData() complete");
    }

    /**
     * Called on the background thread. Modules are stored before getModules so that the list is
     * rebuilt from the container just saved.
     */
    public void processResponse (Home home) {
        storeInfo(home);
        storeModules(home);
        getModules();
    }

    /**
     * Produces a JSON object with version, platform, the ANDROID_ID secure setting as device, and
     * the ActivityMonitor identifier. It is appended after the XML-like tags in the request
     * strings.
     */
    private String deviceJSONString()
    {
        //get the app version
        String versionName = "1";
        String androidIdentifier;
        ActivityMonitor am = new ActivityMonitor(applicationContext);
        androidIdentifier = am.getIdentifier();

        try
        {
            versionName = "25.12.0";
        }
        catch (Exception e)
        {
            CommonUtilities.logException(applicationContext, e);
        }

        JsonObject dev = new JsonObject();
        dev.addProperty("version", versionName);
        dev.addProperty("platform", "Android");
        dev.addProperty("device", Settings.Secure.getString(applicationContext.getContentResolver(),  Settings.Secure.ANDROID_ID));
        dev.addProperty("identifier", androidIdentifier);
        return dev.toString();
    }


    /**
     * Posts the envelope to the base URL plus "api/?v=045" with the Soapaction header and parses
     * the reply into Home. Network and parse errors propagate to doInBackground, which marks the
     * fetch as failed.
     */
    private Home getHome(Context con) throws Exception {
        long startTime = System.nanoTime();

        String baseURL = CommonUtilities.getBaseUrl(applicationContext);
        String endpoint = baseURL + "api/?v=045";
        String operation = "urn:home";
        Envelope envelope = generateSetupEnvelope(operation, con);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Soapaction", "urn:amp#home");

        Transport transport = new HttpTransport(endpoint);
        Home response = transport.call(envelope, Home.class, headers);

        Timing.Duration(startTime, "getHome() complete");
        return response;
    }

    /**
     * The namespace is the base URL plus "api". The request entry is one string, for example
     * "<app>12</app><user></user><key>k</key>" for app id 12 and key k, followed directly by the
     * device JSON.
     */
    private Envelope generateSetupEnvelope(String OperationName, Context con) {
        String baseURL = CommonUtilities.getBaseUrl(applicationContext);
        String namespace = baseURL + "api";
        Envelope envelope = new SimpleEnvelope(namespace);

        SimpleHeader header = new SimpleHeader();
        envelope.setHeader(header);

        HashMap<String, Object> bodyEntries = new HashMap<String, Object>();
        bodyEntries.put("request", "<app>" + currentApp.getAppId() + "</app><user></user><key>" + currentApp.getApiKey() + "</key>" + deviceJSONString());

        HashMap<String, Object> params = new HashMap<String, Object>();
        SimpleBody body = new SimpleBody(OperationName, bodyEntries);
        envelope.setBody(body);

        params.put("request", defaultString(con));

        return envelope;
    }

    /**
     * Same layout as the envelope's request string, but without the user element and with empty
     * start and limit elements added at the end.
     */
    private String defaultString(Context con) {
        return "<app>" + currentApp.getAppId() + "</app><key>" + currentApp.getApiKey() + "</key>" + deviceJSONString() + "<start></start><limit></limit>";
    }

    private class ConfigurationAsyncTask extends AsyncTask<Void, Void, Void> {

        private String packageName;
        /**
         * Starts timing when the task is constructed, so the logged duration includes the wait
         * before execution as well as the fetch.
         */
        private long start = System.nanoTime();
        /**
         * Written in doInBackground and read in onPostExecute. It stays false unless an exception
         * was caught.
         */
        private boolean failed;

        public ConfigurationAsyncTask() {

        }

        public void setPackageName (String packageName) {
            long startTime = System.nanoTime();

            this.packageName = packageName;

            Timing.Duration(startTime, "setPackageName() complete");
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Any failure, whether network or parsing, is logged and reported as a failed fetch.
                processResponse(getHome(applicationContext));
            } catch (Exception e) {
                failed = true;
                CommonUtilities.logException(applicationContext, e);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void v) {
            // Module lookups go through the shared instance, whose list is reloaded from the
            // modules just stored.
            ConfigurationManager.getInstance(applicationContext).getAllModules();

            // The dialog request is wrapped on its own, so an exception from the callback's dialog
            // still lets the success or failure report below run.
            try {
                if (fetchCompletion != null) {
                    fetchCompletion.configurationFetchPresentDialog(Main.DIALOG_INTERNET_LOADING);
                }
            }
            catch (Exception e) {
                CommonUtilities.logException(applicationContext, e);
            }

            // When a callback is set, exactly one of failed or successful is called, after the
            // dialog request.
            if (fetchCompletion != null && failed) {
                fetchCompletion.configurationFetchFailed();
            } else if (fetchCompletion != null) {
                fetchCompletion.configurationFetchSuccessful();
            }

            Timing.Duration(start, "ConfigurationAsyncTask complete (in onPostExecute())");
        }


    }
}
