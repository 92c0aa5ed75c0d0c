/*
 * Stand-in for the outside utility that lists the installed applications,
 * done for real through the PackageManager.
 */
package net.nonchang.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

public class ApplicationListManager {

	public static class AppListData {
		private final String packageName;

		AppListData(String packageName) {
			this.packageName = packageName;
		}

		public String getPackageName() {
			return packageName;
		}
	}

	public static ArrayList<AppListData> getInstalledApplicationData(Context context) {
		ArrayList<AppListData> list = new ArrayList<AppListData>();
		for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
			list.add(new AppListData(info.packageName));
		}
		return list;
	}
}
