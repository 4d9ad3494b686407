package com.mitezo.appvolumecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Rebuilds the app list off the UI thread and shows the loading panel while it runs.
 */
public class BackgroundLoadListView extends AsyncTask<Void, Void, Void>{
	private Activity main_activity;
	
	public BackgroundLoadListView(Activity activity){
		main_activity = activity;
	}

	@Override
	protected void onPostExecute(Void result){
		main_activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
			main_activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);//on enleve le message de chargement
			}
		});
	}
	
	@Override
	protected void onPreExecute() {
		main_activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				//on affiche layout loading panel
				main_activity.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
			}
		});
	}
		
	@Override
	protected Void doInBackground(Void... params) {
		RefreshAppList();
		
		return null;

	}
	
	/**
	 * Runs on the worker thread. Only the adapter attachment is posted to the UI thread, because
	 * views may only be touched there.
	 */
	public void RefreshAppList(){
		final ArrayList<HashMap<String, Object>> listItem=new ArrayList<HashMap<String, Object>>();
		final ArrayList<Drawable> listIcons = new ArrayList<Drawable>();

		PackageManager packageManager = main_activity.getPackageManager();

		String PackageName;
		Drawable icon;
		String AppName;
		ArrayList<String> AppException=new ArrayList<String>();
		java.util.List<ApplicationInfo> applist = getInstalledApplication(main_activity);
		
		//ajout des application systemes
		AppException.add("com.google.android.youtube");//youtube
		AppException.add("com.google.android.apps.maps");//maps(localisation
		AppException.add("com.android.chrome");//chrome
		AppException.add("com.google.android.youtube.googletv");//play film 
		AppException.add("com.google.android.street");//street view
		AppException.add("com.google.android.talk");//hangout
		AppException.add("com.google.android.apps.walletnfcrel");//google wallet
		AppException.add("com.google.android.apps.googlevoice");//google voice
		AppException.add("com.google.android.apps.translate");//google translate
		AppException.add("com.google.android.googlequicksearchbox");//Google Moteur de recherche now
		AppException.add("com.google.android.gms");//play service
		AppException.add("com.google.android.videos");//play movies
		AppException.add("com.google.android.music");//play music
		AppException.add("com.google.android.apps.magazines");//google play news
		AppException.add("com.google.android.play.games");//google play games
		AppException.add("com.google.android.apps.books");//google play books
		AppException.add("com.google.android.keep");//google keep
		AppException.add("com.google.android.apps.unveil");//google image
		AppException.add("com.google.earth");//google earth
		AppException.add("com.google.android.apps.docs");//google drive
		AppException.add("com.google.android.calendar");//google calendar
		AppException.add("com.google.android.apps.plus");//google plus
		AppException.add("com.google.android.gm");//google mail
		AppException.add("com.google.android.apps.androidify");//google androidify
		
		AppException.add("com.android.calendar"); 
		AppException.add("com.android.mms"); 
		AppException.add("com.android.email");
		AppException.add("com.android.vending");//play store
		AppException.add("com.android.contacts");
		AppException.add("com.lge.email");
		AppException.add("com.lge.acms");
		AppException.add("com.lge.camera");
		AppException.add("com.sec.android.app.myfiles");//sam apps 
		AppException.add("com.sec.android.app.samsungapps");//sam apps
		AppException.add("com.sec.android.app.sbrowser");//sam apps
		AppException.add("com.sec.android.gallery3d");//samsung galery
		AppException.add("com.digitalchemy.calculator.decimal");//calculatrice
		
		// Both are rebuilt from scratch on every refresh. Without the reset, the counter would
		// double and the status list would stop lining up with the rows. The statuses are built
		// apart and replace the shared list on the UI thread, which reads it.
		TabsMainApp.enabledCount = 0; //On reinitialise le compteur des regles actives
		final ArrayList<Boolean> checkedStates = new ArrayList<Boolean>(); //la liste des regles actives, reconstruite a part
		
		for(int i=0;i<applist.size();i++){ 
			ApplicationInfo AppInfo = applist.get(i);
			
			boolean SystemApp = (AppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
			boolean UpdatedSystemApp = (AppInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
			
			/**
			 * une application systeme ne s'affiche dans la liste que si elle fait partie de la liste au dessus
			 * car sinon cela affiche trop d'application
			 */
			if(SystemApp && !AppException.contains(AppInfo.packageName) || UpdatedSystemApp && !AppException.contains(AppInfo.packageName)){
				continue;
			}
			
			PackageName = AppInfo.packageName;
			icon = resize(packageManager.getApplicationIcon(AppInfo));
			AppName=String.valueOf(packageManager.getApplicationLabel(AppInfo));

			
			// create the hashmap containing the data to be shown
			HashMap<String, Object> map=new HashMap<String, Object>();
			boolean RuleActivation = false;
			
			//On va tester si TabsMainApp.appConfig est indisponible car cela permetera de creer cette liste ci dessous par la suite
			if(TabsMainApp.appConfig != null && TabsMainApp.appConfig.get(PackageName) != null){
				// A saved value for the package must be a Boolean. Only true counts toward the
				// 5-rule limit checked in the adapter.
				RuleActivation=(Boolean) TabsMainApp.appConfig.get(PackageName);

				if(RuleActivation){
					TabsMainApp.enabledCount++; //si la regle est active on comptabilise les regles actives
				}
				
				map.put("etatApp",RuleActivation);
				
			}
			else{
				map.put("etatApp",false);
			}
			
		    try{
		        ApplicationInfo ai = packageManager.getApplicationInfo(PackageName, 0);
		        int resId = ai.icon;
		    } catch (final PackageManager.NameNotFoundException e){}
			
			// Exactly one status, icon and map are added for each listed app, in the same order,
			// so the adapter can index all three by position.
			checkedStates.add(RuleActivation); //on ajoute l'application avec son status pour la creation ensuite des Switch 
			listIcons.add(icon);
			map.put("nomApp",AppName);
			map.put("packageApp",PackageName);
			listItem.add(map);
		}
		
		// Passes TabsMainApp.checkedApps itself rather than a copy, so switch changes made in
		// OnOffHandler reach the adapter.
		final AppListAdapterNew listAdapter  = new AppListAdapterNew(main_activity, listItem , listIcons, TabsMainApp.checkedApps);//cree un adapter de la liste app(script)
		
		main_activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		TabsMainApp.checkedApps.clear();
		TabsMainApp.checkedApps.addAll(checkedStates);
		TabsMainApp.appList.setAdapter(listAdapter); //on attache l'adapter a la liste
		
		//Keep position list
	    TabsMainApp.appList.setSelection(TabsMainApp.savedScrollPosition);
		}});

	} 
	
	//sert a recuperer la liste des applications de l'appareil android qui ont un lanceur, triee par nom
	public static java.util.List<ApplicationInfo> getInstalledApplication(Context context) {
        PackageManager packageManager = context.getPackageManager();
        java.util.List<ApplicationInfo> apps = packageManager.getInstalledApplications(0);
        java.util.List<ApplicationInfo> appInfoList = new ArrayList<ApplicationInfo>();
        	
		for (ApplicationInfo info : apps) {
			
			boolean launch_app = packageManager.getLaunchIntentForPackage(info.packageName) != null;
			
			if(launch_app){
				appInfoList.add(info);
			}
		}
		
		Collections.sort(appInfoList, new ApplicationInfo.DisplayNameComparator(packageManager));
            
        return appInfoList;
    }
	
	private Drawable resize(Drawable image) {
	    try{
	    	// Scales to 128x128 without filtering. An icon that is not a BitmapDrawable fails the
	    	// cast, and the original is returned unchanged.
	    	Bitmap bitmapResized=Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), 128, 128, false);
	    	image = new BitmapDrawable(main_activity.getResources(), bitmapResized);
	    } catch (Throwable e) {} 

	    return image;
	}
	
}
