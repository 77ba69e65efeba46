/*
 * Shows a single-choice list of strings in which only the row at selectedPosition shows its check
 * image. setSelectedPosition moves the check and redraws the list, and getSelectedPosition returns
 * it. A selectedPosition outside 0..length-1, such as -1, leaves every row unchecked.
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

public class LanguageListAdapter extends BaseAdapter {

    private static final String TAG = LanguageListAdapter.class.getSimpleName();
    private Context context;
    /**
     * Held by reference, so getCount and getItem read the caller's array directly.
     */
    private String[] items;
    private int selectedPosition;

    public LanguageListAdapter(Context context, String[] items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    /**
     * notifyDataSetChanged makes the visible rows rebind, so the old check hides and the new one
     * appears.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View gridView;
        ViewHolder holder;

        // A row is inflated only when none is available to reuse. Its two child views are cached
        // in a ViewHolder tag.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.item_list_radio_check, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) gridView.findViewById(R.id.txt_item);
            holder.checkImage = (ImageView) gridView.findViewById(R.id.img_check);
            gridView.setTag(holder);
        } else {
            gridView = convertView;
            holder = (ViewHolder) gridView.getTag();
        }

        holder.textView.setText(items[position]);

        // Both branches set the visibility, so a reused row never keeps the check from its
        // previous position.
        if (selectedPosition == position){
            holder.checkImage.setVisibility(View.VISIBLE);
        }else{
            holder.checkImage.setVisibility(View.GONE);
        }

        return gridView;
    }

    static class ViewHolder {
        TextView textView;
        ImageView checkImage;
    }
}
