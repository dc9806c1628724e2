/*
 * Makes the hosted fragment by reflection only on first creation and lets it handle back presses
 * before the activity does. When the activity is recreated with saved state, the fragment manager
 * brings back the earlier fragment, so no new one is made and the intent extras are not read
 * again.
 */
package com.sytatro.bestrecipes;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sytatro.bestrecipes.fragments.AbstractFragment;

/**
 * Hosts the fragment named by the extra "fragmentClass" (through its static getInstance() where it
 * has one), with the extra "fragmentSettings" as its arguments.
 */
public class FragmentContentActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.fragment_content, com.sytatro.bestrecipes.view.PageView.PAGECONTENT_TYPE_LINEAR);
		// Returning here keeps a restored fragment from being replaced by a fresh one with reset
		// state.
		if (savedInstanceState != null) {
			return;
		}
		Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra("fragmentClass");
		Bundle settings = getIntent().getBundleExtra("fragmentSettings");
		Fragment fragment;
		try {
			// A class without a public static getInstance() falls back to its no-argument
			// constructor. Any other failure becomes an IllegalArgumentException; this includes a
			// missing "fragmentClass" extra, whose null class fails at getMethod.
			try {
				fragment = (Fragment) fragmentClass.getMethod("getInstance").invoke(null);
			} catch (NoSuchMethodException e) {
				fragment = (Fragment) fragmentClass.newInstance();
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot make " + fragmentClass, e);
		}
		// With no settings the fragment still gets an empty Bundle, so getArguments() is never
		// null for a fragment made here.
		fragment.setArguments(settings != null ? settings : new Bundle());
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
		// A fragment returning true consumes the press; otherwise the default back handling runs.
		if (fragment instanceof AbstractFragment && ((AbstractFragment) fragment).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}
}
