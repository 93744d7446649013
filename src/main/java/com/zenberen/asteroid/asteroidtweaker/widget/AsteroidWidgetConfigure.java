/*
 * Configuration screen the widget host opens when an AsteroidWidget is placed. It lists the
 * entries of R.array.widgets, and a tap on a row stores that row's position under the widget id in
 * the "widgets" preferences, then draws the widget at once through AsteroidWidget.updateAppWidget.
 * The result starts as CANCELED and becomes OK, carrying the widget id, when a row is tapped.
 */
package com.zenberen.asteroid.asteroidtweaker.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.zenberen.asteroid.asteroidtweaker.PreferenceManager;
import com.zenberen.asteroid.asteroidtweaker.R;

public class AsteroidWidgetConfigure extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * This stays INVALID_APPWIDGET_ID when the activity is opened without the host's extra, for
	 * example from a launcher; onItemClick then stores nothing.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String TAG="funky - AsteroidWidgetConfigure";
	public String[] mValues;
	ListView mListview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array's order defines the type numbers, since a row's position becomes the stored
		// type.
		mValues = this.getResources().getStringArray(R.array.widgets);

		setContentView(R.layout.configure_widget_layout);

		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if the user presses the back button.
		setResult(RESULT_CANCELED);
		   
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		Log.e(TAG,"Widget ID:"+mAppWidgetId);
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.w(TAG,"Configuration Activity: no appwidget id provided");
		}
		
		mListview = (ListView) findViewById(R.id.listview);
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	    		android.R.layout.simple_list_item_1, mValues);
	    mListview.setAdapter(adapter);

	    mListview.setOnItemClickListener(this);
	    
	   
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void closeActivity() {
				// Create the return Intent, set it with the Activity result, and finish the Activity:
				Intent resultValue = new Intent();
				// The host expects the same widget id back in the result to confirm which widget
				// was placed.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
	}
	/**
	 * The preference is written before drawing, so a later AsteroidWidget.onUpdate finds the same
	 * type under this id; the long is narrowed to int, which is enough for a list position.
	 */
	public void configureWidget(Context context, long type) {
		PreferenceManager prefs = new PreferenceManager(context,"widgets");
         
		prefs.edit().putInt(""+mAppWidgetId, (int)type).commit();
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		AsteroidWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId,(int)type);
	}
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// For the ArrayAdapter used here, id equals pos, so the stored type is the row index.
			configureWidget(getApplicationContext(),id);
		} else {
			Toast.makeText(this, "Go to your HomeScreen and long press on a free space to add widgets", Toast.LENGTH_SHORT).show();
		}
		// This runs on both branches, so the activity always finishes with RESULT_OK, even when no
		// id was supplied and nothing was saved.
		closeActivity();
	}
}
