/*
 * Runs the sign-in screen and decides where the app goes on launch: a first-run language choice, a
 * server feature check when online, an offline sign-in with remembered credentials, or straight on
 * to the next screen. Network requests run on worker threads. Each stores its response body in a
 * field and posts a code to messageHandler (1 for the feature check, 2 for sign-in), which parses
 * the body on the main thread and then navigates through MainActivity. initView must run before
 * initData, because initView sets config and the views that initData reads. signInMode records
 * which panel is showing so it can be restored after the layout is rebuilt.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

	/**
	 * Log tag taken from the runtime class's simple name and passed to every Logger call in this
	 * class.
	 */
	private final String 		tag						= this.getClass().getSimpleName();

	/**
	 * Written by the fetchFunctionJson worker thread and read by parseFunctionJson through
	 * messageHandler code 1. It is never reset, so a failed request parses whatever an earlier
	 * request left, or null on the first attempt.
	 */
	private String 				functionJson;
	/**
	 * Cleared by fetchLoginJson before each request, so a non-2xx reply or an I/O error reaches
	 * parseLoginJson as null and is treated as a failed sign-in.
	 */
	private String				loginJson;
	/**
	 * Prefilled from the stored credentials in initData, then taken from the input fields on each
	 * signIn call; onSignInSuccess stores them when the remember switch is on.
	 */
	private String				username, password;
	/**
	 * True while the sign-in panel is shown in place of the VIP/guest buttons;
	 * onConfigurationChanged reads it to restore the same panel.
	 */
	private boolean 			signInMode				= false;
	/**
	 * Set by parseFunctionJson when the server's update time is later than the stored one;
	 * showUpdateFragment then asks the user before going home.
	 */
	private boolean 			updateAvailable			= false;
	/**
	 * Created in initData on the main thread so worker threads can post the timeout dialog back to
	 * it.
	 */
	private Handler 			uiHandler;
	private ApiUrls 			api;

	/**
	 * Wrapper created in onCreateView and returned as the fragment's root, so
	 * onConfigurationChanged can swap in a fresh layout without replacing the root view.
	 */
	private FrameLayout			container;
	private Thread 				functionThread;
	private Thread 				loginThread;
	private EditText 			accountInput;
	private EditText 			passwordInput;
	private Button 				signInButton;
	private Switch 				rememberSwitch;
	private ImageView 			welcomeImage;
	private AppPreferences 		config;
	/**
	 * Starts as the stored language in initData and is overwritten by languageListener; the
	 * language dialog's OK button only acts when this is non-null.
	 */
	private Locale				locale;
	private LinearLayout 		signInLayout;
	private LinearLayout 		buttonsLayout;
	private LinearLayout 		vipLayout;
	private LinearLayout 		guestLayout;
	private TextView 			vipText;
	private TextView 			guestText;
	private TextView 			signInText;

	/**
	 * Picks the locale matching the chosen language entry
	 */
	DialogInterface.OnClickListener languageListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Maps the tapped index back to its label in the same array the dialog shows, then
			// compares that text with the known language strings. For example, which=0 selects the
			// first label, and a label matching none of the three leaves locale unchanged.
			String[] languageSets = getResources().getStringArray(R.array.setting_language);
			List<String> languageSetList = Arrays.asList(languageSets);
			if (languageSetList.get(which).equals(getResources().getString(R.string.setting_language_english))) {
				locale = Locale.ENGLISH;
			}
			else if (languageSetList.get(which).equals(getResources().getString(R.string.setting_language_chinese_zh))) {
				locale = Locale.TAIWAN;
			}
			else if (languageSetList.get(which).equals(getResources().getString(R.string.setting_language_chinese_cn))) {
				locale = Locale.CHINA;
			}
		}
	};

	/**
	 * Plain factory with no arguments; every setting comes from AppPreferences at view setup.
	 */
	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	protected void initView(View view) {

		// Resolved first because initData, the listeners and the routing logic all read it.
		config = AppPreferences.getInstance(getActivity());

		((MainActivity) getActivity()).hideActionBar();
		((MainActivity) getActivity()).setTitleText(getString(R.string.act_title_login));
		((MainActivity) getActivity()).setMenuEnabled(false);

		accountInput = (EditText) view.findViewById(R.id.edtAccount);
		passwordInput = (EditText) view.findViewById(R.id.edtPassword);
		signInButton = (Button) view.findViewById(R.id.btSignIn);
		rememberSwitch = (Switch) view.findViewById(R.id.swtRemember);
		welcomeImage = (ImageView) view.findViewById(R.id.imgWelcome);
		signInLayout = (LinearLayout) view.findViewById(R.id.llSignIn);
		buttonsLayout = (LinearLayout) view.findViewById(R.id.llButtons);
		vipLayout = (LinearLayout) view.findViewById(R.id.llVIP);
		guestLayout = (LinearLayout) view.findViewById(R.id.llGuest);
		vipText = (TextView) view.findViewById(R.id.tvVIP);
		guestText = (TextView) view.findViewById(R.id.tvGuest);
		signInText = (TextView) view.findViewById(R.id.tvSignIn);

		// Keeps the soft keyboard closed when the screen appears, even though it holds text
		// fields.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		/**
		 * |0|Small|1|Nomal|2|Large|
		 */
		switch (((MainActivity) getActivity()).getTextSizeLevel()) {
			// Sizes are read as pixel dimensions and applied with COMPLEX_UNIT_PX, so they are not
			// scaled a second time. The remember switch uses the smaller sub size, and a level
			// other than 0, 1 or 2 keeps the layout's own sizes.
			case 0:
				accountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				signInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				accountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				vipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				guestText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				signInText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				rememberSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
				break;
			case 1:
				accountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				signInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				accountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				vipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				guestText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				signInText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				rememberSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
				break;
			case 2:
				accountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				passwordInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				signInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				accountInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				vipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				guestText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				signInText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				rememberSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
				break;

		}

	}

	@Override
	protected void initData() {
		// Built here on the main thread so that runnables posted from worker threads run on the
		// UI.
		uiHandler = new Handler();
		api = ApiUrls.getInstance(getActivity());
		username = config.getUsername();
		password = config.getPassword();
		// Credentials count as remembered only when both are stored; then the switch is turned on
		// so a later success stores them again.
		if (username != null && password != null) {
			rememberSwitch.setChecked(true);
			accountInput.setText(username);
			passwordInput.setText(password);
		}
		// routeOnStart runs last because its offline branch calls signIn, which reads the fields
		// filled just above.
		locale = config.getLanguage();
		routeOnStart();
	}

	@Override
	protected void initListeners() {
		Logger.logDebug(tag, "initListeners");
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.logDebug(tag, "btSignIn.setOnClickListener");
				signIn();
			}
		});
		// Guest entry skips sign-in: it sets the debug flag and goes straight to update or home
		// routing.
		guestLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				config.setDebugEnabled(true);
				showUpdateFragment();
			}
		});
		// Switches to the sign-in panel. parseFunctionJson also triggers this listener with
		// performClick when the feature list contains "login".
		vipLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signInMode = true;
				buttonsLayout.setVisibility(View.GONE);
				signInLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Reverses the VIP click when guest access is open. When it is not, the buttons panel has
	 * nothing usable, so MainActivity is asked for its exit dialog instead and the panel stays as
	 * it is.
	 */
	public void showSignInLayout() {
		if (!config.isGuestOpen()) {
			((MainActivity) getActivity()).showExitDialog();
		}
		else {
			buttonsLayout.setVisibility(View.VISIBLE);
			signInLayout.setVisibility(View.GONE);
			signInMode = false;

		}
	}

	public boolean isSignInMode() {
		return signInMode;
	}

	/**
	 * Issues a GET on a new thread with 6-second connect and read timeouts. A 200 or 201 body is
	 * rebuilt line by line with newlines into functionJson. Other statuses and I/O errors still
	 * send code 1, so parsing, and with it navigation, always follows. A timeout shows the timeout
	 * dialog and sends nothing, and a malformed URL only logs.
	 */
	private void fetchFunctionJson(final Uri uri) {
		Logger.logInfo(tag, "**fetchFunctionJson()**");
		final StringBuilder textBuilder = new StringBuilder();
		functionThread = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(uri.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-length", "0");
					conn.setUseCaches(false);
					conn.setAllowUserInteraction(false);
					conn.setConnectTimeout(6000);
					conn.setReadTimeout(6000);

					conn.connect();

					int status = conn.getResponseCode();

					Logger.logDebug(tag, "status=" + status);

					switch (status) {
						case 200:
						case 201:
							BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							String line;
							while ((line = br.readLine()) != null) {
								textBuilder.append(line + "\n");
							}
							functionJson = textBuilder.toString();
							br.close();
							Message msg = new Message();
							msg.what = 1;
							messageHandler.sendMessage(msg);
							Thread.currentThread().interrupt();
							break;
						default:
							messageHandler.sendEmptyMessage(1);
							break;
					}
				}
				catch (MalformedURLException e) {
					Logger.logError(tag, "MalformedURLException, e=" + e.toString());
				}
				catch (SocketTimeoutException e) {
					// Caught ahead of IOException because it is a subclass; with the order
					// reversed, timeouts would take the generic branch and skip the dialog.
					Logger.logError(tag, "SocketTimeoutException, e=" + e.toString());
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							// The fragment may have been detached by the time this runs on the UI
							// thread, leaving getActivity() null.
							if (getActivity() != null) {
								((MainActivity) getActivity()).showTimeoutDialog();
							}
						}
					});
				}
				catch (IOException e) {
					Logger.logError(tag, "IOException, e=" + e.toString());
					messageHandler.sendEmptyMessage(1);
				}
				finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
		functionThread.start();
	}

	/**
	 * Same request setup as fetchFunctionJson, but the result message is sent after the try block.
	 * Every outcome except a timeout therefore reaches parseLoginJson, and a non-2xx status leaves
	 * loginJson null, which counts as a failure.
	 */
	private void fetchLoginJson(final Uri uri) {
		Logger.logInfo(tag, "**fetchLoginJson()**");
		final StringBuilder textBuilder = new StringBuilder();
		// Reset before the thread starts so a stale body from an earlier attempt cannot be parsed
		// as this attempt's reply.
		loginJson = null;
		loginThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Logger.logDebug(tag, "**fetchLoginJson Thread()**");
				HttpURLConnection conn = null;
				try {
					URL url = new URL(uri.toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Content-length", "0");
					conn.setUseCaches(false);
					conn.setAllowUserInteraction(false);
					conn.setConnectTimeout(6000);
					conn.setReadTimeout(6000);

					conn.connect();

					int status = conn.getResponseCode();

					Logger.logDebug(tag, "status=" + status);

					switch (status) {
						case 200:
						case 201:
							BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							String line;
							while ((line = br.readLine()) != null) {
								textBuilder.append(line + "\n");
							}
							loginJson = textBuilder.toString();
							br.close();

							break;
					}
				}
				catch (MalformedURLException e) {
					Logger.logError(tag, "MalformedURLException, e=" + e.toString());
				}
				catch (SocketTimeoutException e) {
					Logger.logError(tag, "SocketTimeoutException, e=" + e.toString());
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							if (getActivity() != null) {
								((MainActivity) getActivity()).showTimeoutDialog();
							}
						}
					});
					// Leaving here skips the code-2 message, so the failure dialog is not stacked
					// on top of the timeout dialog.
					return;
				}
				catch (IOException e) {
					Logger.logError(tag, "IOException, e=" + e.toString());
				}
				finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// Reached after a 2xx reply, another status, a malformed URL or an I/O error;
				// parseLoginJson tells these apart by whether loginJson is set.
				Message msg = new Message();
				msg.what = 2;
				messageHandler.sendMessage(msg);
				Thread.currentThread().interrupt();
			}
		});
		loginThread.start();
	}

	private void routeOnStart() {
		// The action bar is shown around setupSlideMenu and hidden again, because this screen
		// keeps it hidden.
		if (((MainActivity) getActivity()).getSlidingMenu() == null) {
			((MainActivity) getActivity()).showActionBar();
			((MainActivity) getActivity()).setupSlideMenu();
			((MainActivity) getActivity()).hideActionBar();
		}

		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// The first run always goes to the language dialog, whatever the network state; the
		// remaining routes apply only after a language has been saved.
		if (config.isFirstLogin()) {
			showLanguageDialog();
		}
		else {
			if (activeNetwork != null && activeNetwork.isConnected()) {
				fetchFunctionJson(api.functionUri());
			}
			else if (this.config.isLogin()) {
				signIn();
				// Hide Welcome Image
				welcomeImage.setVisibility(View.GONE);
			}
			else {
				// Offline with no sign-in requirement stored, so the user goes on without signing
				// in.
				config.setDebugEnabled(true);
				showUpdateFragment();
			}
		}
	}

	private void showLanguageDialog() {
		// Cannot be cancelled and starts with no entry selected (-1). On OK it saves the language,
		// clears the first-login flag and restarts MainActivity so resources load in that locale,
		// then finishes the current activity.
		new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(getResources().getString(R.string.setting_first_language))
				.setSingleChoiceItems(getResources().getStringArray(R.array.setting_language), -1, languageListener)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (locale != null) {
							config.setLanguage(locale);
							config.setFirstLogin(false);
							Intent intent = new Intent();
							intent.setClass(getActivity(), MainActivity.class);
							startActivity(intent);
							getActivity().finish();
						}
					}
				}).show();
	}

	private void showUpdateFragment() {
		// Refreshes an existing slide menu, opens the writable database, and then chooses the next
		// screen: UpdateFragment on a first run, a prompt when updateAvailable is set, otherwise
		// HomeFragment.
		Logger.logDebug(tag, "showUpdateFragment start, config.isFirst()=" + config.isFirst());

		Fragment slideMenu = ((MainActivity) getActivity()).findFragment(SlideMenuFragment.class.getSimpleName());
		if (slideMenu instanceof SlideMenuFragment) {
			((MainActivity) getActivity()).showActionBar();
			((SlideMenuFragment) slideMenu).refresh();
			((MainActivity) getActivity()).hideActionBar();
		}
		((MainActivity) getActivity()).getDatabaseHelper().getWritableDatabase();
		// isFirst takes priority, so an available update is never asked about on a first run; the
		// update screen opens directly.
		if (config.isFirst()) {
			((MainActivity) getActivity()).replaceFragment(UpdateFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
		}
		else if (updateAvailable) {
			showUpdateAlert();
		}
		else {
			((MainActivity) getActivity()).replaceFragment(HomeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
		}
	}

	private void showUpdateAlert() {
		// Cannot be cancelled, so the user must pick either home (Cancel) or the update screen
		// (Yes).
		new AlertDialog.Builder(getActivity()).setMessage(R.string.update_alert_message).setCancelable(false)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						((MainActivity) getActivity()).replaceFragment(HomeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						((MainActivity) getActivity()).replaceFragment(UpdateFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
					}
				}).show();
	}

	/**
	 * The progress dialog shown first is dismissed by onSignInSuccess or onSignInFailed. On the
	 * online path that happens later, when parseLoginJson handles message code 2.
	 */
	private void signIn() {
		((MainActivity) getActivity()).showProgressDialog();
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		username = accountInput.getText().toString();
		password = passwordInput.getText().toString();

		// Online sign-in is always checked by the server, even when the typed pair matches the
		// stored one.
		if (activeNetwork != null && activeNetwork.isConnected()) {
			Logger.logDebug(tag, "fetchLoginJson, api.iloginUri(username, password)");
			fetchLoginJson(api.iloginUri(username, password));
		}
		// offline: accept the remembered credentials
		else if (config.getUsername() != null && config.getPassword() != null && username.equals(config.getUsername())
				&& password.equals(config.getPassword())) {
			// Offline example: stored "amy"/"pw1" and typed "amy"/"pw1" succeeds without any
			// request, while typed "amy"/"pw2" fails.
			onSignInSuccess();
		}
		else {
			onSignInFailed();
		}

	}

	/**
	 * Closes the progress dialog before the failure alert; the alert only dismisses and leaves the
	 * inputs as they are.
	 */
	private void onSignInFailed() {
		((MainActivity) getActivity()).dismissProgressDialog();
		new AlertDialog.Builder(getActivity()).setMessage(R.string.sign_in_failed_alert_message).setPositiveButton(R.string.yes, null).show();
	}

	/**
	 * The typed pair is stored only on success and only with the remember switch on; with the
	 * switch off, an earlier stored pair stays.
	 */
	private void onSignInSuccess() {
		((MainActivity) getActivity()).dismissProgressDialog();
		if (this.rememberSwitch.isChecked()) {
			config.setUsername(username);
			config.setPassword(password);
		}
		new AlertDialog.Builder(getActivity()).setMessage(R.string.sign_in_alert_message).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// A real sign-in clears the debug flag that the guest and fallback paths
						// set, then continues to update or home routing.
						config.setDebugEnabled(false);
						showUpdateFragment();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Success needs a non-empty body whose "ilogin_status" value contains "ok" anywhere in it. A
	 * missing key or a body that is not JSON throws JSONException and is reported as a failure.
	 */
	private void parseLoginJson() {
		Logger.logInfo(tag, "**parseLoginJson()**");
		try {
			if (loginJson != null && loginJson.length() > 0) {
				JSONObject loginJSON = new JSONObject(loginJson);
				String loginResult = loginJSON.getString("ilogin_status");
				if (loginResult.contains("ok"))
					onSignInSuccess();
				else onSignInFailed();
			}
			else onSignInFailed();
		}
		catch (JSONException e1) {
			e1.printStackTrace();
			onSignInFailed();
		}
	}

	/**
	 * "com_appfun" is required: without it JSONException sends the user on with the debug flag
	 * set. "com_app_updtime" is optional and is parsed in the default time zone. It is compared
	 * with the stored update time, which is read as epoch milliseconds, and a later server time
	 * sets updateAvailable.
	 */
	private void parseFunctionJson() {
		Logger.logInfo(tag, "**parseFunctionJson()**");
		try {
			if (functionJson != null && functionJson.length() > 0) {
				Logger.logDebug(tag, "functionJson=" + functionJson);
				JSONObject jsonObj = new JSONObject(functionJson);
				String functionString = jsonObj.getString("com_appfun");
				try {
					if (jsonObj.has("com_app_updtime")) {
						String updateTimeStr = jsonObj.getString("com_app_updtime");
						DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date updateTime = formatter.parse(updateTimeStr);
						Date currentTime = new Date(config.getUpdateTime());
						if (updateTime.compareTo(currentTime) > 0) {
							updateAvailable = true;
						}
					}
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
				// set the default values
				this.config.setLogin(false);
				this.config.setGuestOpen(false);

				Logger.logDebug(tag, "com_appfun=" + functionString);

				// Matches substrings of the whole value, so a list such as "push,login" turns on
				// both push and login.
				if (functionString.contains("push")) {
					Logger.logDebug(tag, "com_appfun contains(\"push\")");
					this.config.setPush(true);
				}
				else {
					Logger.logDebug(tag, "com_appfun not contains(\"push\")");
					this.config.setPush(false);
				}
				// "login" takes priority over "guest": the screen opens on the sign-in panel and
				// the guest flag stays false.
				if (functionString.contains("login")) {
					Logger.logDebug(tag, "login");
					this.config.setLogin(true);
					vipLayout.performClick();
					welcomeImage.setVisibility(View.GONE);

				}
				else {
					Logger.logDebug(tag, "!login");

					// Guest only: the buttons panel stays visible with guest entry open, and the
					// login flag is set as well.
					if (functionString.contains("guest")) {
						this.config.setGuestOpen(true);
						this.config.setLogin(true);
						welcomeImage.setVisibility(View.GONE);

					}
					else {
						this.config.setGuestOpen(false);
						this.config.setLogin(false);
						this.config.setDebugEnabled(true);
						showUpdateFragment();
					}
				}
			}
			else {
				// An empty or null body, for example after a non-2xx reply on a first attempt,
				// continues without sign-in.
				config.setDebugEnabled(true);
				showUpdateFragment();
			}
		}
		catch (JSONException e) {
			Logger.logError(tag, "parseFunctionJson, JSONException=" + e.toString());
			config.setDebugEnabled(true);
			showUpdateFragment();
		}

	}

	/**
	 * Runs on the main thread that created the fragment, so parsing and navigation touch views
	 * safely. Messages that arrive after the fragment has been detached are dropped.
	 */
	public Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.logInfo(tag, "**handleMessage**");
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
				case 1:
					parseFunctionJson();
					break;
				case 2:
					parseLoginJson();
					break;
			}

		}

	};

	/**
	 * Change layout when changing system language or orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forces the resources back to the stored language, because a system change could
		// otherwise switch them. It then rebuilds the layout inside the same container.
		Resources res = this.getResources();
		// Change locale settings in the app.
		Configuration conf = this.getResources().getConfiguration();
		conf.locale = AppPreferences.getInstance(getActivity()).getLanguage();
		res.updateConfiguration(conf, null);
		// init views
		container.removeAllViews();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.frg_login, null);
		container.addView(view);
		// Passing the container makes findViewById return the views just inflated. initData runs
		// routeOnStart again, so the online check or offline sign-in is repeated.
		initView(container);
		initData();
		initListeners();

		// signInMode is not touched by initView or initData, so it still holds the panel shown
		// before the change.
		if (signInMode) {
			signInLayout.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.GONE);
		}
		else {
			signInLayout.setVisibility(View.GONE);
			buttonsLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is wrapped in a FrameLayout owned by the fragment, so later rebuilds
		// replace only its child.
		View view = inflater.inflate(R.layout.frg_login, null);
		this.container = new FrameLayout(getActivity());
		this.container.addView(view);
		return this.container;
	}

}
