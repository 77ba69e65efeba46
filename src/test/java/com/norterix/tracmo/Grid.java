package com.norterix.tracmo;

import com.norterix.tracmo.Object.TObject;

/** The main screen's grid as the tests read it. */
public final class Grid {
    private Grid() {
    }

    /** A device's place on the grid (shortcut buttons, type 0, aside); -1 while it isn't there. */
    public static int position(String deviceId) {
        if (TracMoApp.gridAdapter == null) return -1;
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject o = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (o.type != 0 && deviceId.equals(o.id)) return i;
        }
        return -1;
    }
}
