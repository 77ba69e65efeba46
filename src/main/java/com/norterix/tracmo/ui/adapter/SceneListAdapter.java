/*
 * Binds a list of scene names to list rows and turns a tap on a row's edit button into an option
 * sheet for that scene. getView inflates or recycles a row, fills in the name and wires the edit
 * button. On each tap the adapter builds a new menu for that position: the built-in on/off menu
 * for the first two rows, the custom-scene menu for the rest.
 */
package com.norterix.tracmo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norterix.tracmo.R;
import com.norterix.tracmo.ui.scene.SceneAllMenu;
import com.norterix.tracmo.ui.scene.SceneCustomMenu;
import com.norterix.tracmo.ui.scene.SceneMenu;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;

/**
 * Adapter for saved scenes, edit button provide dialog for options
 */
public class SceneListAdapter extends BaseAdapter {

    private String logTag = SceneListAdapter.class.getSimpleName();

    private AppCompatActivity context;
    private ArrayList<String> items;
    /**
     * Replaced by a fresh menu on every edit tap, so the menu passed to the constructor is only
     * used until the first tap.
     */
    private SceneMenu sceneMenu;


    public SceneListAdapter(AppCompatActivity context, ArrayList<String> items, SceneMenu sceneMenu) {
        this.context = context;

        this.items = items;
        this.sceneMenu = sceneMenu;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos) {
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }


    /**
     * A recycled row keeps its child views in a ViewHolder stored as the row's tag, so
     * findViewById only runs when a row is first inflated.
     */
    public View getView(final int pos, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_xim, parent, false);
            viewHolder = new ViewHolder();
            // The state text is hidden once, at inflation; recycled rows stay hidden because
            // nothing here shows it again.
            convertView.findViewById(R.id.txt_state).setVisibility(View.INVISIBLE);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            viewHolder.editButton = (ImageButton) convertView.findViewById(R.id.img_edit);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        viewHolder.nameView.setText(items.get(pos));
        // The position is stored again on every bind because a recycled row may now show a
        // different scene; the click listener reads it back from this tag.
        viewHolder.editButton.setTag(pos);
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TracMoUtils.logDebug(logTag, viewHolder.editButton.getTag() + "");
                int index = (int) viewHolder.editButton.getTag();
                // Positions 0 and 1 hold the built-in turn-off and turn-on scenes
                // (SceneMenu.loadScenes overwrites those two slots), so only indexes above 1 are
                // custom scenes; for example index 3 opens SceneCustomMenu and index 1 opens
                // SceneAllMenu.
                if(index>1){
                    sceneMenu = new SceneCustomMenu(context);
                }else {
                    sceneMenu = new SceneAllMenu(context);
                }

                sceneMenu.showMenu(index);


            }
        });

        return convertView;
    }

    /**
     * holder for view Object
     */
    class ViewHolder {
        TextView nameView;
        ImageButton editButton;

    }


}
