/*
 * Lists every launcher activity on the device behind a fixed first row for the built-in media
 * player, and returns the picked one to the caller. onCreate queries the package manager once, and
 * the adapter reads that list with every row after the first shifted down by one index. onResume
 * prepares a result intent that carries the caller's extras and marks the result cancelled, so
 * backing out returns RESULT_CANCELED. A click overwrites it with RESULT_FIRST_USER plus the
 * package and activity names, then finishes.
 */
package com.zenberen.asteroid.asteroidtweaker;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ApplicationChooser extends ListActivity  {
    public static final String PACKAGE_EXTRA = "package_extra";
    public static final String ACTIVITY_EXTRA = "activity_extra";
    
    /**
     * Shared with the adapter, which uses it to load each row's label and icon.
     */
    PackageManager mPm = null;
    private LayoutInflater mInflater;
    private List<ResolveInfo> mList;

    private Intent mResultIntent;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mPm = getPackageManager();
        mInflater=LayoutInflater.from(ApplicationChooser.this);
        
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setFastScrollEnabled(true);

        // Queried once per creation, so apps installed while the chooser is open do not appear.
        // The list is not sorted here, so rows follow the order the package manager returns.
        mList = mPm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);

        // first entry is the built-in media player, followed by all launchable activities
        getListView().setAdapter(new BaseAdapter() {
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                // Rows are recycled: a convertView handed back by the list is reused, and only its
                // text and icon are replaced.
                if (convertView == null) {
                    v = mInflater.inflate(R.layout.audio_source_list_item, parent, false);
                } else {
                    v = convertView;
                }

                TextView tv = (TextView) v.findViewById(R.id.text1);
                ImageView iv = (ImageView) v.findViewById(R.id.source_icon);
                
                if (position==0) {
                    tv.setText("Mediaplayer");
                    iv.setImageDrawable( getResources().getDrawable(R.drawable.ic_media_play));
                } else {
                    // Row n shows list entry n-1, e.g. row 3 shows mList.get(2).
                    tv.setText(mList.get(position-1).loadLabel(mPm));
                    iv.setImageDrawable( mList.get(position-1).loadIcon(mPm));
                }
                return v;
            }
            
            @Override
            public long getItemId(int position) {
                // The id equals the position, which the click handler relies on: id 0 is the media
                // player row.
                return position;
            }
            
            @Override
            public Object getItem(int position) {
                return mList.get(position-1);
            }
            
            @Override
            public int getCount() {
                // One extra row for the media player, so an empty query still yields a single row.
                return mList.size()+1;
            }
        });
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                if (id==0) {
                    mResultIntent.putExtra(ACTIVITY_EXTRA, "com.renrinix.mediaplayer.MediaPlayerActivity");
                    mResultIntent.putExtra(PACKAGE_EXTRA, "com.renrinix.mediaplayer");
                    setResult(RESULT_FIRST_USER, mResultIntent);
                } else {
                    // Undoes the one-row shift, so id 1 maps to the first queried activity.
                    ResolveInfo item = mList.get((int) (id-1));
                    mResultIntent.putExtra(ACTIVITY_EXTRA, item.activityInfo.name);
                    mResultIntent.putExtra(PACKAGE_EXTRA, item.activityInfo.packageName);
                    setResult(RESULT_FIRST_USER, mResultIntent);
                }
                finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
        // Rebuilt on every resume so extras from an earlier pick do not carry into a new result.
        // The caller's extras are copied back with the result.
        mResultIntent = new Intent();
        mResultIntent.putExtras(getIntent().getExtras());
        // This stays the result until a row is clicked.
        setResult(RESULT_CANCELED, mResultIntent);
        
        super.onResume();
    }
}
