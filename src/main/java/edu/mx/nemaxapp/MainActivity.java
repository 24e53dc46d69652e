/*
 * Holds all of its state in the application-wide Globales. onCreate fills the menu arrays once per
 * process, defaults the section to the first link, stores the session cookies and shows the
 * section. A menu choice updates the current URL and swaps in a fresh browserFragment, which reads
 * that URL; the last entry opens LoginActivity instead. The location methods are public for the
 * pickup page: firstLocationUpdates starts both providers and the refresh timer,
 * stopLocationUpdates ends both, and at most one refresh task is pending at a time.
 */
package edu.mx.nemaxapp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen: the current section, Globales.getUrlActual(), shows as a browserFragment in
 * frame_container, and the options menu switches sections or adds an account. It also keeps the
 * location updates of the pickup page and the timer that refreshes that page.
 */
public class MainActivity extends Activity {
    LocationManager lm;
    /**
     * Daemon timer, so a pending refresh never keeps the process alive; nothing in this class
     * cancels it, so it serves every setTimers call.
     */
    Timer timer = new Timer(true);
    /**
     * Replaced on each setTimers call, which cancels the old task first, so refreshes never pile
     * up.
     */
    TimerTask firstUpdate;
    LocationListener locationListener = new LocationListener() {
        // The providers keep the fixes as their last known locations, which browserFragment reads.
        @Override
        public void onLocationChanged(Location location) {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        Globales gVars = ((Globales) getApplicationContext());
        // Globales outlives this activity, so the arrays are read from resources only on the first
        // create in the process.
        if (gVars.getMenu() == null) {
            gVars.setMenu(getResources().getStringArray(R.array.menu));
            gVars.setMenuLinks(getResources().getStringArray(R.array.menuLinks));
        }
        // Keeps a section already chosen, so a recreated activity shows the same page rather than
        // the first link.
        if (gVars.getUrlActual() == null)
            gVars.setUrlActual(gVars.getMenuLinks()[0]);
        // The same session cookie that browserFragment sends with its downloads.
        String url = "https://" + gVars.getDominio() + ".nemaxonline.com";
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, "NIDSession=" + gVars.getToken());
        cookieManager.setCookie(url, "NUID=" + gVars.getUserName());
        cookieManager.setCookie(url, "NAID=1");
        // The cookies are stored before the fragment is committed, so the section's first request
        // carries them.
        mostrarSeccion();
    }

    private void mostrarSeccion() {
        // A new fragment every time, so each switch rebuilds the page from the current URL; commit
        // is asynchronous and runs later on the main loop.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, new browserFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] secciones = ((Globales) getApplicationContext()).getMenu();
        // Item ids are the section indices, and the extra entry takes id secciones.length, which
        // onOptionsItemSelected compares with the link count. With two sections the ids are 0 and
        // 1, and 2 is Agregar cuenta. The menu and menuLinks arrays must be the same length for
        // this routing to hold.
        for (int i = 0; i < secciones.length; i++)
            menu.add(Menu.NONE, i, i, secciones[i]);
        menu.add(Menu.NONE, secciones.length, secciones.length, "Agregar cuenta");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Globales gVars = ((Globales) getApplicationContext());
        if (item.getItemId() < gVars.getMenuLinks().length) {
            // Ends the pickup page's updates and its pending refresh before leaving it; showing
            // the pickup section again starts them anew.
            stopLocationUpdates();
            gVars.setUrlActual(gVars.getMenuLinks()[item.getItemId()]);
            mostrarSeccion();
        } else {
            // Set before LoginActivity starts, so it shows its form for a new account instead of
            // reopening this screen with the saved one.
            gVars.setAgregar(true);
            startActivity(new Intent(this, LoginActivity.class));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // A report, album or pickup-exceptions page goes back to its section.
        if (Boolean.TRUE.equals(((Globales) getApplicationContext()).getReporte()))
            mostrarSeccion();
        else
            super.onBackPressed();
    }

    public void firstLocationUpdates() {
        // Zero minimum time and distance ask each provider for every fix it gets; both providers
        // run so the freshest fix of either is kept.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        // The refresh is timed from now, as for a fix just taken.
        setTimers(System.currentTimeMillis());
    }

    public void singleLocationRequest() {
        // Only enabled providers are asked; with a null Looper, delivery goes to the calling
        // thread's looper.
        for (String provider : lm.getProviders(true))
            lm.requestSingleUpdate(provider, locationListener, null);
    }

    public void stopLocationUpdates() {
        lm.removeUpdates(locationListener);
        cancelFirstUpdate();
    }

    /**
     * Refreshes the shown pickup page when the fix it carries, taken at t, stops being fresh.
     */
    public void setTimers(long t) {
        // Cancelling first means only the newest fix decides when the page refreshes.
        cancelFirstUpdate();
        firstUpdate = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's background thread, so the fragment is reached
                // through the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment f = getFragmentManager().findFragmentById(R.id.frame_container);
                        // By then the frame may hold no fragment or a different one, and then
                        // nothing happens.
                        if (f instanceof browserFragment)
                            ((browserFragment) f).refreshFragment();
                    }
                });
            }
        };
        // The delay is the time left before the fix ages past browserFragment.minReqTime. For a t
        // taken 30 s ago, the task fires minReqTime minus 30 s from now. t must be newer than that
        // limit, because Timer.schedule throws on a negative delay.
        timer.schedule(firstUpdate, t + browserFragment.minReqTime - System.currentTimeMillis());
    }

    public void cancelFirstUpdate() {
        if (firstUpdate != null)
            firstUpdate.cancel();
    }

    @Override
    protected void onDestroy() {
        // The listener and the timer task refer to this activity, so they are released before it
        // goes.
        stopLocationUpdates();
        super.onDestroy();
    }
}
