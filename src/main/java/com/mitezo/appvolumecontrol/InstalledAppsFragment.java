package com.mitezo.appvolumecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class InstalledAppsFragment extends Fragment {
	/**
	 * Static, so shared by every instance. It is reset in each onCreate, so a newly created
	 * fragment loads its list again.
	 */
	public static Boolean listLoaded;
	public static ListView installedList;
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listLoaded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout container
		return inflater.inflate(R.layout.app_main_installed, container, false);
	}
   
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("App Volume Control", "App Volume Control: Début onActivityCreated");
		//Initialise la ListView du fragment
		installedList = (ListView) getView().findViewById(R.id.listAppInstalled);

		//Renseigne le tableau d'applications installées en variable d'environnement globale
		TabsMainApp.appList = InstalledAppsFragment.installedList;
		// This tab sets the globals and starts its load as soon as its view exists, without
		// waiting for a visibility change.
		TabsMainApp.checkedApps = TabsMainApp.installedAppStates;
		//Charge la liste d'application s'il ne l'est pas...
		if (!listLoaded) {
			Log.d("App Volume Control", "App Volume Control: avant BackgroundLoadListView");
			AppListLoadTask loadTask  = new AppListLoadTask(getActivity());
			loadTask.execute(false);
			listLoaded = true;
		}
		super.onActivityCreated(savedInstanceState);
		Log.d("App Volume Control", "App Volume Control: Fin onActivityCreated");		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser); //Lorsque le statut du fragment a changé, ajuste les variables d'environnement globales à la ListView en cours d'affichage
	    // isVisible() is false until the view is attached. Before that, the globals are left to
	    // onActivityCreated.
	    if (isVisible()) {
	        if (!isVisibleToUser) {
	            Log.d("MyFragment", "Not visible anymore.  Stopping audio.");
	        } else {
	        	TabsMainApp.appList = InstalledAppsFragment.installedList;
	    		TabsMainApp.checkedApps = TabsMainApp.installedAppStates;
	        }
	    }
	}
		   
}
