package me.ralrarex.application;

import android.app.Activity;
import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import me.ralrarex.cache.ImageCacheManager;

/**
 * The application: one shared Volley RequestQueue (built on HurlStack alone: Volley.newRequestQueue
 * also links the legacy Apache client, which the platform no longer has), the foreground flag that the push service reads,
 * and the activity that is on screen (null while none is).
 */
public class AppController extends Application {
    private static AppController mInstance;

    private static boolean activityVisible;

    private static Activity runningActivity;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        ImageCacheManager.getInstance().init(getRequestQueue());
    }

    public static AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    public static Activity getRunningActivity() {
        return runningActivity;
    }

    public static void setRunningActivity(Activity activity) {
        runningActivity = activity;
    }
}
