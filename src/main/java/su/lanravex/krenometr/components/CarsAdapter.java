/*
 * Feeds a list view with CarImage entries, each row showing the model name next to its pitch and
 * roll pictures, which the entry holds as drawable resource ids.
 */
package su.lanravex.krenometr.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import su.lanravex.krenometr.R;
import su.lanravex.krenometr.settings.AppSettings.CarImage;

/**
 * Array adapter для списка моделей
 */
public class CarsAdapter extends ArrayAdapter<CarImage> {
    private List<CarImage> carsList = null;
    private Context context;

    public CarsAdapter(Context context, List<CarImage> carsList) {
        super(context, R.layout.list_item_car, carsList);
        this.context = context;
        this.carsList = carsList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested; ids below are plain positions.
        return ((null != carsList) ? carsList.size() : 0);
    }

    @Override
    public CarImage getItem(int position) {
        return ((null != carsList) ? carsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates a row only when the list offers none to recycle; for a non-null entry all three
        // views of a reused row are overwritten.
        if (null == view) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_car, null);
        }
        CarImage data = carsList.get(position);
        TextView nameView = (TextView)view.findViewById(R.id.text_car);
        ImageView imagePitchView = (ImageView)view.findViewById(R.id.img_pitch);
        ImageView imageRollView = (ImageView)view.findViewById(R.id.img_roll);
        // For a null entry nothing is set, so a recycled row keeps the name and images of the
        // entry it last showed.
        if (data != null) {
            nameView.setText(data.getName());
            imagePitchView.setImageResource(data.getPitch());
            imageRollView.setImageResource(data.getRoll());
        }
        return view;
    }
}
