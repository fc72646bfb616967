/*
 * Applies the app's UI locale to the application resources at startup and, on request, toggles it
 * between English and Serbian Latin. The chosen language code is saved under the "language" key in
 * the default shared preferences.
 */
package com.welvilin.mqttdemo;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        setLocale(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Choice 1 flips the locale: if the locale from RootActivity.getLocale equals plain "en" it
     * becomes sr-RS-Latn, otherwise "en". Any other choice, such as the 0 from onCreate, reapplies
     * the current locale unchanged. Either way the result is pushed into the resources'
     * configuration.
     */
    public void setLocale(int choice) {
        Resources res = getResources();

// Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        Locale currentLocale = RootActivity.getLocale(this);
        SharedPreferences.Editor editor = PreferenceManager.
                getDefaultSharedPreferences(this).edit();

        if(choice == 1){
            if (currentLocale.equals(new Locale("en")))
            {
                currentLocale = new Locale("sr", "RS", "Latn");
                editor.putString("language", "sr");
                // commit writes synchronously, so the stored language is already updated when a
                // caller restarts an activity right after this call.
                editor.commit();
            }
            else {
                currentLocale =
                        new Locale("en");
                editor.putString("language", "en");
                editor.commit();
            }
        }

        conf.setLocale(currentLocale);

        res.updateConfiguration(conf, null);
    }
}
