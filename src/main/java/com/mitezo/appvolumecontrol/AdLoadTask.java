/*
 * Loads a banner ad. execute receives the AdView, and doInBackground only posts the ad request to
 * the activity's UI thread, so the background step returns at once.
 */
package com.mitezo.appvolumecontrol;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdLoadTask extends AsyncTask<AdView, Void, Void> {
	private Activity activity;
	private AdView adView;
	
	//Constructeur
	public AdLoadTask(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
    protected void onPreExecute() {
	}

    @Override
    protected Void doInBackground(AdView... params) {
		Log.d("App Volume Control", "App Volume Control: Début doInBackground");		
		//Charge la bannière publicitaire
		adView = params[0];
		// The end log runs inside the posted Runnable, after doInBackground has already returned
		// null.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.loadAd(new AdRequest.Builder().build());
				Log.d("App Volume Control", "App Volume Control: Fin doInBackground");	
			}
		});
		return null;
    }

    @Override
    protected void onPostExecute(Void result){
    }
    
}
