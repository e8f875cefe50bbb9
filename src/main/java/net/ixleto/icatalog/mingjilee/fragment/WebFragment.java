/*
 * Shows a web page inside the main activity, using an address and a header title given to
 * newInstance, and loads it once the fragment's view exists. onViewCreated sets the title and
 * calls loadPage, which relies on webView and loadingBar having been found by initView. Page
 * start, finish and progress callbacks drive loadingBar. goBackOrPop steps back through the page
 * history before leaving the fragment, and the lifecycle methods adjust the activity's header.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;

public class WebFragment extends BaseFragment {

	private WebView webView;
	private ProgressBar loadingBar;
	private AlertDialog errorDialog;
	private String title;
	private String url;
	private boolean keepOnBack = false;

	public WebFragment() {
	}

	private WebFragment(String url, String title) {

		this.url = url;
		this.title = title;
	}

	public static WebFragment newInstance(String url, String title) {

		return new WebFragment(url, title);
	}

	private void loadPage() {
		// With no address there is nothing to load, so a dialog is shown whose OK button dismisses
		// it and pops this fragment off the back stack.
		if (url == null) {

			errorDialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.warnning_title)
					.setMessage(R.string.web_view_dialog_message_no_url)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									getFragmentManager().popBackStack();
								}
							}).show();

		} else {

			// 背景色 , Color.TRANSPARENT为透明
			webView.setBackgroundColor(Color.TRANSPARENT);
			WebSettings webSettings = webView.getSettings();

			// 设定与JS互交
			webSettings.setJavaScriptEnabled(true);

			// 设定支援缩放
			webSettings.setBuiltInZoomControls(true);

			// 设定不自动调整视窗大小适应手机
			webSettings.setUseWideViewPort(false);
			webSettings.setLoadWithOverviewMode(false);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView arg0, String arg1) {
					super.onPageFinished(arg0, arg1);
					loadingBar.setVisibility(View.GONE);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// The bar is shown when each page starts and hidden when it finishes, so links
					// followed inside the view also show it.
					loadingBar.setVisibility(View.VISIBLE);
				}
			});
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					// Progress from 0 to 100 fills the bar's secondary track.
					loadingBar.setSecondaryProgress(newProgress);
				}
			});
			if (!url.contains("http://") && !url.contains("https://"))
				url = "http://" + url;
			webView.loadUrl(url);
		}
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initView(View root) {

		webView = (WebView) root.findViewById(R.id.webView);
		loadingBar = (ProgressBar) root.findViewById(R.id.pbLoading);
	}

	public void setKeepOnBack(boolean keep) {
		keepOnBack = keep;
	}

	@Override
	protected void initListeners() {
	}

	/**
	 * Steps back within the WebView history while there is one, and pops the fragment only when
	 * there is none.
	 */
	public void goBackOrPop() {
		if (webView.canGoBack()) {

			webView.goBack(); // goBack()表示返回WebView的上一页面

		} else {

			getFragmentManager().popBackStack();

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A rotation rebuilds the fragment through the activity, using its tag, the class's simple
		// name.
		super.onConfigurationChanged(newConfig);
		((MainActivity) getActivity()).reloadFragment(
				WebFragment.class.getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.frg_webview, null);
	}

	@Override
	public void onDestroyView() {

		// When the view goes away, the activity's header goes back to showing only the title.
		super.onDestroyView();
		((MainActivity) getActivity()).showTitleOnly();
	}

	@Override
	public void onResume() {

		// On each resume, the header's right image becomes the cancel icon.
		super.onResume();
		((MainActivity) getActivity()).setRightImage(R.drawable.ic_cancel);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		((MainActivity) getActivity()).setTitleText(title);

		// Loading waits until here because loadPage needs the views found in initView.
		loadPage();

	}

}
