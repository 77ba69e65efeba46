package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.tracmo.BuildConfig;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AboutActivity;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.ListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About (from the profile) and the software licences it opens (ListActivity, extra 4). */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheVersionAndTheLicencesWithTheirLinks() throws Exception {
        StandInCloud.signIn(Ui.email("about"), "about-secret");
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        profile.findViewById(R.id.btn8).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        String version = ((TextView) about.findViewById(R.id.txt_version)).getText().toString();
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));

        about.findViewById(R.id.btn_license).performClick();
        Intent licences = shadowOf(about).getNextStartedActivity();
        assertEquals(4, licences.getIntExtra("extra", 0));
        ListActivity list = Robolectric.buildActivity(ListActivity.class, licences).setup().get();
        assertEquals(list.getString(R.string.software_license), ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());
        ListView rows = list.findViewById(R.id.list1);
        String[] entries = list.getResources().getStringArray(R.array.license_array);
        assertEquals(entries.length, rows.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
            assertTrue(row.getText().toString(), row.getText().toString().contains(list.getString(R.string.seemore)));
            URLSpan[] links = ((Spanned) row.getText()).getSpans(0, row.getText().length(), URLSpan.class);
            assertEquals(row.getText().toString(), 1, links.length);
        }
    }
}
