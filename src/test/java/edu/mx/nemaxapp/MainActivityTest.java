/*
 * Robolectric tests of MainActivity and the browserFragment it shows. openSaved seeds slot 1 and
 * lets LoginActivity open this screen, as a real start would. Location fixes are planted as
 * providers' last known locations with a chosen age. The tests then read the WebView's last loaded
 * URL, the intents started and LocationManager's registrations. Links are followed by calling the
 * WebView client's shouldOverrideUrlLoading directly.
 */
package edu.mx.nemaxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://sanroberto.nemaxonline.com";
    private static final String PICKUP = SITE + "/app/StPickup.php?";
    private final Globales app = (Globales) RuntimeEnvironment.getApplication();
    private LocationManager lm;
    private MainActivity main;

    @Before
    public void locationServices() {
        lm = (LocationManager) app.getSystemService(LocationManager.class);
    }

    @After
    public void stopTimers() {
        // Cancels the pending refresh task, which could otherwise fire after the test.
        if (main != null)
            main.stopLocationUpdates();
    }

    /** An account saved in slot 1: at start, LoginActivity opens MainActivity. */
    private void openSaved() {
        // These values make the cookie read NIDSession=tok1; NUID=alumno1.
        app.getSharedPreferences("Cuentas", 0).edit().putString("user1", "alumno1")
                .putString("domn1", "sanroberto").putString("token1", "tok1").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from LoginActivity's intent, so this screen starts as the app itself would start
        // it.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private void choose(int section) {
        // Menu ids are section indices: 0 is the first section, 1 is pickup and 2 is Agregar
        // cuenta.
        shadowOf(main).clickMenuItem(section);
        // Runs the fragment commit that the menu choice posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView viewer() {
        return main.findViewById(R.id.webview);
    }

    private String loaded() {
        return shadowOf(viewer()).getLastLoadedUrl();
    }

    private void follow(String url) {
        // True means the app handled the link instead of letting the WebView load it.
        assertTrue(shadowOf(viewer()).getWebViewClient().shouldOverrideUrlLoading(viewer(), url));
    }

    /**
     * age is how many milliseconds old the fix is; the longitude is always -99.1.
     */
    private void fix(String provider, double latitude, float accuracy, long age) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-99.1);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - age);
        shadowOf(lm).setLastKnownLocation(provider, location);
    }

    @Test
    public void savedAccountShowsTheFirstSectionWithTheCookieAndAgregarOpensTheLoginForm() {
        openSaved();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof browserFragment);
        assertEquals(SITE + "/app/index.php", loaded());
        // All three cookies are stored for the school's host, with NAID fixed at 1.
        assertEquals("NIDSession=tok1; NUID=alumno1; NAID=1", CookieManager.getInstance().getCookie(SITE));

        choose(2);
        assertTrue(app.getAgregar());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // null means the login form stays, because Agregar set the flag.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void pickupWithLocationOffAsksToTurnItOn() {
        // With location off, the pickup section asks first: the positive button opens the location
        // settings, and the negative one finishes the activity.
        shadowOf(lm).setLocationEnabled(false);
        openSaved();
        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        choose(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pickupFromTheMenuSendsAFreshGpsFixAndStartsUpdatesAndTheTimer() {
        // A GPS fix 30 s old is fresh enough to go straight into the URL.
        fix(LocationManager.GPS_PROVIDER, 19.4, 5f, 30_000);
        openSaved();
        choose(1);
        assertEquals(PICKUP + "Lat=19.4&Long=-99.1&Acc=5.0&Prob=gps", loaded());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // cancel returns true only for a task that is still scheduled, which proves the refresh
        // timer was set.
        assertTrue(main.firstUpdate.cancel());
    }

    @Test
    public void staleGpsTakesTheMoreAccurateFreshFixOrElsePlaceholdersAndASingleRequest() {
        // The GPS fix is 300 s old and so stale, and the fresh fixes compete on accuracy: passive
        // at 20 m beats network at 50 m.
        fix(LocationManager.GPS_PROVIDER, 19.1, 5f, 300_000);
        fix(LocationManager.NETWORK_PROVIDER, 19.2, 50f, 30_000);
        fix(LocationManager.PASSIVE_PROVIDER, 19.3, 20f, 30_000);
        openSaved();
        choose(1);
        assertEquals(PICKUP + "Lat=19.3&Long=-99.1&Acc=20.0&Prob=passive", loaded());

        // Now every fix is stale. The URL gets 0 coordinates, Double.MAX_VALUE accuracy and a null
        // provider, and GPS gets one single-update request.
        fix(LocationManager.NETWORK_PROVIDER, 19.2, 50f, 300_000);
        fix(LocationManager.PASSIVE_PROVIDER, 19.3, 20f, 300_000);
        choose(1);
        assertEquals(PICKUP + "Lat=0.0&Long=0.0&Acc=1.7976931348623157E308&Prob=null", loaded());
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .filter(request -> request.getMaxUpdates() == 1).count());
    }

    @Test
    public void refreshAsksForAFixAndRebuildsThePageWithIt() {
        fix(LocationManager.GPS_PROVIDER, 19.4, 5f, 30_000);
        openSaved();
        choose(1);
        // A newer fix, 1 s old, which Refresh must pick up.
        fix(LocationManager.GPS_PROVIDER, 19.5, 8f, 1_000);
        main.findViewById(R.id.btn_Refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PICKUP + "Lat=19.5&Long=-99.1&Acc=8.0&Prob=gps", loaded());
    }

    @Test
    public void pdfLinksOpenTheViewerAndDownloadWithTheSessionCookie() {
        openSaved();
        String[] pdfs = {SITE + "/app/Reporte.php?RIID=7&PDF=1", SITE + "/app/DownExtFile.php?EP=9"};
        // Each PDF link opens the downloads list first and then a PDF viewer on the same URL.
        for (String pdf : pdfs) {
            follow(pdf);
            assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(main).getNextStartedActivity().getAction());
            Intent viewer = shadowOf(main).getNextStartedActivity();
            assertEquals("application/pdf", viewer.getType());
            assertEquals(pdf, viewer.getDataString());
        }
        DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
        assertEquals(2, shadowOf(dm).getRequestCount());
        // Index 1 is the second request, the DownExtFile link.
        DownloadManager.Request request = shadowOf(dm).getRequest(1);
        assertEquals(pdfs[1], shadowOf(request).getUri().toString());
        assertEquals("NIDSession=tok1; NUID=alumno1; NAID=1", shadowOf(request).getRequestHeaders().get(0).second);
        // Following a PDF link finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aReportLoadsInPlaceAndBackShowsTheSectionAgain() {
        openSaved();
        follow(SITE + "/app/Album.php?EP=3");
        assertEquals(SITE + "/app/Album.php?EP=3", loaded());
        // The report flag is what makes Back show the section again.
        assertTrue(app.getReporte());
        assertTrue(viewer().getSettings().getBuiltInZoomControls());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SITE + "/app/index.php", loaded());
        // Back stayed in the app instead of closing it.
        assertFalse(main.isFinishing());
    }

    @Test
    public void pickupExceptionsStopTheUpdatesAndHideRefresh() {
        fix(LocationManager.GPS_PROVIDER, 19.4, 5f, 30_000);
        openSaved();
        choose(1);
        follow(SITE + "/app/StPickup_Exceptions.php");
        assertEquals(SITE + "/app/StPickup_Exceptions.php", loaded());
        // No provider has a listener left.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.btn_Refresh).getVisibility());
    }

    @Test
    public void aPageOutsideTheSchoolOpensInTheBrowser() {
        openSaved();
        follow("https://www.example.org/aviso.html");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/aviso.html", browser.getDataString());
        // The WebView keeps its page; only the browser intent went out.
        assertEquals(SITE + "/app/index.php", loaded());
    }

    @Test
    public void geolocationIsGrantedToSchoolPagesOnly() {
        openSaved();
        List<Boolean> answers = new ArrayList<>();
        // The school's host and the bare domain pass. A name that only ends in the domain is
        // refused, and so is one that only starts with it.
        for (String origin : new String[] {SITE, "https://nemaxonline.com", "https://xnemaxonline.com", "https://nemaxonline.com.example.org"})
            shadowOf(viewer()).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> answers.add(allow));
        assertEquals(List.of(true, true, false, false), answers);
    }
}
