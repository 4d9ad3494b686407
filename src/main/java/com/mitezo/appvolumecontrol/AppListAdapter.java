package com.mitezo.appvolumecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Transforme la liste des applicationsen une ListView.
 *
 */
public class AppListAdapter extends BaseAdapter {
	/**
	 * Each map holds "nomApp", "packageApp" and "etatApp". getView calls toString on the first
	 * two, so both must be present.
	 */
	ArrayList<HashMap<String, Object>> items;	//Liste ArrayList des éléments
	Activity activity;	//Activité où la liste est affichée
	/**
	 * Indexed like items. The caller's list object is stored as is, so the updates made in
	 * handleToggle are seen wherever that list is referenced.
	 */
	private final ArrayList<Boolean> checkedStates;	//État actuel des case à cocher
	
	//Constructeur
	public AppListAdapter(Activity activity, ArrayList<HashMap<String, Object>> items, ArrayList<Boolean> appStates) {
		super();
		this.activity = activity;
		this.items = items;
		this.checkedStates = appStates;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	//Va chercher les vues correspondantes dans app_list.xml pour chaque éléments de la ListView
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View vi = convertView;
		LayoutInflater inflater = activity.getLayoutInflater();
		/*
		 * Conserve une instance de chaque vue pour chaque élément de la
		 * liste pour éviter des opérations findViewById coûteuse à chaque 
		 * mise à l'écran d'un élément.
		 */
		ViewHolder holder;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.app_list, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) vi.findViewById(R.id.iconApp);
			holder.name = (TextView) vi.findViewById(R.id.nomApp);
			holder.packageName = (TextView) vi.findViewById(R.id.packageApp);
			holder.toggle = (SwitchCompat) vi.findViewById(R.id.etatApp);
			vi.setTag(holder);
		}
		else
			holder = (ViewHolder) vi.getTag();
		//Charge le nom de l'application
		holder.name.setText(items.get(position).get("nomApp").toString());
		//Charge le nom de package de l'application
		holder.packageName.setText(items.get(position).get("packageApp").toString());
		//Charge l'icône de l'application
		Drawable icon;
		// If the package cannot be found, the row shows the default icon rather than the one a
		// recycled row showed before.
		try {
			icon = activity.getPackageManager().getApplicationIcon(items.get(position).get("packageApp").toString());
			holder.icon.setImageDrawable(scaleIcon(icon));
		} catch (PackageManager.NameNotFoundException e) {
			holder.icon.setImageDrawable(scaleIcon(activity.getPackageManager().getDefaultActivityIcon()));
		}
		//Active le bouton On/Off
		holder.toggle.setOnCheckedChangeListener(null);
		// The listener was removed just above so that setting the state of a recycled row does not
		// run handleToggle. Positions beyond the end of checkedStates show as off.
		if (checkedStates.size() > position && checkedStates.get(position))
			holder.toggle.setChecked(true);
		else
			holder.toggle.setChecked(false);
		holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// parent is the ListView this adapter fills.
				handleToggle(activity, buttonView, (ListView) parent);				
			}
		});
		return vi;
	}
	
	//Gère la ListView lorsqu'on active le bouton à bascule On/Off
	public void handleToggle(Context contexte, View buttonView, ListView appList) {
		//Sélection de la touche à mettre à jour
		SwitchCompat toggle = (SwitchCompat) buttonView;
		// Goes from the switch to its container, then to the row. This relies on the switch
		// sitting one level inside the row layout of app_list.
		View parentRow = (View) ((View) buttonView.getParent()).getParent();
		ListView parentListView = (ListView) parentRow.getParent();
		
		//Calcul la position en partant du haut
		final int position = (parentListView.getPositionForView(parentRow))-(parentListView.getFirstVisiblePosition());
		final int prefPosition = parentListView.getPositionForView(parentRow);
		//Effectue l'action que le bouton a été pesé ou non
		SwitchCompat switchOnOff = (SwitchCompat) appList.getChildAt(position).findViewById(R.id.etatApp);
		TextView packageTxt = (TextView) appList.getChildAt(position).findViewById(R.id.packageApp);
		TextView nomTxt = (TextView) appList.getChildAt(position).findViewById(R.id.nomApp);
		// Enabling a ninth app is refused: with 8 already enabled, the pro prompt is shown and the
		// switch is set back to off.
		if (switchOnOff.isChecked() && TabsMainApp.enabledCount>=8) {
			TabsMainApp.promptProVersionFrom(contexte);
			switchOnOff.setChecked(false);
		} else {
			if (switchOnOff.isChecked())
				TabsMainApp.enabledCount++;
			else
				TabsMainApp.enabledCount--;
			// The state is stored by adapter position, so it survives row recycling.
			checkedStates.set(prefPosition, switchOnOff.isChecked());
			//Enregistre la modification sur le statut d'activation
			if (TabsMainApp.appConfig != null && TabsMainApp.appConfig.get(packageTxt.getText().toString()) != null) {
				TabsMainApp.saveAppSetting(contexte, packageTxt.getText().toString(), switchOnOff.isChecked());
			} else {
				TabsMainApp.savedScrollPosition = parentListView.getFirstVisiblePosition();
				Toast.makeText(contexte, contexte.getString(R.string.MainRuleNotCreated), Toast.LENGTH_LONG).show();
				//Affiche la déclaration de règle avec application pré-sélectionnée et activation On/Off
				Intent createRule = new Intent(contexte.getApplicationContext(), TabsDetailApp.class);
				createRule.putExtra("packageApp", packageTxt.getText().toString());
				createRule.putExtra("nomApp", nomTxt.getText().toString());
				createRule.putExtra("etatApp", switchOnOff.isChecked());
				createRule.putExtra("position", prefPosition);
				contexte.startActivity(createRule);
			}
		}

	}
	
	/*
	 *  Réduit la taille des icônes provenant du système à 128x128 pixels.
	 *  Retourne l'icône d'origine si la réduction échoue.
	 */
	private Drawable scaleIcon(final Drawable drawable) {
		Drawable newIcon;
		try {
			final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// Always 128x128 without filtering, whatever the original aspect ratio. A drawable
			// that is not a BitmapDrawable throws on the cast, and the original is returned.
			final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
			newIcon = new BitmapDrawable(activity.getResources(), newBitmap);
		} catch (Throwable e) {
			newIcon = drawable;
		}
		return newIcon;
	}	
		
	//Instance de chaque éléments de la liste placées dans cases mémoires
	public class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView packageName;
		public SwitchCompat toggle;
	}

}
