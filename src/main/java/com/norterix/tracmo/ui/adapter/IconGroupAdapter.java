/*
 * Drives an expandable list in which each group is a header showing the group's name. Each group
 * holds exactly one child: a grid of that group's icons, with the column count given at
 * construction. Tapping an icon reports its id to the listener and stores it in
 * IconActivity.selectedIconId. It then refreshes both that grid and the whole list, so the outline
 * follows the new selection in every group. Icons are looked up in itemsByGroup by group name, so
 * each name in groups needs an entry there.
 */
package com.norterix.tracmo.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.activity.IconActivity;
import com.norterix.tracmo.ui.CustomGridView;

import java.util.HashMap;
import java.util.List;

public class IconGroupAdapter extends BaseExpandableListAdapter {

    private List<String> groups;
    private HashMap<String, List<Integer>> itemsByGroup;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The default 3 is always overwritten by the constructor argument.
     */
    private int columnCount = 3;

    private OnIconSelectedListener listener;

    public IconGroupAdapter(Context context, List<String> groups,
                            HashMap<String, List<Integer>> itemsByGroup, int columnCount,
                            OnIconSelectedListener listener) {
        this.context = context;
        this.groups = groups;
        this.itemsByGroup = itemsByGroup;
        inflater = LayoutInflater.from(context);
        this.columnCount = columnCount;
        this.listener = listener;
    }

    @Override
    public Integer getChild(int groupPosition, int childPosinon) {
        // Returns the icon at childPosinon in the group's list. getChildrenCount reports one
        // child, so the list asks only for position 0.
        List<Integer> items = itemsByGroup.get(groups.get(groupPosition));
        return items.get(childPosinon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so item_grid's root layout params are not applied.
            convertView = inflater.inflate(R.layout.item_grid, null);
        }
        // The grid is reconfigured on every call, for a new child view or a reused one.
        GridView gv = (CustomGridView) convertView.findViewById(R.id.GridView_toolbar);


        gv.setNumColumns(this.columnCount);
        gv.setGravity(Gravity.CENTER);
        gv.setVerticalSpacing(10);

        // A new IconGridAdapter is built on every getChildView call, so a reused child view always
        // shows the current group's icons.
        final IconGridAdapter groupedGridAdapter = new IconGridAdapter(context, itemsByGroup.get(groups.get(groupPosition)));
        gv.setAdapter(groupedGridAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before selectedIconId changes. The grid's notify redraws this
                // group's outlines, and the outer notify rebuilds the other groups' grids so an
                // old outline elsewhere is cleared.
                listener.onIconSelected(groupedGridAdapter.getItem(position));
                IconActivity.selectedIconId = groupedGridAdapter.getItem(position);
                groupedGridAdapter.notifyDataSetChanged();
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosinon) {
        // Each group has one child: the single grid holds all of the group's icons.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosinon) {
        return groups.get(groupPosinon);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosinon) {
        // Group ids are positions, so they stay correct only while groups keep their order.
        return groupPosinon;
    }

    @Override
    public View getGroupView(int groupPosinon, boolean isExpanded, View convertView, ViewGroup parent) {

        String textGroup = (String) getGroup(groupPosinon);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_list_center, null);
        }

        TextView txtIcon = (TextView) convertView.findViewById(R.id.txt_header);
        txtIcon.setText(textGroup);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public interface OnIconSelectedListener {
        void onIconSelected(int iconId);
    }
}
