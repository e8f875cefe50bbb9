/*
 * Subclasses override only the hooks they need, since each one does nothing by default. Because
 * onViewCreated calls them in a fixed sequence, initData can use views found in initView, and
 * listeners can use the data already loaded.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's fragments. Each fragment inflates its own view in onCreateView; once the view
 * is created, its hooks run in order: views, then data, then listeners.
 */
public class BaseFragment extends Fragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
		initData();
		initListeners();
	}

	/** Looks up and sets up the fragment's views. */
	protected void initView(View view) {
	}

	/** Loads the fragment's data into its views. */
	protected void initData() {
	}

	/** Sets the fragment's listeners. */
	protected void initListeners() {
	}
}
