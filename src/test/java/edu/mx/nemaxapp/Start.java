/*
 * Prints the first screen as text. It resolves the launcher activity from the manifest, builds it
 * to the resumed state and walks its view tree. It then walks the latest dialog too, if one is
 * showing, such as the Play services error.
 */
package edu.mx.nemaxapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nemaxonline.SchoolServer;

/**
 * The README's start command, not a test: Robolectric, the app's host here, starts the manifest's
 * launcher with the school's server stand-in running, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SchoolServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher is not an Activity.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        System.out.println("Started " + screen.getSimpleName() + ":");
        print(activity.getWindow().getDecorView());
        // A dialog has its own window, so it is not part of the activity's view tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view hides its children too, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Checked before ViewGroup, since a Spinner is one; [x] marks the selected item.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++)
                System.out.println("  [" + (i == spinner.getSelectedItemPosition() ? "x" : " ") + "] " + spinner.getItemAtPosition(i));
        } else if (view instanceof EditText) {
            // Checked before TextView, since an EditText is one; its hint stands for the empty
            // field.
            System.out.println("  " + ((EditText) view).getHint() + ": ____");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
