/*
 * Shows the company profile stored in the local i_company table: name, website, description,
 * products, contact, phone, fax, mail and app QR codes. onCreateView first binds the views and
 * sizes their text from the activity's text size level, then loads the display locale.
 * onViewCreated then reads the table and fills the views, so the bound views, textSize and locale
 * must all be set before populateData runs. Tapping the website opens it in a WebFragment, phone
 * and mail entries open a confirm dialog that hands off to the dialer or a mail app, and the QR
 * images open a QR dialog.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Company;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;
import net.ixleto.icatalog.mingjilee.util.QrCodeDialog;

public class CompanyInfoFragment extends Fragment {

	private final static String TAG = CompanyInfoFragment.class.getSimpleName();

	/**
	 * Filled by populateData from the last row the cursor returns. It stays null when the table is
	 * empty, which switches the screen to the no-data view.
	 */
	private Company companyInfo;
	private ScrollView infoScrollView;
	private TextView noDataView;
	private TextView companyNameView;
	private TextView websiteView;
	private TextView descView;
	private TextView contactView;
	private TextView telView;
	private TextView faxView;
	private TextView mailView;
	private TextView productsView;
	private ImageView qrAndroidView;
	private ImageView qrIosView;
	/**
	 * Holds only the latest call or mail dialog, so onPause can close it; QR dialogs are not
	 * stored here.
	 */
	private AlertDialog dialog;
	private LinearLayout contactLayout;
	private LinearLayout telLayout;
	private LinearLayout faxLayout;
	private LinearLayout mailLayout;
	private LinearLayout qrLayout;
	private TextView websiteTitleView;
	private TextView contactTitleView;
	private TextView telTitleView;
	private TextView faxTitleView;
	private TextView mailTitleView;
	private TextView shareTitleView;
	private TextView productTitleView;
	private TextView websiteDotView;
	private TextView contactDotView;
	private TextView telDotView;
	private TextView faxDotView;
	private TextView mailDotView;
	private TextView shareDotView;
	private TextView productDotView;
	/**
	 * Pixel size for body text, chosen in bindViews. populateData reuses it for the TextViews it
	 * creates, so bindViews must run first.
	 */
	private float textSize;
	private Locale locale;

	/**
	 * A single listener is shared by the website view, the single phone and mail views and both QR
	 * images, and it dispatches on view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.tvInfoWebsite:
				String url = companyInfo.getWebsite();
				if (!url.contains("http://") && !url.contains("https://")) {
					url = "http://" + companyInfo.getWebsite();
				}

				((MainActivity) getActivity()).replaceFragment(WebFragment.newInstance(url,companyInfo.getName(locale)), R.animator.push_right_in, R.animator.push_left_out);
				break;

			case R.id.tvInfoTel:
				// Passes the raw phone string, spaces included, which is what telView shows when
				// there is only one number.
				showCallDialog(companyInfo.getTel());
				break;

			case R.id.tvInfoMail:
				showMailDialog(companyInfo.getEmail());
				break;

			case R.id.imgQRAndroid:
				String androidUrl = companyInfo.getAndroid();
				// An empty URL does nothing on tap; populateData also hides the image in that
				// case.
				if (androidUrl.length() >0) {
					if (!androidUrl.contains("http://") && !androidUrl.contains("https://")) {
						androidUrl = "http://" + companyInfo.getAndroid();
					}
					
					QrCodeDialog.showQrCodeDialog(
							(MainActivity) getActivity(),androidUrl, false
							);
				}

				break;

			case R.id.imgQRIos:
				String iosUrl = companyInfo.getIos();
				if (iosUrl.length() >0) {
					if (!iosUrl.contains("http://") && !iosUrl.contains("https://")) {
						iosUrl = "http://" + companyInfo.getIos();
					}
			
					QrCodeDialog.showQrCodeDialog(
							(MainActivity) getActivity(), iosUrl, false
							);	
				}
				break;

			}
		}
	};

	public static CompanyInfoFragment newInstance() {
		return new CompanyInfoFragment();
	}

	/**
	 * Sets the activity title, looks up every view and applies the text size level. Levels 0, 1
	 * and 2 pick the small, nomal and large dimensions: a title size for the company name and a
	 * main size shared by all titles, dots and values. Only the website, phone, mail and QR views
	 * get the click listener.
	 */
	private void bindViews(View rootView) {
		
		((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_company));
		
		noDataView = (TextView) rootView.findViewById(R.id.tvNodata);
		infoScrollView = (ScrollView) rootView.findViewById(R.id.scvInfo);
		companyNameView = (TextView) rootView.findViewById(R.id.tvInfoCompanyName);
		websiteView = (TextView) rootView.findViewById(R.id.tvInfoWebsite);
		descView = (TextView) rootView.findViewById(R.id.tvInfoDesc);
		productsView = (TextView) rootView.findViewById(R.id.tvInfoProducts);
		contactView = (TextView) rootView.findViewById(R.id.tvInfoContact);
		telView = (TextView) rootView.findViewById(R.id.tvInfoTel);
		faxView = (TextView) rootView.findViewById(R.id.tvInfoFax);
		mailView = (TextView) rootView.findViewById(R.id.tvInfoMail);
		contactLayout = (LinearLayout) rootView.findViewById(R.id.llInfoContact);
		telLayout = (LinearLayout) rootView.findViewById(R.id.llInfoTel);
		faxLayout = (LinearLayout) rootView.findViewById(R.id.llInfoFax);
		mailLayout = (LinearLayout) rootView.findViewById(R.id.llInfoMail);

		websiteTitleView = (TextView) rootView.findViewById(R.id.tvTitleWebsite);
		contactTitleView = (TextView) rootView.findViewById(R.id.tvTitleContact);
		telTitleView = (TextView) rootView.findViewById(R.id.tvTitleTel);
		faxTitleView = (TextView) rootView.findViewById(R.id.tvTitleFax);
		mailTitleView = (TextView) rootView.findViewById(R.id.tvTitleMail);
		productTitleView = (TextView) rootView.findViewById(R.id.tvTitleProduct);
		shareTitleView = (TextView) rootView.findViewById(R.id.tvTitleShare);

		websiteDotView = (TextView) rootView.findViewById(R.id.tvTitleWebsiteDot);
		contactDotView = (TextView) rootView.findViewById(R.id.tvTitleContactDot);
		telDotView = (TextView) rootView.findViewById(R.id.tvTitleTelDot);
		faxDotView = (TextView) rootView.findViewById(R.id.tvTitleFaxDot);
		mailDotView = (TextView) rootView.findViewById(R.id.tvTitleMailDot);
		shareDotView = (TextView) rootView.findViewById(R.id.tvTitleShareDot);
		productDotView = (TextView) rootView.findViewById(R.id.tvTitleProductDot);
		
		qrAndroidView = (ImageView) rootView.findViewById(R.id.imgQRAndroid);
		qrIosView = (ImageView) rootView.findViewById(R.id.imgQRIos);
		qrLayout = (LinearLayout)rootView.findViewById(R.id.llQr);

		switch (((MainActivity) getActivity()).getTextSizeLevel()) {
		case 0:
			textSize = getResources().getDimensionPixelSize(R.dimen.tx_main_size_small);
			companyNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_title_size_small));
			break;
		case 1:
			textSize = getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal);
			companyNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_title_size_nomal));
			break;
		case 2:
			textSize = getResources().getDimensionPixelSize(R.dimen.tx_main_size_large);
			companyNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_title_size_large));
			break;
		}

		websiteTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		contactTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		telTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		faxTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mailTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		shareTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		productTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	
		websiteDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		contactDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		telDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		faxDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mailDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		shareDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		productDotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);	

		websiteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		contactView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		telView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		faxView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		mailView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		productsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);	

		websiteView.setOnClickListener(clickListener);
		telView.setOnClickListener(clickListener);
		mailView.setOnClickListener(clickListener);
		qrAndroidView.setOnClickListener(clickListener);
		qrIosView.setOnClickListener(clickListener);
	}

	/**
	 * Asks before leaving the app. Yes starts ACTION_SENDTO with a mailto URI, so only mail apps
	 * respond, with an empty subject and body.
	 */
	private void showMailDialog(final String mail) {
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.warnning_title))
				.setMessage(getString(R.string.info_check_mail) + "\r\n" + mail)
				.setPositiveButton(getString(R.string.yes),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 設定打出去的動作
								Intent intent = new Intent(
										Intent.ACTION_SENDTO);
								// 設定動作內容
								intent.setData(Uri.parse("mailto:" + mail));
								intent.putExtra(Intent.EXTRA_SUBJECT, ""); 
								intent.putExtra(Intent.EXTRA_TEXT, ""); 

								// 進行動作
								startActivity(intent);
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}

	/**
	 * Reads the chosen display language. Every localized getter in populateData depends on it, so
	 * this must run before populateData.
	 */
	private void initVars() {
		Logger.logDebug(TAG, "initVars start");
		locale = AppPreferences.getInstance(getActivity()).getLanguage();
		Logger.logDebug(TAG, "locale=" + locale);

	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
	 */
	private void showCallDialog(final String phone) {
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.warnning_title))
				.setMessage(getString(R.string.info_check_call) + "\r\n" + phone)
				.setPositiveButton(getString(R.string.yes),
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 設定打出去的動作
								Intent intent = new Intent(Intent.ACTION_DIAL);
								// 設定動作內容
								intent.setData(Uri.parse("tel:" + phone)); // 設定打出去的電話號碼

								// 進行動作
								startActivity(intent);
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();

	}

	private void populateData() {

		Logger.logDebug(TAG, "populateData start");
		SQLiteDatabase database = ((MainActivity)getActivity()).getDatabaseHelper().getWritableDatabase();

		// No selection is given, so every company row is read.
		Cursor cursor = database.query("i_company", null,null, null, null, null, null, null);
		
		try {
		           // Each row replaces companyInfo, so when there are several rows only the last
		           // one is shown.
		           while (cursor.moveToNext()) {
		        	   companyInfo = new Company(cursor.getString(cursor.getColumnIndex("com_id")),
		        			    cursor.getString(cursor.getColumnIndex("com_website")),
		        			    cursor.getString(cursor.getColumnIndex("com_name_en")),
		        			    cursor.getString(cursor.getColumnIndex("com_name_tw")),
		        			    cursor.getString(cursor.getColumnIndex("com_name_cn")),
		        				cursor.getString(cursor.getColumnIndex("com_contact_en")),
		        			    cursor.getString(cursor.getColumnIndex("com_contact_tw")),
		        			    cursor.getString(cursor.getColumnIndex("com_contact_cn")),
		        				cursor.getString(cursor.getColumnIndex("com_desc_en")),
		        			    cursor.getString(cursor.getColumnIndex("com_desc_tw")),
		        			    cursor.getString(cursor.getColumnIndex("com_desc_cn")),
		        				cursor.getString(cursor.getColumnIndex("com_item_en")),
		        			    cursor.getString(cursor.getColumnIndex("com_item_tw")),
		        			    cursor.getString(cursor.getColumnIndex("com_item_cn")),
		        				cursor.getString(cursor.getColumnIndex("com_copyright_en")),
		        			    cursor.getString(cursor.getColumnIndex("com_copyright_tw")),
		        			    cursor.getString(cursor.getColumnIndex("com_copyright_cn")),
		        				cursor.getString(cursor.getColumnIndex("com_tel")),
		        			    cursor.getString(cursor.getColumnIndex("com_fax")),
		        			    cursor.getString(cursor.getColumnIndex("com_email")),
		        				cursor.getString(cursor.getColumnIndex("com_android")),
		        			    cursor.getString(cursor.getColumnIndex("com_ios")),
		        			    cursor.getString(cursor.getColumnIndex("com_ihdv")),
		        			    cursor.getString(cursor.getColumnIndex("com_lang")));

		           }

	}
	finally
	{

	    if (cursor != null && !cursor.isClosed()) cursor.close();
	}

		if(companyInfo!=null)
		{
		companyNameView.setText(companyInfo.getName(locale));
		websiteView.setText(companyInfo.getWebsite());
		descView.setText(companyInfo.getDesc(locale));
		productsView.setText(companyInfo.getItem(locale));

		final String contactText = companyInfo.getContact(locale);
		// A comma splits the contact into entries. With "A,B", the contact layout is emptied and
		// two new TextViews are added that copy contactView's layout params and use textSize. With
		// no comma, contactView shows the whole text.
		final String contact[] = contactText.split(",");
		if (contact.length > 1) {
			ViewGroup.LayoutParams layoutParams = contactView.getLayoutParams();
			contactLayout.removeAllViews();
			for (final String entry : contact) {
				TextView view = new TextView(getActivity());
				view.setLayoutParams(layoutParams);
				view.setText(entry);
				view.setTextColor(getResources().getColor(R.color.main_tx));
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				contactLayout.addView(view);
			}
		} else {
			contactView.setText(contactText);
		}

		if (companyInfo.getTel() != null) {

			// Spaces are stripped before splitting, so "12 34, 56" gives "1234" and "56". Each
			// number gets its own link-colored view whose tap calls showCallDialog with that
			// number. With a single number, telView shows the unstripped text.
			final String telphone = companyInfo.getTel().replace(" ", "");
			final String tel[] = telphone.split(",");
			if (tel.length > 1) {
				ViewGroup.LayoutParams layoutParams = telView.getLayoutParams();
			   telLayout.removeAllViews();
				for (final String phone : tel) {
					TextView view = new TextView(getActivity());
					view.setLayoutParams(layoutParams);
					view.setText(phone);
					view.setTextColor(getResources().getColor(R.color.link));
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showCallDialog(phone);
						}
					});
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					telLayout.addView(view);
				}
			} else {
				telView.setText(companyInfo.getTel());
			}

		}

		if (companyInfo.getFax() != null) {

			// Fax numbers are split the same way, but the views are plain text with no tap action;
			// a single number is shown with its spaces removed.
			final String fax_number = companyInfo.getFax().replace(" ", "");
			final String faxStr[] = fax_number.split(",");
			if (faxStr.length > 1) {
				ViewGroup.LayoutParams layoutParams = faxView.getLayoutParams();
				faxLayout.removeAllViews();
				for (final String faxstr : faxStr) {
					TextView view = new TextView(getActivity());
					view.setLayoutParams(layoutParams);
					view.setText(faxstr);
					view.setTextColor(getResources().getColor(R.color.main_tx));

					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					faxLayout.addView(view);
				}
			} else {
				faxView.setText(fax_number);
			}

		}

		if (companyInfo.getEmail() != null) {

			// Several addresses get plain, non-clickable views. Only a single address stays on
			// mailView, whose listener opens the mail dialog with the unstripped address.
			final String mailAddress = companyInfo.getEmail().replace(" ", "");
			final String mailAddrs[] = mailAddress.split(",");
			if (mailAddrs.length > 1) {
				ViewGroup.LayoutParams layoutParams = mailView.getLayoutParams();
				mailLayout.removeAllViews();
				for (final String addr : mailAddrs) {
					TextView view = new TextView(getActivity());
					view.setLayoutParams(layoutParams);
					view.setText(addr);
					view.setTextColor(getResources().getColor(R.color.main_tx));

					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
					mailLayout.addView(view);
				}
			} else {
				mailView.setText(mailAddress);
			}

		}
	
		// The whole QR row is hidden when both URLs are empty; otherwise only the image whose URL
		// is empty is hidden.
		if(companyInfo.getAndroid().length() <=0 && companyInfo.getIos().length() <=0)
		{
			qrLayout.setVisibility(View.GONE);
		}
		else
		{
			if(companyInfo.getAndroid().length() <=0)
			{
				qrAndroidView.setVisibility(View.GONE);
			}
			
			if(companyInfo.getIos().length() <=0)
			{
				qrIosView.setVisibility(View.GONE);
			}
		}
		}
		else
		{
			// No company row: the no-data text is shown and the scroll view is hidden.
			noDataView.setVisibility(View.VISIBLE);
			infoScrollView.setVisibility(View.GONE);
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
		View rootView = inflater.inflate(R.layout.frg_companyinfo, container, false);

		bindViews(rootView);
		initVars();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		populateData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes a call or mail dialog still open when the fragment pauses, so it does not stay
		// attached to a screen that is going away.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

}
