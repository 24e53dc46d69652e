/*
 * Robolectric tests of LoginActivity. Each test builds a real activity, fills in or clicks its
 * views, and waits by idling the main looper while its requests go to the local SchoolServer over
 * HTTPS and the answers come back. Results are checked in Globales, in the "Cuentas" preferences
 * (slots of user, domn, token, NUID and NAID) and in the dialogs shown. Each test gets a fresh
 * application and fresh preferences, so any saved account is seeded inside the test. The static
 * screens list lets @After stop the animation timer of every activity built.
 */
package edu.mx.nemaxapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import nemaxonline.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Evaluated per test instance, after Robolectric has made that test's application.
     */
    private final Globales app = (Globales) RuntimeEnvironment.getApplication();
    private final SharedPreferences cuentas = app.getSharedPreferences("Cuentas", 0);
    /**
     * Static so that the static helpers can record every screen they build.
     */
    private static final List<LoginActivity> screens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Does nothing after the first test, since the server starts once per JVM.
        SchoolServer.start();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /** The loading animation ticks once more after it stops; no tick may reach the next test. */
    @After
    public void stopLoadingAnimations() {
        for (LoginActivity login : screens) {
            if (login.timer != null) login.timer.cancel();
        }
        screens.clear();
    }

    /**
     * Checks done first, so a condition that is already true returns at once. Otherwise it idles
     * the main looper to run callbacks posted back from worker threads, then sleeps 10 ms to let
     * those threads work. It fails after 20 s, measured on the monotonic nanoTime clock.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static LoginActivity fill(String user, String pass, int school) {
        // setup() runs create, start and resume, so the form is on screen before it is filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUser)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(pass);
        ((Spinner) login.findViewById(R.id.idSpinner)).setSelection(school);
        screens.add(login);
        return login;
    }

    private static String message() {
        // Reads the last dialog created, which is still the Play services one if no newer dialog
        // has appeared.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Logs in with Enviar, as "Agregar cuenta" does, and waits for both images. */
    private LoginActivity logIn(String user, String pass) throws InterruptedException {
        // Without this flag, a slot saved by an earlier logIn in the same test would send the new
        // screen straight to MainActivity.
        app.setAgregar(true);
        // School 0 is Colegio San Roberto, whose domain is sanroberto.
        LoginActivity login = fill(user, pass, 0);
        login.findViewById(R.id.btnLogin).performClick();
        // The images are fetched after the reply, so both files existing means the whole login has
        // finished.
        awaitImages(user);
        return login;
    }

    private void awaitImages(String user) throws InterruptedException {
        await(() -> new File(app.getFilesDir(), user + "Banner.png").exists()
                && new File(app.getFilesDir(), user + "Logo.png").exists());
    }

    @Test
    public void startShowsTheSchoolsAndHidesCancelarWithoutAnAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner schools = login.findViewById(R.id.idSpinner);
        assertEquals(2, schools.getCount());
        assertEquals("Colegio San Roberto", schools.getItemAtPosition(0));
        assertEquals("Colegio Ejemplo", schools.getItemAtPosition(1));
        assertEquals(View.GONE, login.findViewById(R.id.btnCancelar).getVisibility());
    }

    @Test
    public void pushRegistrationStoresTheTokenAndReachesTheScreen() throws Exception {
        // LocalBroadcastManager is a singleton that outlives each test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // An installed com.google.android.gms package makes the Play services check pass, so the
        // activity starts RegistrationIntentService.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // Runs the service body synchronously on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        // Delivers the local broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The "default" fallback would only come back if the key had never been written.
        assertNotEquals("default", cuentas.getString("GCMToken", "default"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertTrue(ShadowLog.getLogsForTag("GcmToken").stream()
                .anyMatch(log -> log.msg.equals(login.getString(R.string.gcm_send_message))));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndNoServiceStarts() {
        // No Play services package is installed here, so the error dialog shows and no service
        // starts.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void enviarLogsInSavesSlotOneAndTheImagesAndOpensMainActivity() throws Exception {
        LoginActivity login = logIn("alumno1", "clave1");
        assertEquals("alumno1", app.getUserName());
        assertEquals("sanroberto", app.getDominio());
        assertEquals(app.getToken(), cuentas.getString("token1", null));
        assertEquals("alumno1", cuentas.getString("user1", null));
        assertEquals("sanroberto", cuentas.getString("domn1", null));
        // NUID and NAID are stored just as the server sent them for this account.
        assertEquals("1001", cuentas.getString("NUID1", null));
        assertEquals("11", cuentas.getString("NAID1", null));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Gives the animation timer time for its last tick, which idle then runs, before checking
        // that the timer is cancelled.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The animation has stopped: its cancelled Timer takes no more tasks.
        assertThrows(IllegalStateException.class, () -> login.timer.schedule(new TimerTask() {
            public void run() {}
        }, 0));
    }

    @Test
    public void wrongPasswordOnDoneShowsTheErrorAndTheRetryGoesToTheSchoolNowChosen() throws Exception {
        // At school 0 alumno5's password does not match, so the first send fails; at school 1 the
        // same account logs in.
        LoginActivity login = fill("alumno5", "clave5", 0);
        EditText pass = login.findViewById(R.id.txtPassword);
        // Kept so that the wait below ends only when a newer dialog, the login error, appears.
        AlertDialog playServices = ShadowAlertDialog.getLatestAlertDialog();
        // The Done key submits the form as the login button does.
        pass.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != playServices);
        assertEquals("Usuario y/o password incorrecto", message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> login.timerActivo);

        ((Spinner) login.findViewById(R.id.idSpinner)).setSelection(1);
        pass.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitImages("alumno5");
        assertEquals("ejemplo", app.getDominio());
    }

    @Test
    public void anEmptyFieldOrASavedAccountIsRefusedWithoutARequest() {
        cuentas.edit().putString("user1", "alumno1").commit();
        app.setAgregar(true);
        // The fields are checked before the saved accounts, so this gives the empty-field message
        // even though alumno1 is saved.
        LoginActivity login = fill("alumno1", "", 0);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Debe llenar todos los campos", message());

        ((EditText) login.findViewById(R.id.txtPassword)).setText("clave1");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("La cuenta ya se encuentra registrada", message());
        // No loading started, which shows that no request was made.
        assertFalse(login.loginCargando);
    }

    @Test
    public void newAccountsShiftTheOlderOnesAndTheFourthDropsTheOldest() throws Exception {
        // Index 0 is unused, so tokens[i] belongs to alumno i.
        String[] tokens = new String[5];
        for (int i = 1; i <= 4; i++) {
            logIn("alumno" + i, "clave" + i);
            tokens[i] = app.getToken();
        }
        // Newest first: slot s holds alumno 5 - s, so slot 1 has alumno4 and slot 3 has alumno2,
        // while alumno1, the oldest, is gone.
        for (int slot = 1; slot <= 3; slot++) {
            int i = 5 - slot;
            assertEquals("alumno" + i, cuentas.getString("user" + slot, null));
            assertEquals("sanroberto", cuentas.getString("domn" + slot, null));
            assertEquals(tokens[i], cuentas.getString("token" + slot, null));
            assertEquals("100" + i, cuentas.getString("NUID" + slot, null));
            assertEquals("1" + i, cuentas.getString("NAID" + slot, null));
        }
    }

    @Test
    public void cancelarShowsWithASavedAccountAndOpensMainActivity() {
        // A saved account in slot 1 is what makes Cancelar visible.
        cuentas.edit().putString("user1", "alumno1").commit();
        app.setAgregar(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View cancelar = login.findViewById(R.id.btnCancelar);
        assertEquals(View.VISIBLE, cancelar.getVisibility());
        cancelar.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
