package com.norterix.tracmo.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.constant.AppState;
import com.norterix.tracmo.util.TracMoUtils;

public class MapImageLoader {
    private String logTag = MapImageLoader.class.getSimpleName();
    private Activity activity;

    /**
     * Width and height must be decimal integer strings; otherwise Integer.valueOf throws
     * NumberFormatException before the map is stored or any load starts.
     */
    public MapImageLoader(Activity activity, String id, String name, String mapWidth, String mapHeight, String imageUrl) {
        TracMoUtils.logDebug(logTag, "indoor map " + imageUrl);
        this.activity = activity;
        TracMoApp.getInstance().dataStore.ximStore.insertIndoorMap(id, name, Integer.valueOf(mapWidth), Integer.valueOf(mapHeight), imageUrl);
        // The map record is updated on every construction, but the image download is skipped for a
        // URL that was already requested.
        addUniqueUrl(imageUrl);
    }

    /**
     * runOnUiThread runs the task at once if called on the UI thread, so only then can the catch
     * below see exceptions from the load.
     */
    private void loadImageOnUiThread(String imageUrl){
        TracMoUtils.logDebug(logTag, "getNewImage");
        try {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The application context ties the Glide request to the app lifecycle instead
                    // of this Activity's, so it keeps running after the Activity ends.
                    importImageFromServer(MapImageLoader.this.activity.getApplicationContext(), imageUrl);
                }
            });
        } catch (Exception ex) {
            TracMoUtils.logDebug(logTag, ex.toString());
        }
    }

    // Loads each image URL only once
    private void addUniqueUrl(String imageUrl) {
        TracMoUtils.logDebug(logTag, "checkUrlDuplicate" + imageUrl);
        // The empty-list branch does the same as the new-URL branch below.
        if (AppState.historyNames.size() == 0) {
            AppState.historyNames.add(imageUrl);
            loadImageOnUiThread(imageUrl);
        } else if (AppState.historyNames.contains(imageUrl)){
            TracMoUtils.logDebug(logTag, "equals");
            return;
        }else {
            AppState.historyNames.add(imageUrl);
            loadImageOnUiThread(imageUrl);
            TracMoUtils.logDebug(logTag,AppState.historyNames.get(AppState.historyNames.size()-1) +"__"+ imageUrl);

        }
        TracMoUtils.logDebug(logTag, "checkUrlDuplicate" + AppState.historyNames.size());
    }
	
    private void importImageFromServer(Context context, String imageUrl){
        long startTime = System.currentTimeMillis();
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).dontTransform();
        RequestBuilder<Drawable> builder = Glide.with(context).load(imageUrl) ;
        builder.apply(options);
        // Without a size, SimpleTarget asks Glide for the image at its original size.
        builder.into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // Only successful loads are cached, keyed by URL; on failure drawableCache gets no
                // entry for that URL.
                AppState.drawableCache.put(imageUrl,resource);
                TracMoUtils.logDebug(logTag,System.currentTimeMillis() - startTime + "_imageLoadingTime");
                TracMoUtils.logDebug(logTag, AppState.drawableCache.size()+"importImageFromServer" + AppState.historyNames.size());
            }
        });
    }
}
