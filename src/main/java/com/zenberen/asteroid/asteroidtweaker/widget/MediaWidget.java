/*
 * A four-button media widget, with previous, play/pause, next and source buttons.
 * updateMediaWidget gives each button a broadcast PendingIntent back to this class with its own
 * action. onReceive maps each action onto the MediaManager from MediaManagerFactory, and when no
 * manager is available it only logs. The source button steps through the manager's source stack in
 * a loop.
 */
package com.zenberen.asteroid.asteroidtweaker.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.zenberen.asteroid.asteroidtweaker.R;
import com.renrinix.asteroid.audio.service.Source;
import com.renrinix.asteroid.media.MediaManager;
import com.renrinix.asteroid.media.MediaManagerFactory;

import java.util.ArrayList;

public class MediaWidget extends AppWidgetProvider {
	private static final String TAG="funky - MediaWidget";
	
	// ACTIONS 
	
	private static final String ACTION_PLAY = "com.zenberen.asteroidTweaker.widget.play";
	private static final String ACTION_NEXT = "com.zenberen.asteroidTweaker.widget.next";
	private static final String ACTION_PREV = "com.zenberen.asteroidTweaker.widget.previous";
	private static final String ACTION_SOURCE = "com.zenberen.asteroidTweaker.widget.source";
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,	int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		       

		for (int i=0; i<N; i++) {
			Log.i(TAG,"onUpdate:" + i + " : " + appWidgetIds[i]) ;
			updateMediaWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	@Override
	public void onEnabled(Context context) {
		Log.i(TAG,"onEnabled");

		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		Log.i(TAG,"onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.i(TAG,"onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,"onReceive:"+intent.getAction());
		// Every action, including the standard widget broadcasts, first checks for the manager;
		// with none, no media command runs, but super.onReceive is still called.
		MediaManager mediamanager = MediaManagerFactory.getMediaManager();
		if (mediamanager == null) {
			Log.e(TAG, "Mediamanager not inited");
		} else if (ACTION_PLAY.equals(intent.getAction())) {
			mediamanager.playpause();
		} else if (ACTION_NEXT.equals(intent.getAction())) {
			mediamanager.nextMedia();
		} else if (ACTION_PREV.equals(intent.getAction())) {
			mediamanager.previousMedia();
		} else if (ACTION_SOURCE.equals(intent.getAction())) {
			ArrayList<Source> srcs=mediamanager.getSourceStack();
	    	// With one source or none, the tap does nothing, since there is nothing to switch to.
	    	if(srcs!=null&&srcs.size()>1){
	    		Log.i(TAG,"src stack size:"+srcs.size());
	    		
	    		Source src = mediamanager.getCurrentSource();
	    		// no current source: start with the first one of the stack
	    		if (src==null||src.getType()==0) {
		    		src=srcs.get(0);
		    	} else {
			    	for(int i=0;i<srcs.size();i++) {
			    		Log.i(TAG, "src" + srcs.get(i));
			    		if(srcs.get(i).equals(src)){
			    			Log.i(TAG,"choose src"+(i+1)%srcs.size());
			    			// The next source wraps around: with 3 sources and the current one at
			    			// index 2, (2+1)%3 gives index 0. If the current source is not found
			    			// in the stack, src stays unchanged and that same source is
			    			// relaunched.
			    			src=srcs.get((i+1)%srcs.size());
			    			Log.i(TAG,"launch src:"+src);
			    			break;
			    		}
			    	}
		    	}
		    	mediamanager.launchSource(src, false);
	    	}
			
		}
		// This lets AppWidgetProvider route the standard widget broadcasts to onUpdate and the
		// other callbacks.
		super.onReceive(context, intent);
	}

	static void updateMediaWidget(Context context, AppWidgetManager appWidgetManager,	int appWidgetId) {
		Log.i(TAG,"updateMediaWidget");
		
		
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.media_widget_layout);
		
		Intent intent = new Intent(context, MediaWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        PendingIntent pendingIntent;
		
        // One intent is reused, with its action changed before each getBroadcast. All four
        // PendingIntents use request code 0, so the action alone keeps them distinct; two buttons
        // given the same action would share one PendingIntent.
        intent.setAction(ACTION_PREV);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.prev, pendingIntent);
        
        intent.setAction(ACTION_PLAY);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.play, pendingIntent);
        
        intent.setAction(ACTION_NEXT);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.next, pendingIntent);
        
        intent.setAction(ACTION_SOURCE);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.src, pendingIntent);
        
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
