/*
 * Creates one Volley request queue when the application starts and keeps it, along with this
 * instance, in fields.
 */
package net.dravera.infowars.listenlive;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyApplication extends Application {

    // Global request queue for Volley
    private RequestQueue requestQueue;

    // Singleton instance
    private static VolleyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        requestQueue = Volley.newRequestQueue(this);
        instance = this;
    }

}
