// Stand-in for the JPush push-service SDK (cn.jpush.android.api.JPushInterface), which is not served:
// only the two calls the app makes. No push service runs; the calls only record whether push is stopped.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	/** True after stopPush, false after resumePush. */
	public static boolean stopped = false;

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}
}
