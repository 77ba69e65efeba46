/*
 * Shows icon IDs grouped under categories in an expandable list and returns the chosen icon to the
 * caller. populateCategories builds the category names and assigns each group consecutive integer
 * IDs from a running counter. Choosing an icon in the adapter enables the save button, which
 * returns selectedIconId as "extra" with RESULT_OK. On open, the group named by the "extra" string
 * is expanded.
 */
package com.norterix.tracmo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.R;
import com.norterix.tracmo.ui.adapter.IconGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconActivity extends LocaleBaseActivity {

    private static final String TAG = IconActivity.class.getSimpleName();

    /**
     * Static, so its value lasts across instances; save returns whatever it holds at that moment,
     * 1000 if never changed.
     */
    public static int selectedIconId = 1000;

    private Toolbar toolbar;
    private ExpandableListView iconListView;
    private Button saveButton;

    private List<String> categories;
    private HashMap<String, List<Integer>> iconGroups;
    private IconGroupAdapter iconAdapter;

    /**
     * Worked example with three array categories and no Maru: IDs 11–16, 17–22 and 23–31, the last
     * group having nine. With "lazy_maru" the Maru group takes 5–10 and the counter then reaches
     * 11, so the array categories get the same IDs either way.
     */
    private void populateCategories() {
        int counter = 11;
        categories = new ArrayList<>();
        iconGroups = new HashMap<>();
        int startPos = 0;

        // add the Maru category first when the caller asks for it
        String intentStr = getIntent().getStringExtra("extra_string");
        if (intentStr != null && intentStr.equals("lazy_maru")) {
            String category = getString(R.string.category_maru);
            List<Integer> tempIconList = new ArrayList<>();
            counter = 5;
            for (int j = 0; j < 6; j++) {
                tempIconList.add(counter);
                counter++;
            }
            categories.add(category);
            iconGroups.put(category, tempIconList);
            // startPos 1 keeps the second loop from giving Maru a second set of IDs.
            startPos = 1;
        }


        String [] categoriesArray = getResources().getStringArray(R.array.category);

        // set categories
        for (int i = 0; i < categoriesArray.length; i++) {
            categories.add(categoriesArray[i]);
        }


        for (int i = startPos; i < categories.size(); i++) {
            List<Integer> tempIconList = new ArrayList<>();
            for (int j = 0; j < 6; j++) {
                tempIconList.add(counter);
                counter++;
            }

            // The extra icons go to the last category in the combined list, which is always from
            // the string array when that array is not empty.
            if (i == categories.size()-1) {
                // the last category holds three extra icons
                for (int j = 0; j < 3; j++) {
                    tempIconList.add(counter);
                    counter++;
                }
            }

            iconGroups.put(categories.get(i), tempIconList);
        }
    }

    public void onButtonClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("extra", selectedIconId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(String.format(getString(R.string.tracmo_icon), getString(R.string.app_name)));

        iconListView = findViewById(R.id.expandablelistview);
        saveButton = findViewById(R.id.btn_save);

        populateCategories();

        iconAdapter = new IconGroupAdapter(this, categories, iconGroups,
                getResources().getInteger(R.integer.column_count),
                new IconGroupAdapter.OnIconSelectedListener() {
                    @Override
                    public void onIconSelected(int iconId) {
                        saveButton.setEnabled(true);
                    }
                });
        iconListView.setAdapter(iconAdapter);
        iconListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long l) {
                // Returning false leaves expand and collapse to the list's default handling.
                return false;
            }
        });

        String category = getIntent().getStringExtra("extra");
        int position = 0;

        // If several categories match, the last one wins; if none matches, the first group is
        // expanded.
        for(int i=0;i< categories.size();i++){
            String thisCategory = categories.get(i);

            if(thisCategory.equals(category)){
                position = i;
            }
        }
        iconListView.expandGroup(position);
    }
}
