/*
 * Builds the HTTP request URIs for the inquiry page and the cloud JSON API, each tagged with the
 * company id read from string resources. Only the constructor fills the static companyId, so
 * getInstance must run once before buildInquiryUri is used; until then the id concatenates as
 * "null". The instance methods add fixed platform and action parameters to the same JSON endpoint.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import net.ixleto.icatalog.mingjilee.R;

public class ApiUrls
{
	private final String tag = getClass().getSimpleName();
	private static String companyId;
	private String companyName;
	private static ApiUrls instance;
	private static Context appContext;


	ApiUrls(Context context)
	{
		companyId = context.getResources().getString(R.string.company_id);
		companyName = context.getResources().getString(R.string.company_name);
		appContext = context;
	}


	public static Uri buildInquiryUri(String videoName,  Locale locale)
	{
		return Uri.parse("http://inquiry.vendor.example/index.php?"
				+"com_id="+companyId
				+"&lang="+ApiUrls.langCode(locale)
				+"&it_id=I0030"
				+"&platform=mobile"
				+"&ref=http://www.vendor.example/"
				+"&pd_list="
				+"&event=web"
				+"&css_file=inquiry_frame.css"
				+"&inquriy_videoname_prm=" + Uri.encode(videoName)).buildUpon().build();
	}
	/**
	 * Only exact matches of Locale.TAIWAN (zh_TW) and Locale.CHINA (zh_CN) get their own code. Any
	 * other locale, including Chinese without a country, falls back to "en".
	 */
	public static String langCode(Locale locale)
	{
		Logger.logDebug("API", "getLang start");
		if (locale.equals(Locale.TAIWAN))
			return "tw";
		else if (locale.equals(Locale.CHINA))
			return "cn";
		else
			return "en";
	}


	/**
	 * Lazily creates the single instance. Contexts passed on later calls are ignored, so the
	 * company id stays whatever the first context's resources gave.
	 */
	public static ApiUrls getInstance(Context context)
	{
		if(instance==null)
			instance = new ApiUrls(context);
		return instance;
	}

	public Uri uploadSqlUri()
	{
		return Uri.parse("http://api.cloudhost.example/app/index_json.php?"
				+"platform=android"
				+"&action=upload_sql"
				+"&com_id="+companyId);
	}
	/**
	 * Both credentials are percent-encoded with Uri.encode, so characters such as & or = cannot
	 * split the query.
	 */
	public Uri iloginUri( String account, String password )
	{
		return Uri.parse("http://api.cloudhost.example/app/index_json.php?"
				+"platform=android"
				+"&action=ilogin"
				+"&com_id="+companyId
				+"&ilogin_acc="+Uri.encode(account)
				+"&ilogin_pwd="+Uri.encode(password));
	}
	public Uri functionUri()
	{
		return Uri.parse("http://api.cloudhost.example/app/index_json.php?"
				+"platform=android"
				+"&action=function"
				+"&com_id="+companyId);
	}
	public Uri ipushUri()
	{
		return Uri.parse("http://api.cloudhost.example/app/index_json.php?"
				+"platform=android"
				+"&action=ipush"
				+"&com_id="+companyId);
	}
}
