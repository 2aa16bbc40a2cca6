package com.telvenor.ic.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen. onCreate fills in the shortcuts the screens use; subclasses read them only
 * after calling super.onCreate. Buttons reach each screen's onClick(View) through
 * android:onClick="onClick" in the layouts.
 */
public class BaseActivity extends FragmentActivity {
    /** This activity as a Context. */
    protected Context context;
    /** This activity. */
    protected Activity activity;
    /** The application, which holds the database and today's date. */
    protected TelvenorApplication app;
    /** The package name, compared by MainActivity to tell the app variants apart. */
    protected String appPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first so the FragmentActivity is set up. A subclass that reads the fields below
        // before its own super.onCreate sees null.
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        // The cast holds only while the manifest names TelvenorApplication as the application
        // class; otherwise it throws ClassCastException.
        app = (TelvenorApplication) getApplication();
        appPackage = getPackageName();
    }
}
