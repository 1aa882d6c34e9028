package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the playlist screens: sets the content view, the toolbar title and the Up navigation to
 * the parent screen that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	public static class ParentChecker
	{
		/** True when a parent class named by the activity exists and is not the activity itself. */
		public boolean isReachable(AndromoActivity activity, String theme) {
			for(String name : activity.getParentClassNamesArray()) {
				try {
					if(Class.forName(name) != activity.getClass())
						return true;
				} catch(ClassNotFoundException e) {
					// not a parent that can be opened
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int color, int titleColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if(isParentReachable() && getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
