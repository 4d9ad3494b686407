package com.mitezo.appvolumecontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class SystemAppsFragment extends Fragment {
	/**
	 * Reset in each onCreate and set once a load task has been started, so the list loads only
	 * once per fragment.
	 */
	public static Boolean listLoaded;
	public static ListView systemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listLoaded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout container
		return inflater.inflate(R.layout.app_main_system, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		//Initialise la ListView du fragment
		systemList = (ListView) getView().findViewById(R.id.listAppSystem);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser); //Lorsque le statut du fragment a changé, ajuste les variables d'environnement globales à la ListView en cours d'affichage
	    // The system list loads only the first time this tab becomes visible, not in
	    // onActivityCreated. Showing the tab also points the globals at this list and its states.
	    if (isVisible()) {
	        if (!isVisibleToUser) {
	            Log.d("MyFragment", "Not visible anymore.  Stopping audio.");
	        } else {
	        	TabsMainApp.appList = SystemAppsFragment.systemList;
	    		TabsMainApp.checkedApps = TabsMainApp.systemAppStates;
		        //Charge la liste d'application s'il ne l'est pas...
		        if (!listLoaded) {
					AppListLoadTask loadTask  = new AppListLoadTask(getActivity());
		            loadTask.execute(true);
		            listLoaded = true;
		        }
	        }
	    }
	}
}
