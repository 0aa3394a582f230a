package com.zenrotro.speedtrappro.permission;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenrotro.speedtrappro.R;
import com.zenrotro.speedtrappro.notification.NotificationChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks and asks for runtime permissions: for an activity with the system's request and the
 * rationale strings, and from a service or receiver with a notification that opens the app.
 */
public class PermissionHelper {
	private static final int NOTIFICATION_ID = 3;
	private static final String ASKED = "permissions_asked";

	private final Activity activity;
	private String[] pending;
	private int pendingCode;
	/** Missing permissions that the system, asked before, will not ask for again. */
	private final List<String> refused = new ArrayList<>();

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	private static List<String> missing(Context context, Iterable<String> permissions) {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}

	/**
	 * True if every permission is granted. Otherwise, from a context that cannot ask, posts a
	 * notification with the given text that opens the app, and returns false.
	 */
	public static boolean checkPermissions(Context context, String[] permissions, @StringRes int text) {
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions) {
			permissionList.add(permission);
		}
		if (missing(context, permissionList).isEmpty()) {
			return true;
		}
		NotificationChannels.createChannel(context, NotificationChannels.ChannelType.PERM_CHANNEL);
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
				NotificationChannels.ChannelType.PERM_CHANNEL.getId());
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(context.getString(text));
		builder.setAutoCancel(true);
		if (open != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.notify(NOTIFICATION_ID, builder.build());
		}
		return false;
	}

	public boolean hasPermissions(String[] permissions) {
		List<String> permissionList = new ArrayList<>();
		for (String permission : permissions) {
			permissionList.add(permission);
		}
		return missing(activity, permissionList).isEmpty();
	}

	/**
	 * True if every permission of the map is granted. Otherwise asks for the missing ones that the
	 * system still asks for, with this request code, and returns false; where the system wants a
	 * rationale for a permission that has one (a non-zero string), that is shown first and the
	 * request follows its OK.
	 */
	public boolean checkOrRequestPermissions(Map<String, Integer> permissions, int requestCode) {
		List<String> missing = missing(activity, permissions.keySet());
		if (missing.isEmpty()) {
			return true;
		}
		SharedPreferences asked = activity.getSharedPreferences(ASKED, Context.MODE_PRIVATE);
		refused.clear();
		for (String permission : missing) {
			if (asked.getBoolean(permission, false) && !systemRationale(permission)) {
				refused.add(permission);
			}
		}
		missing.removeAll(refused);
		pending = missing.toArray(new String[0]);
		pendingCode = requestCode;
		for (String permission : missing) {
			Integer rationale = permissions.get(permission);
			if (rationale != null && rationale != 0 && systemRationale(permission)) {
				RationaleDialog.newInstance(rationale).show(activity.getFragmentManager(), "RationaleDialog");
				return false;
			}
		}
		requestPending();
		return false;
	}

	private boolean systemRationale(String permission) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * False only for a permission that the last check found refused for good: the system will not
	 * ask for it again, and only the app's details screen in the system settings can allow it.
	 */
	public boolean shouldShowRationale(String permission) {
		return !refused.contains(permission);
	}

	/**
	 * Asks for the permissions that the last check found missing and the system still asks for,
	 * and remembers that they were asked for.
	 */
	void requestPending() {
		if (pending != null && pending.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SharedPreferences.Editor asked = activity.getSharedPreferences(ASKED, Context.MODE_PRIVATE).edit();
			for (String permission : pending) {
				asked.putBoolean(permission, true);
			}
			asked.apply();
			activity.requestPermissions(pending, pendingCode);
		}
	}
}
