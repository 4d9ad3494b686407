/*
 * Builds one tab's application list in the background: execute(false) builds the installed-apps
 * tab and execute(true) the system-apps tab. refreshAppList reads every installed package sorted
 * by label and keeps those whose system flag matches the request. It takes each app's on/off state
 * from TabsMainApp.appConfig and recounts the enabled apps in TabsMainApp. The adapter is then
 * attached to the matching fragment's ListView on the UI thread, with a loading panel shown before
 * and hidden after.
 */
package com.mitezo.appvolumecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * AppListLoadTask charge en arrière-plan la liste des applications
 *
 */
public class AppListLoadTask extends AsyncTask<Boolean, Void, Void> {
	private Activity activity;

	/**
	 * Set from the execute argument. It also selects which shared state list and which ListView
	 * are used.
	 */
	private Boolean showSystem;
	
	//Constructeur
	public AppListLoadTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
    protected void onPreExecute() {
		//Affiche le moulin en fonction de l'attente du thread en fond
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
			}
		});
	}

    @Override
    protected Void doInBackground(Boolean... params) {
    	// Only the first argument is read, and it must be stored before refreshAppList runs.
    	showSystem = params[0];
    	refreshAppList();
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
		//Cache le moulin lorsque le thread en fond est terminé
    	hideLoadingPanel(result);
    }

    /**
     * Hides the panel shown in onPreExecute; result is ignored.
     */
    protected void hideLoadingPanel(Void result) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			}
		});    	
    }

    public void refreshAppList() {
        Log.d("App Volume Control", "App Volume Control: Début RefreshAppList");
    	AppListAdapter adapter;
        ArrayList<HashMap<String, Object>> appInfos = new ArrayList<HashMap<String, Object>>();
		final PackageManager pm =  activity.getPackageManager();
        //Récupère les applications installées, triées par nom
        List<ApplicationInfo> packages = getApplicationsInfo(activity);
        // Both counters are rebuilt from appConfig on every refresh. enabledCount covers enabled
        // apps of both kinds, tempCount only those of the kind not being listed.
        TabsMainApp.enabledCount = 0;
        TabsMainApp.tempCount = 0;
        // Only the requested tab's state list is cleared and refilled, so the other tab's states
        // are kept.
        if(!showSystem)
    		TabsMainApp.installedAppStates.clear();
    	else
    		TabsMainApp.systemAppStates.clear();
        for (int i=0; i<packages.size(); i++) {
            ApplicationInfo appItem = packages.get(i);
            // An app counts as system if it carries either the system flag or the
            // updated-system-app flag.
            final boolean isSystem = (appItem.flags & ApplicationInfo.FLAG_SYSTEM) == 1 || (appItem.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
            final String packageName = appItem.packageName;
            // Matching apps become rows and the rest only feed the counters. Example: 3 enabled
            // listed apps and 2 enabled apps of the other kind give enabledCount 5 and tempCount
            // 2.
            if (isSystem==showSystem) {
                final String name = String.valueOf(pm.getApplicationLabel(appItem));
                HashMap<String, Object> map = new HashMap<String, Object>();
                //Définit l'état de l'application : Activé ou pas.
                boolean etatActif = false;
                // Apps without an appConfig entry show as off. The state list gets a value for
                // every row, so it stays index-aligned with appInfos.
                if (TabsMainApp.appConfig!=null && TabsMainApp.appConfig.get(packageName)!=null) {
                	etatActif = (Boolean) TabsMainApp.appConfig.get(packageName);
                	if (etatActif)
                		TabsMainApp.enabledCount++;
                	map.put("etatApp", etatActif);
                }
                else
                	map.put("etatApp", false);
                //Alimente le Array list qui construit la liste d'applications
                if (!showSystem)
                	TabsMainApp.installedAppStates.add(etatActif);
                else
                	TabsMainApp.systemAppStates.add(etatActif);
                map.put("nomApp", name);
                map.put("packageApp", packageName);
                appInfos.add(map);
            } else {
            	if (TabsMainApp.appConfig!=null && TabsMainApp.appConfig.get(packageName)!=null) {
            		if ((Boolean) TabsMainApp.appConfig.get(packageName)) {
            			TabsMainApp.tempCount++;
            			TabsMainApp.enabledCount++;
            		}
            	}
            }
        }	
        // The adapter keeps the shared static state list, so its toggles update TabsMainApp's list
        // directly.
        if(!showSystem)
        	adapter = new AppListAdapter(activity, appInfos, TabsMainApp.installedAppStates);
        else
        	adapter = new AppListAdapter(activity, appInfos, TabsMainApp.systemAppStates);
        final AppListAdapter listAdapter = adapter; 
		// ListViews must be changed on the UI thread, so the adapter is attached from a posted
		// Runnable. savedScrollPosition restores the earlier scroll place.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        //Envoie la liste en adaptateur de la ListView du fragment approprié
				if (!showSystem) {
					InstalledAppsFragment.installedList.setAdapter(listAdapter);
					InstalledAppsFragment.installedList.setSelection(TabsMainApp.savedScrollPosition);
				} else {
					SystemAppsFragment.systemList.setAdapter(listAdapter);
					SystemAppsFragment.systemList.setSelection(TabsMainApp.savedScrollPosition);
				}
			}
		});
		Log.d("App Volume Control", "App Volume Control: Fin RefreshAppList");


    }
    
	/*
	 *  Récupère les informations de toutes les applications installées,
	 *  triées par nom d'application.
	 */
    public static List<ApplicationInfo> getApplicationsInfo(Context context) {
        Log.d("App Volume Control", "App Volume Control: Début getApplicationsInfo");
    	// Détermine la liste des applications installées
    	List<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
        PackageManager pm = context.getPackageManager();

        // Flags 0 requests basic package info. Each package's applicationInfo is collected and
        // then sorted by display label.
        List<PackageInfo> packlist = pm.getInstalledPackages(0);

        for (int i=0; i < packlist.size(); i++) {
       	    PackageInfo pack = packlist.get(i);
       	    applist.add(pack.applicationInfo);
	    }

        //Retrie la liste par nom d'application
        Collections.sort(applist, new ApplicationInfo.DisplayNameComparator(pm));

        Log.d("App Volume Control", "App Volume Control: Fin getApplicationsInfo");
        return applist;
    }
}
