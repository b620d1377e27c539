/*
 * Feeds a list view with ApplicationInfo entries. Each row shows the label, package name and icon,
 * loaded through the context's PackageManager. A null entry at position 0 shows a placeholder text
 * and icon instead.
 */
package su.lanravex.krenometr.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import su.lanravex.krenometr.R;

/**
 * Array adapter для списка приложений
 */
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
    private List<ApplicationInfo> appsList = null;
    private Context context;
    private PackageManager packageManager;

    public ApplicationAdapter(Context context, List<ApplicationInfo> appsList) {
        super(context, R.layout.list_item_app, appsList);
        this.context = context;
        this.appsList = appsList;
        packageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks getView for no rows.
        return ((null != appsList) ? appsList.size() : 0);
    }

    @Override
    public ApplicationInfo getItem(int position) {
        return ((null != appsList) ? appsList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; a new one is inflated only when none is given.
        if (null == view) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item_app, null);
        }
        ApplicationInfo data = appsList.get(position);
        TextView textViewName = (TextView) view.findViewById(R.id.text1);
        TextView textViewPackage = (TextView) view.findViewById(R.id.text2);
        ImageView imageViewIcon = (ImageView) view.findViewById(R.id.img);
        if (data != null) {
            textViewName.setText(data.loadLabel(packageManager));
            textViewPackage.setText(data.packageName);
            // Label and icon are loaded again on every bind, with no caching here.
            imageViewIcon.setImageDrawable(data.loadIcon(packageManager));
        } else if (position == 0) {
            textViewName.setText(R.string.prefs_autorun_empty);
            textViewPackage.setText("");
            imageViewIcon.setImageResource(R.drawable.ic_bg_proc);
        }
        return view;
    }
}
