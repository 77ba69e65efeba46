/*
 * A settings entry that prints itself as JSON through Gson, using its public field names as keys.
 */
package com.norterix.tracmo.Object;

import com.google.gson.Gson;

public class ConfigEntry {
    public boolean enabled;
    public String name;
    public String type;
    public String value;
    public String description;

    public String extra;

    @Override
    public String toString() {
        Gson gson = new Gson();
        // Each call builds a new Gson, and fields that are null are left out of the output.
        return gson.toJson(this);
    }
}
