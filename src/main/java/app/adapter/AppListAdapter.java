/*
 * Binds a list of `ResolveInfo` entries to rows that each show an app's icon, its label and a
 * switch. Each switch shows whether the app's package is in the list held by `SettingsStore`, and
 * flipping it adds or removes that package. Rows are recycled through a `ViewHolder` kept in the
 * view's tag. On each bind the listener is detached before the checked state is set, so only user
 * toggles reach the settings.
 */
package app.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import de.solnenor.keepiton.R;
import de.solnenor.keepiton.settings.SettingsStore;

import java.util.List;

public class AppListAdapter extends BaseAdapter {
    /**
     * Raw list whose elements `getView` casts to `ResolveInfo`, so any other element type fails at
     * bind time.
     */
    private final List apps;

    private final LayoutInflater inflater;

    private final Context context;

    /**
     * Reassigned on every `getView` call; `addApp` and `removeApp` write through whichever
     * instance is current.
     */
    private SettingsStore settings;

    public AppListAdapter(Context context, List apps) {
        this.inflater = LayoutInflater.from(context);
        this.apps = apps;
        this.context = context;
        settings = new SettingsStore(context);
    }

    /**
     * The package comes from the row as it was bound, not from the view's current position.
     */
    private void onAppToggled(String pkg, CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            AppListAdapter.this.addApp(pkg);
        else
            AppListAdapter.this.removeApp(pkg);
    }

    @Override
    public final int getCount() {
        return apps.size();
    }

    @Override
    public final Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is the row index, so it follows the position rather than the app shown there.
        return position;
    }

    /**
     * Cached in the row view's tag so a recycled row skips the `findViewById` lookups.
     */
    private static class ViewHolder {
        TextView label;
        ImageView icon;

        Switch selected;

        int position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        settings = new SettingsStore(context);
        ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.app_row, viewGroup, false);
            holder = new ViewHolder();
            holder.label = view.findViewById(R.id.name);
            holder.icon = view.findViewById(R.id.icon);
            holder.selected = view.findViewById(R.id.selected);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // The listener must be cleared before resetting the switch, or `setChecked` would fire
            // the previous row's listener and remove that row's app.
            holder.selected.setOnCheckedChangeListener(null);
            holder.selected.setChecked(false);
        }

        ResolveInfo info = (ResolveInfo) getItem(i);

        holder.position = i;
        final String pkg = info.activityInfo.packageName;
        holder.icon.setImageDrawable(info.loadIcon(context.getPackageManager()));
        holder.label.setText(info.loadLabel(context.getPackageManager()));
        // Covers freshly inflated rows too, so setting the stored state below never writes back to
        // the settings.
        holder.selected.setOnCheckedChangeListener(null);
        holder.selected.setChecked(settings.isInAppList(pkg));

        // Attached last, so only later user changes trigger `onAppToggled`.
        holder.selected.setOnCheckedChangeListener((buttonView, isChecked) ->
                AppListAdapter.this.onAppToggled(pkg, buttonView, isChecked)
        );
        return view;
    }


    private void addApp(String packageName) {
        Log.e("keepiton", "Add App: " + packageName);
        settings.addToAppList(packageName);
    }

    private void removeApp(String name) {
        Log.e("keepiton", "Remove App: " + name);
        settings.removeFromAppList(name);
    }

}
