/*
 * Lists every installed application, sorted by label, under a leading entry that means "no app",
 * and stores the tapped choice as the autorun package through AppSettings before closing. The list
 * object is created once and shared with the adapter. loadData refills it in place on each
 * onResume and then notifies the adapter, so apps installed or removed while the screen was away
 * are picked up.
 */
package su.lanravex.krenometr;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import su.lanravex.krenometr.components.ApplicationAdapter;
import su.lanravex.krenometr.settings.AppSettings;

public class SelectAutorunAppActivity extends AppCompatActivity {


	private final String appIcon = "icon";
	private final String appLabel = "label";
	private final String appPackage = "package";
	private ArrayList<ApplicationInfo> appList;


	ListView appListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_autorun_app);

		appList = new ArrayList<ApplicationInfo>();

		appListView = (ListView) findViewById(R.id.listViewApps);
		ApplicationAdapter adapter = new ApplicationAdapter(getApplicationContext(), appList);
		appListView.setAdapter(adapter);

		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The first entry is null and stands for "no autorun app"
				ApplicationInfo app = appList.get(position);

				// The null entry is stored as an empty package name, which Prefs reads as "no
				// autorun app".
				AppSettings.setToAutorun(app != null ? app.packageName : "", getApplicationContext());

				// Calls the superclass back handling directly to close the screen and return to
				// the caller.
				SelectAutorunAppActivity.super.onBackPressed();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);

		// Sorts by the label text with String.compareTo, which is case-sensitive, so uppercase
		// initials sort before lowercase ones.
		Collections.sort(packages, new Comparator<ApplicationInfo>() {
			public int compare(ApplicationInfo o1, ApplicationInfo o2) {
				PackageManager pm = getPackageManager();
				return pm.getApplicationLabel(o1).toString().compareTo(pm.getApplicationLabel(o2).toString());
			}
		});
		// The list is cleared first so repeated resumes do not duplicate entries; the null at
		// index 0 is the "none" choice.
		appList.clear();
		appList.add(null);
		for (ApplicationInfo packageInfo : packages) {
			appList.add(packageInfo);
		}

		((ApplicationAdapter)appListView.getAdapter()).notifyDataSetChanged();

	}

}
