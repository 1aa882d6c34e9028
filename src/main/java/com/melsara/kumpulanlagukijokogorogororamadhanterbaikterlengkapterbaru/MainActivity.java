/*
 * Builds a plain list of screen titles in code and, on a tap, starts the activity in this package
 * whose class name matches the tapped row.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the playlist screens by title and opens the one picked.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	/**
	 * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both must
	 * keep the same length and order.
	 */
	private static final String[] SCREENS = {"Audio143349", "Audio143356", "Audio143359", "Audio143360",
			"Audio143361", "Audio143362", "Audio143363", "Audio143364"};
	private static final int[] TITLES = {R.string.Audio143349_activity_title, R.string.Audio143356_activity_title,
			R.string.Audio143359_activity_title, R.string.Audio143360_activity_title, R.string.Audio143361_activity_title,
			R.string.Audio143362_activity_title, R.string.Audio143363_activity_title, R.string.Audio143364_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for(int i = 0; i < TITLES.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class is named by string, so row 0 opens <package>.Audio143349; it must be declared
		// in the manifest or startActivity throws.
		startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
