/*
 * Shows a grid of icon ids. Each icon is loaded from the asset path found in ImageUrls.imageUrls,
 * cut into a circle, and outlined in yellow when it equals the static IconActivity.selectedIconId.
 * The selection lives in that static field rather than in the adapter, so whoever changes it calls
 * notifyDataSetChanged to redraw the outline.
 */
package com.norterix.tracmo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norterix.tracmo.Object.ImageUrls;
import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.IconActivity;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.List;

public class IconGridAdapter extends BaseAdapter {
    private static final String TAG = IconGridAdapter.class.getSimpleName();
    private Context context;
    /**
     * Icon ids, used both as keys into ImageUrls.imageUrls and for comparison with the selected
     * id.
     */
    private final List<Integer> icons;

    public IconGridAdapter(Context context, List<Integer> icons) {
        this.context = context;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Integer getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridView = inflater.inflate(R.layout.item_icon_grid, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) gridView.findViewById(R.id.img_pic);
            gridView.setTag(holder);
        } else {
            gridView = convertView;
            holder = (ViewHolder) gridView.getTag();
        }

        // Compares int values. The else branch clears the background so a reused view does not
        // keep the outline from another icon.
        if (IconActivity.selectedIconId == icons.get(position).intValue()) {
            holder.imageView.setBackgroundResource(R.drawable.shape_round_stroke_yellow);
        } else {
            holder.imageView.setBackgroundResource(0);
        }

        // The bitmap is loaded and rounded on every getView call. If loading returns null, the
        // image on the view is left unchanged.
        Bitmap bitmap = TracMoUtils.loadBitmapFromAsset(ImageUrls.imageUrls.get(icons.get(position).intValue()));
        if (bitmap != null) {
            Bitmap bmRounded = UiUtils.toCircleBitmap(bitmap);
            // The source bitmap is recycled once toCircleBitmap has returned. Only bmRounded is
            // set on the view.
            bitmap.recycle();

            holder.imageView.setImageBitmap(bmRounded);
        }

        return gridView;
    }


    static class ViewHolder {
        ImageView imageView;
    }

}
