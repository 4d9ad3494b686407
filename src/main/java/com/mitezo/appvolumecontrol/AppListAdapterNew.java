/*
 * Binds each list row to an app's name, package, icon and on/off switch, reading three lists that
 * share row positions. Row views are reused through a ViewHolder stored in the view's tag. Each
 * switch change goes to OnOffHandler, which finds the row's position from the view tree and
 * updates TabsMainApp's enabled count and status list. It then either saves the setting, when the
 * package already has an entry in TabsMainApp.appConfig, or opens the detail screen for that app.
 */
package com.mitezo.appvolumecontrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class AppListAdapterNew extends BaseAdapter {
	Activity context;
	/**
	 * data, icons and SwitchStatus are read by the same position, so entry n of each must describe
	 * the same app.
	 */
	ArrayList<HashMap<String, Object>> data;
	private final ArrayList<Drawable> icons;
	private final ArrayList<Boolean> SwitchStatus;

	public AppListAdapterNew(Activity context, ArrayList<HashMap<String, Object>> data, ArrayList<Drawable> icons, ArrayList<Boolean> SwitchStatus) {
		this.context = context;
		this.data = data;
		this.icons = icons;
		this.SwitchStatus = SwitchStatus;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public class ViewHolder {
		public ImageView iconApp;
		public TextView nomApp;
		public TextView packageApp;
		public SwitchCompat sw;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder holder;
		
		// A new view is inflated only when the list has none to reuse; a reused view already
		// carries its ViewHolder as its tag.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.app_list, null);
			holder = new ViewHolder();
			holder.iconApp = (ImageView) convertView.findViewById(R.id.iconApp);
			holder.nomApp = (TextView) convertView.findViewById(R.id.nomApp);
			holder.packageApp = (TextView) convertView.findViewById(R.id.packageApp);
			holder.sw = (SwitchCompat) convertView.findViewById(R.id.etatApp);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nomApp.setText(data.get(position).get("nomApp").toString());
		holder.packageApp.setText(data.get(position).get("packageApp").toString());
		holder.iconApp.setImageDrawable(icons.get(position));

		holder.sw.setOnCheckedChangeListener(null); // workaround: avoids firing the old listener while the recycled switch is reset
			
		// If the status list is shorter than the data, the switch is left off instead of throwing;
		// for example, with 3 statuses, row 5 shows unchecked.
		if(SwitchStatus.size() > position && SwitchStatus.get(position)){
			holder.sw.setChecked(true);
		}
		else{
			holder.sw.setChecked(false);
		}
		
		holder.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    
				OnOffHandler(context, buttonView );	
		}});

		return convertView;
	}
	
	public void OnOffHandler(Context context, View v) {
		
		SwitchCompat compat = (SwitchCompat) v;
		// Walks up from the switch to its row block and then to the ListView, so this relies on
		// the switch sitting exactly two levels below the row block.
		View parentRow = (View) v.getParent();
		View blocApp = (View) parentRow.getParent();
		ListView listView = (ListView) blocApp.getParent();
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one: adapter position 12 with row 9 at the top gives child index 3.
		final int positionrelative = listView.getPositionForView(blocApp) - listView.getFirstVisiblePosition();
		final int position = listView.getPositionForView(blocApp);
		 
		final SwitchCompat etatApp = (SwitchCompat) TabsMainApp.appList.getChildAt(positionrelative).findViewById(R.id.etatApp);
		final TextView packageApp = (TextView) TabsMainApp.appList.getChildAt(positionrelative).findViewById(R.id.packageApp);
		final TextView nomApp = (TextView) TabsMainApp.appList.getChildAt(positionrelative).findViewById(R.id.nomApp);

		// Turning on a switch while 5 or more rules are already enabled is reverted and a prompt
		// is shown instead.
		if(etatApp.isChecked() && TabsMainApp.enabledCount >= 5){
			TabsMainApp.promptProVersionFrom(context);
			etatApp.setChecked(false);
		}
		else{ //non on active alors le switch

			if(etatApp.isChecked()){	
				TabsMainApp.enabledCount++;
			}
			else{
				TabsMainApp.enabledCount--;
			}
			
			// TabsMainApp.checkedApps is the same list the adapter reads, so this keeps the state when
			// the row is recycled.
			TabsMainApp.checkedApps.set(position,etatApp.isChecked());
			
			if(TabsMainApp.appConfig != null && TabsMainApp.appConfig.get(packageApp.getText().toString()) != null){
				TabsMainApp.saveAppSetting(context,packageApp.getText().toString(),etatApp.isChecked());
			}
			else{

				// The scroll position is stored before leaving, so the list can be restored to it
				// when it is rebuilt.
				TabsMainApp.savedScrollPosition = listView.getFirstVisiblePosition();
				Toast.makeText(context, context.getString(R.string.MainRuleNotCreated), Toast.LENGTH_LONG).show();
				Intent nextScreen = new Intent(context.getApplicationContext(), TabsDetailApp.class);
	
				nextScreen.putExtra("packageApp", packageApp.getText().toString());
				nextScreen.putExtra("nomApp", nomApp.getText().toString());
				nextScreen.putExtra("etatApp", etatApp.isChecked());
				// The detail screen receives the adapter position, not the visible child index.
				nextScreen.putExtra("position", position);
				
				context.startActivity(nextScreen);
				
			}	
		}
	}
}
