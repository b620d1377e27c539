/*
 * Shows every AppSettings.CarImage value in a list and saves the tapped one through
 * AppSettings.setCarImage before closing. The list instance is shared with the adapter and
 * refilled in loadData on each onResume, followed by an adapter notification.
 */
package su.lanravex.krenometr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import su.lanravex.krenometr.components.CarsAdapter;
import su.lanravex.krenometr.settings.AppSettings;

public class SelectCarImageActivity extends AppCompatActivity {

	private ArrayList<AppSettings.CarImage> carsList;


	ListView carsListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_car_image);

		carsList = new ArrayList<AppSettings.CarImage>();

		carsListView = (ListView) findViewById(R.id.listViewCars);
		CarsAdapter adapter = new CarsAdapter(getApplicationContext(), carsList);
		carsListView.setAdapter(adapter);

		carsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppSettings.CarImage carImage = carsList.get(position);

				// A null entry falls back to UAZ_469. loadData only adds enum constants, so the
				// tapped entry is normally used as is.
				AppSettings.setCarImage(carImage != null ? carImage : AppSettings.CarImage.UAZ_469,SelectCarImageActivity.this);

				SelectCarImageActivity.super.onBackPressed();

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
	}

	private void loadData() {
		// Cleared first so each resume rebuilds the list in enum declaration order without
		// duplicates.
		carsList.clear();
		for (AppSettings.CarImage carImage : AppSettings.CarImage.values()) {
			carsList.add(carImage);
		}

		((CarsAdapter)carsListView.getAdapter()).notifyDataSetChanged();

	}

}
