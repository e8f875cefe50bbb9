package net.ixleto.icatalog.mingjilee.fragment;

import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Company;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class CopyrightFragment extends Fragment {

	private final String tag = getClass().getSimpleName();
	/**
	 * Set by loadCopyright; only element 0 is ever displayed.
	 */
	private Vector<Company> companyInfos;
	private WebView webView;
	private TextView copyrightView;
	private TextView versionView;
	private TextView versionTitleView;
	private TextView versionDotView;
	
	private Locale locale;
	
	public static Fragment newInstance(){
		return new CopyrightFragment();
	}

	private void bindViews(View rootView) {
		
		((MainActivity) getActivity()).setTitleText(getString(R.string.
				setting_copyright));
		
		webView = (WebView) rootView.findViewById(R.id.wvCopyright);
		versionView = (TextView) rootView.findViewById(R.id.tvVersion);
		copyrightView=(TextView) rootView.findViewById(R.id.tvCopyRight);
		versionTitleView = (TextView) rootView.findViewById(R.id.tvTitleVersion);
		versionDotView = (TextView) rootView.findViewById(R.id.tvTitleVersionDot);
		
		 switch (((MainActivity)getActivity()).getTextSizeLevel()){
	        case 0:
	        	copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
	        	versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
	        	versionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
	        	versionDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
	        	break;
	        case 1:
	        	copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
	        	versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
	        	versionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
	        	versionDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
	        	break;
	        case 2:
	        	copyrightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
	        	versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
	        	versionTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
	        	versionDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
	        	break;
	        }
	}

	/**
	 * locale must be set before loadCopyright, which passes it to getCopyright.
	 */
	private void initVars() {
		
		locale = AppPreferences.getInstance(getActivity()).getLanguage();
		
	}

	private void loadCopyright() {
		Logger.logDebug(tag,"loadCopyright start");
		try {
		     PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);    
		     versionView.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		     e.printStackTrace();
		}		
		
		companyInfos = Company.loadAll((MainActivity) getActivity());
		Logger.logDebug(tag,"companyInfos=" + companyInfos);
		// An empty vector means no company row yet, and nothing is shown. Only the first company is
		// shown.
		if (companyInfos != null && !companyInfos.isEmpty()) {
			Logger.logDebug(tag,"companyInfos.get(0).getCopyright(locale)=" + companyInfos.get(0).getCopyright(locale));
			webView.loadDataWithBaseURL(null, companyInfos.get(0).getCopyright(locale),
					"text/html", "UTF-8", null);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Tells the host that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_copyright, container, false);

		bindViews(rootView);
		initVars();
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		loadCopyright();
	}	

}
