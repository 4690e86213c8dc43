/*
 * Hosts the plugin update screen. It matches its orientation to the one iFlex reports, keeps the
 * launching intent's extras for its fragments and shows an UpdateHintFragment in the fragment
 * container on creation. The switch and replace helpers wrap fragment transactions on that
 * container.
 */
package com.selnorio.plugin;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.iqiyi.iflex.iFlex;
import com.selnorio.plugin.fragment.UpdateHintFragment;
import com.pps.dynamicload.library.R;

public class GamePluginUpdateActivity extends FragmentActivity {
	
	private FragmentManager fragmentManager;
	/**
	 * Extras of the launching intent, which can be null when the intent carried none; fragments
	 * read it through getBundle.
	 */
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientaion = iFlex.getOrientation();
		// Both landscape constants map to sensor landscape; every other value, including
		// unspecified, falls back to sensor portrait.
		if(orientaion == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == orientaion){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		setContentView(R.layout.plugin_update_activity);
		fragmentManager = getSupportFragmentManager();
		bundle = getIntent().getExtras();
		toUpdateHintFragment();
	}
	
	/**
	 * Does not call super, so the back key neither finishes the activity nor pops fragments.
	 */
	@Override
	public void onBackPressed() {
		
	}

	public Bundle getBundle() {
		return bundle;
	}

	private void toUpdateHintFragment(){
		UpdateHintFragment updateHintFragment = new UpdateHintFragment();
		switchFragment(null, updateHintFragment, false);
	}

	private int getFragmentContainerResId() {
		return R.id.ppsgame_fragment_container;
	}
	
	/**
	 * Hides fromFragment when one is given, then adds toFragment on first use or shows it if
	 * already added; a back stack entry is pushed only on the add. Animations apply only when
	 * exactly four ids are given, as enter, exit, pop enter and pop exit. commitAllowingStateLoss
	 * lets this run after state is saved, at the cost of losing the change if the activity is
	 * restored.
	 */
	public void switchFragment(Fragment fromFragment, Fragment toFragment,
			boolean addToBack, int containerResId,int []animIds) {
			if (fragmentManager != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if(animIds != null && animIds.length == 4){
					transaction.setCustomAnimations(animIds[0], animIds[1],animIds[2],animIds[3]);
				}
				if (fromFragment != null) {
					transaction.hide(fromFragment);
				}
				if (!toFragment.isAdded()) {
					transaction.add(containerResId, toFragment);
					if (addToBack) {
						transaction.addToBackStack(null);
					}
				} else {
					transaction.show(toFragment);
				}
				transaction.commitAllowingStateLoss();
			}
		}

	public void switchFragment(Fragment fromFragment, Fragment toFragment,
			boolean addToBack) {
		
		switchFragment(fromFragment, toFragment, addToBack,
				getFragmentContainerResId(),null);
	}
	
	/**
	 * Removes fromFragment and replaces whatever else sits in the container with toFragment.
	 * Unlike switchFragment, the old fragment is taken out rather than hidden.
	 */
	public void replaceFragment(Fragment fromFragment, Fragment toFragment,
			boolean addToBack, int containerResId,int[] animIds) {
		if (fragmentManager != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fromFragment);
			if(animIds != null && animIds.length == 4){
				transaction.setCustomAnimations(animIds[0], animIds[1],animIds[2],animIds[3]);
			}
			transaction.replace(containerResId, toFragment);
			if (addToBack) {
				transaction.addToBackStack(null);
			}
			transaction.commitAllowingStateLoss();
		}
	
	}

	public void replaceFragment(Fragment fromFragment, Fragment toFragment,
			boolean addToBack) {
		replaceFragment(fromFragment, toFragment, addToBack,
				getFragmentContainerResId(),null);
	}

}
