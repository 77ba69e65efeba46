/*
 * Reverse-geocodes one coordinate into a short address line off the main thread and writes it into
 * a text view, optionally showing or hiding an icon by whether an address was found. Views are
 * held weakly so a pending lookup does not keep a closed screen alive, and the coordinate comes
 * from the constructor, not from execute's arguments.
 */
package com.norterix.tracmo.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.List;

public class AddressLookupTask extends AsyncTask<LatLng, Integer, String> {

    private Context context;
    private LatLng location;
    private WeakReference<TextView> textView;
    /**
     * Stays null with the three-argument constructor, which onPostExecute checks before touching
     * it.
     */
    private WeakReference<ImageView> imageView;

    public AddressLookupTask(Context context, LatLng location, TextView textView) {
        this.context = context;
        this.location = location;
        this.textView = new WeakReference<>(textView);
    }

    public AddressLookupTask(Context context, LatLng location, TextView textView, ImageView imageView) {
        this.context = context;
        this.location = location;
        this.textView = new WeakReference<>(textView);
        this.imageView = new WeakReference<>(imageView);
    }

    private String lookupAddress() {
        Geocoder geocoder = new Geocoder(context);
        String addressLine;
        try {
            // Geocoder blocks while it works, so this runs from doInBackground; an empty or null
            // result list makes get(0) throw, and the catch returns an empty string.
            List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
            String address = addresses.get(0).getAddressLine(0) == null ? "" : addresses.get(0).getAddressLine(0);
            String country = addresses.get(0).getCountryName() == null ? "" : addresses.get(0).getCountryName();
            String postal = addresses.get(0).getPostalCode() == null ? "" : addresses.get(0).getPostalCode();

            SharedPreferences sp = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
            String language = sp.getString("language", "en-us");
            // With a Japanese language preference a fixed two-character sequence is stripped
            // before the country and postal code are removed.
            if (language.equalsIgnoreCase("ja-jp")) {
                String tobeReplaced = "\u3001\u3012";
                address = address.replace(tobeReplaced, "");
            }
            // Country and postal code are removed wherever they occur, so "5 Example Rd, Town
            // 12345, Canada" becomes "5 Example Rd, Town , "; an empty country or code leaves the
            // text unchanged.
            addressLine = address.replace(country, "").replace(postal, "");
        } catch (Exception e) {
            addressLine = "";
            e.printStackTrace();
        }
        return addressLine;
    }

    @Override
    protected String doInBackground(LatLng... params) {
        return lookupAddress();
    }

    @Override
    protected void onPostExecute(String s) {
        TextView view = textView.get();
        if (view != null) {
            view.setText(s);
        }
        if (imageView != null && imageView.get() != null) {
            // An empty string marks a failed lookup, which hides the icon.
            if (s.length() > 0) {
                imageView.get().setVisibility(View.VISIBLE);
            } else {
                imageView.get().setVisibility(View.GONE);
            }
        }
    }
}
