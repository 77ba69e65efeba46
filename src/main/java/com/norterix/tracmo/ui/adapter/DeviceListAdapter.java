/*
 * Supplies a list or grid view with one row per TObject, showing its bitmap and name, and reuses
 * row views through a ViewHolder kept as the view's tag. The list is held by reference, so clear()
 * empties the caller's list too and drops the context. New rows are inflated through that context.
 */
package com.norterix.tracmo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.Object.TObject;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Held by reference rather than copied, so getCount, getItem and getView all read the caller's
     * list as it is now.
     */
    private final List<TObject> devices;

    public DeviceListAdapter(Context context, List<TObject> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void clear() {
        // Empties the shared list and sets the context to null. After this, creating a new row
        // needs a context again, because inflating goes through it.
        if (!devices.isEmpty()) devices.clear();
        this.context = null;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public TObject getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows have no distinct ids.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View gridView;
        ViewHolder holder;

        // A null convertView means there is no row to reuse. One is inflated and its two child
        // views are cached in a ViewHolder tag, so reused rows skip findViewById.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.item_icon_name, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) gridView.findViewById(R.id.img_pic);
            holder.titleView = (TextView) gridView.findViewById(R.id.item_title);

            gridView.setTag(holder);
        } else {
            gridView = convertView;
            holder = (ViewHolder) gridView.getTag();
        }

        holder.imageView.setImageBitmap(devices.get(position).image);
        holder.titleView.setText(devices.get(position).name);

        return gridView;
    }


    /**
     * Returns the id field of the TObject at index, not its name. Throws IndexOutOfBoundsException
     * for an index outside 0..size-1.
     */
    public String getDeviceName(int index) {
        return devices.get(index).id;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView titleView;
    }

}
