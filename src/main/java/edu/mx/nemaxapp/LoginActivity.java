/*
 * Runs the sign-in screen. Outside add-account mode, a saved slot-1 account is copied into
 * Globales and MainActivity starts. Enter or the send button checks the fields and rejects
 * usernames already saved. When the build serves several campuses, it picks a domain from the
 * spinner, starts a dot animation and posts the credentials and device data through a Volley
 * queue. The reply arrives in onSuccess, which fills Globales, shifts saved accounts down one
 * slot, stores the new one in slot 1, downloads two images to private files and opens
 * MainActivity. Errors show dialogs that either stop the animation or finish the activity.
 */
package edu.mx.nemaxapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity {
    /**
     * Last reply body from the auth request; it is set only inside the Volley response callback,
     * so it stays null until a reply has arrived.
     */
    String respuesta=null;
    SharedPreferences cuentas;
    EditText user;
    EditText pass;
    Button btnEnviar;
    Button btnCancelar;
    /**
     * Set true when a login request is sent and back to false on any reply or error; both the
     * Enter handler and the send button ignore input while it is true.
     */
    Boolean loginCargando = false;
    Timer timer;
    RequestQueue queue;

    /**
     * Read by each animation tick: false makes the next tick cancel the timer and flip this back
     * to true, so the following cargando() call animates again.
     */
    Boolean timerActivo = true;
    Boolean GcmToken = false;
    String NUID;
    String NAID;

    /**
     * The literal "multiple" means the user picks a campus from the spinner, and this field is
     * overwritten with the chosen domain before each request.
     */
    String domnName = BuildConfig.DOMAIN;
    /**
     * Animation phase 0, 1 or 2, giving one, two or three dots on the button; it is not reset
     * between runs, so a new run resumes where the last one stopped.
     */
    int cargando = 0;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final String TAG = "LoginActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // One queue serves both the login POST and the two image downloads.
        queue = Volley.newRequestQueue(this);
        cuentas = getSharedPreferences("Cuentas", Context.MODE_PRIVATE);
        String user1 = cuentas.getString("user1", "default");
        Globales gVars = ((Globales) getApplicationContext());

            // Any stored push token other than the "default" placeholder marks GcmToken true.
            if (!cuentas.getString("GCMToken", "default").equals("default")) {
                GcmToken = true;
            }
        Log.v("Package name:", getApplicationContext().getPackageName());
        //No login layout but register layout
        if(gVars.getAgregar() == null || gVars.getAgregar()==false) {
            // Runs only outside add-account mode, when Globales' add flag is null or false. A
            // saved slot-1 user is copied into Globales and MainActivity starts at once, but this
            // activity still goes on to build its layout below.
            if (!user1.equals("default")) { //User Already Logged In
                gVars.setUser(user1);
                gVars.setDominio(cuentas.getString("domn1", "default"));
                gVars.setToken(cuentas.getString("token1", "default"));
                gVars.setAgregar(false);
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }

            //Generate Push Notification Token
                mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.v("GcmToken", "\n\n\n\n 1 \n\n\n\n");
                        // Reads the sent flag from the default preferences and only logs which
                        // outcome was reported.
                        SharedPreferences sharedPreferences =
                                PreferenceManager.getDefaultSharedPreferences(context);
                        // Read from the default preferences rather than "Cuentas".
                        boolean sentToken = sharedPreferences
                                .getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false);
                        if (sentToken) {
                            Log.v("GcmToken", getString(R.string.gcm_send_message));
                        } else {
                            Log.v("GcmToken", getString(R.string.token_error_message));
                        }
                    }
                };

                // Registering BroadcastReceiver
                if (checkPlayServices()) {
                    // Registration starts only when the Play services check passes; otherwise
                    // checkPlayServices has already shown a dialog or logged, and login goes on
                    // without it.
                    Log.v("GcmToken", "checkPlayServices");
                    // Start IntentService to register this application with GCM.
                    Intent intent = new Intent(this, RegistrationIntentService.class);
                    startService(intent);
                }
        }
        //Switch Layout
        setContentView(R.layout.login_layout);
        btnEnviar = (Button) findViewById(R.id.btnLogin);
        btnCancelar = (Button) findViewById(R.id.btnCancelar);

        // With no saved account there is nothing to return to, so Cancel is hidden and, below,
        // never given a listener.
        if (user1.equals("default")) {
            btnCancelar.setVisibility(View.GONE);
        }

        if(domnName.equals("multiple")){
            List<String> spinnerArray =  new ArrayList<String>();

            // The domains array is laid out as follows: entry 0 holds a count N, entries 1..N are
            // the names shown in the spinner, and entries N+1..2N are the matching domains in the
            // same order.
            String[] campus = getResources().getStringArray(R.array.domains);
            // The bound is inclusive so all N names are added; e.g. N=3 copies entries 1, 2 and 3.
            for(int i = 1; i <= Integer.parseInt(campus[0]); i++){
                spinnerArray.add(campus[i]);
            }
            ArrayAdapter<String> idAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, spinnerArray);
            idAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner idSpinner = (Spinner)findViewById(R.id.idSpinner);
            idSpinner.setAdapter(idAdapter);
            idSpinner.setSelection(0);
        }
        else
            findViewById(R.id.idSpinner).setVisibility(View.INVISIBLE);
        //Asignacion de los EditText
        user = (EditText) findViewById(R.id.txtUser);
        pass = (EditText) findViewById(R.id.txtPassword);
        //onClick Listener
        btnEnviar.setOnClickListener(new buttonClickListener());
        // The same listener class serves both buttons and tells them apart by comparing the
        // clicked view with the two fields.
        if (!user1.equals("default")) {
            btnCancelar.setOnClickListener(new buttonClickListener());
        }

        // Must run after pass has been looked up, since it attaches the listener to that field.
        donePressed();
    }

    /**
     * Enqueues a form-encoded POST and returns at once; the reply is handled asynchronously by
     * onSuccess, so the returned value is respuesta as it stood when the request was queued.
     */
    public String loginRequest(String url) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        respuesta = response;
                        onSuccess(respuesta);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request with no network shows the connection dialog that closes
                        // the activity; with a network, it is reported as a wrong institution ID
                        // after the busy flag is cleared.
                        if(!isNetworkAvailable(getApplicationContext()))
                            cerrarApp();
                        else{
                            Log.v("Login", domnName);
                            loginCargando = false;
                            msgError(0);
                        }

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the fields are read at send
                // time, not when the request is created.
                String  usr = user.getText().toString();  //get Parameters
                String  psw = pass.getText().toString();
                Map<String, String>  params = new HashMap<String, String>();

                params.put("User", usr);
                params.put("Pass", psw);
                params.put("DeviceName", Build.MODEL);
                params.put("DeviceType", getDeviceName());
                params.put("OSVersion", "android:" + Build.VERSION.SDK_INT);
                // The platform's per-device ANDROID_ID is sent as VendorID; notificationToken is
                // always sent empty.
                params.put("VendorID", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("notificationToken", "");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }
        };
        queue.add(postRequest);
        return respuesta;

    }

    public void onSuccess(String respuesta){
        String[] arregloRespuesta = respuesta.split(System.getProperty("line.separator"));
        if(arregloRespuesta[0].equals("1")) { //If we received an answer call the values of the reply
            Globales gVars = ((Globales) getApplicationContext());
            gVars.setToken(arregloRespuesta[1]);
            gVars.setUser(user.getText().toString());
            gVars.setUrlActual(null);
            // domnName already holds the spinner choice made before the request, so the saved
            // domain matches the one that answered.
            gVars.setDominio(domnName);

            NUID = arregloRespuesta[2];
            NAID = arregloRespuesta[3];
            // NUID and NAID must be set before this call, since crearCuenta writes them from these
            // fields.
            loginCuentas(); //Save New Account

            loginCargando = false;
            // Stops the animation before leaving; the next timer tick then cancels the timer.
            detenerCargando();


            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else{
            loginCargando = false;
            msgError(1);
        }


    } //Check if everything is good

    @Override
    public void onBackPressed(){
        Globales gVars = ((Globales) getApplicationContext());
        gVars.setCerrar(true);
        finish();
    }

    /**
     * Keeps up to three accounts with slot 1 newest: the new login always goes into slot 1, and
     * existing accounts are shifted down first. Example with slots 1 and 2 full: 2 is copied to 3,
     * then 1 to 2, then slot 1 is overwritten, and whatever was in slot 3 is lost.
     */
    public void loginCuentas(){
        Globales gVars = ((Globales) getApplicationContext());
        cuentas = getSharedPreferences("Cuentas", Context.MODE_PRIVATE);
        if(cuentas.getString("user1", "default").equals("default")) {
            crearCuenta();
        }
        else{
            if(cuentas.getString("user2", "default").equals("default")){
                convertirCuentas("1", "2"); //Swap cuentas
                crearCuenta();

            }
            else {
                // Order matters: copying 1 to 2 first would overwrite slot 2 before it reached
                // slot 3, leaving two copies of slot 1.
                convertirCuentas("2", "3");
                convertirCuentas("1", "2");
                crearCuenta();
            }
        }
        gVars.setUrlActual(null);
    }

    /**
     * Copies all five keys of slot cuenta1 into slot cuenta2 and leaves the source keys in place
     * to be overwritten by the next write; missing source keys are stored as the "default"
     * placeholder.
     */
    public void convertirCuentas(String cuenta1, String cuenta2 ){
        // Swap cuentas
        cuentas = getSharedPreferences("Cuentas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cuentas.edit();
        editor.putString("user" + cuenta2, cuentas.getString("user" + cuenta1, "default"));
        editor.putString("domn" +  cuenta2, cuentas.getString("domn" + cuenta1, "default") );
        editor.putString("token" + cuenta2, cuentas.getString("token" + cuenta1, "default"));
        editor.putString("NUID" + cuenta2, cuentas.getString("NUID" + cuenta1, "default"));
        editor.putString("NAID" + cuenta2, cuentas.getString("NAID" + cuenta1, "default"));
        // commit writes synchronously, so the following copy or crearCuenta reads the updated
        // values.
        editor.commit();

    }

    /**
     * Writes the Globales user, domain and token plus NUID and NAID into slot 1, then queues two
     * image downloads whose files are named after the user. The editor is committed only after
     * both are queued, and the images are saved later in their callbacks.
     */
    public void crearCuenta(){
        Globales gVars = ((Globales) getApplicationContext());
        cuentas = getSharedPreferences("Cuentas", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cuentas.edit();
        editor.putString("user1", gVars.getUserName()); //Save user info
        editor.putString("domn1", gVars.getDominio());
        editor.putString("token1", gVars.getToken());

        editor.putString("NUID1", NUID); //Login Information
        editor.putString("NAID1", NAID);
        //Logo render
        cuentas = getSharedPreferences("Cuentas", Context.MODE_PRIVATE);
        // The BG=3 fetch is stored as the banner (tipo 1) and the plain one as the logo (tipo 2).
        String urlFoto =  "https://" + gVars.getDominio() + ".nemaxonline.com/Logo.php?BG=3";
        fetchBackgroundImage(urlFoto, 1); //Save background Photo
        urlFoto = "https://" + gVars.getDominio() +  ".nemaxonline.com/Logo.php";
        fetchBackgroundImage(urlFoto, 2);
        editor.commit();
    }

    /**
     * Shows a connection error whose OK button finishes the activity; it is used both for login
     * failures without a network and for any failed image download.
     */
    public void cerrarApp(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Checar conexion a internet");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog.show();
    }

    /**
     * True only when an active network exists and reports itself both connected and available; no
     * active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    public void msgError(int tipo){ //Display corresponding error message
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Error");
        //0 = ID checker, 1 = Password Checker, 2 = No data filled, 3 = Account already exists
        if(tipo == 0) {
            alertDialog.setMessage("ID de la institucion incorrecto");
        }
        if(tipo == 1)
            alertDialog.setMessage("Usuario y/o password incorrecto");
        if(tipo == 2)
            alertDialog.setMessage("Debe llenar todos los campos");
        if(tipo == 3)
            alertDialog.setMessage("La cuenta ya se encuentra registrada");
        // OK only stops the button animation, so the form stays open for another try. An unknown
        // tipo shows the dialog with a title and no message.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            detenerCargando();
                    }
                });
        alertDialog.show();
    }

    /**
     * Both fields must be non-empty; text made only of spaces counts as filled.
     */
    public boolean checarCampos(){ //No empty spaces
        if(!user.getText().toString().equals("") && !pass.getText().toString().equals(""))
            return true;
        return false;
    }

    /**
     * Returns false when the name equals a saved one. Slots are checked in order and the scan
     * stops at the first empty slot, matching how loginCuentas fills them from slot 1 down.
     */
    public boolean checarCuenta(String cuentaLogin){ //Compara el nombre de la cuenta que está tratando de entrar con las que ya se encuentran guardadas
        cuentas = getSharedPreferences("Cuentas", Context.MODE_PRIVATE);
        String user1 = cuentas.getString("user1", "default");
        if(!user1.equals("default")){
            if(user1.equals(cuentaLogin))
                return false;
            String user2 = cuentas.getString("user2", "default");
            if(!user2.equals("default")){
                if(user2.equals(cuentaLogin))
                    return false;
                String user3 = cuentas.getString("user3", "default");
                if(!user3.equals("default")){
                    if(user3.equals(cuentaLogin))
                        return false;
                }
            }
        }
        return  true;

    }

    public void donePressed(){ //Enter button on keyboard
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this fires on an Enter key event or on
                // IME_ACTION_DONE. Returning false lets the default handling continue.
                if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

                    // Returns false here too, so the key still gets the default editor handling
                    // while a login is running.
                    if(loginCargando) //se evita que el usuario le de enviar mas de una vez mientras el programa trata de hacer el Login
                        return false;
                    else{
                        if(checarCampos()) { //checamos que llenara todos los campos
                            if (checarCuenta(user.getText().toString())) {
                                if(BuildConfig.DOMAIN.equals("multiple")){
                                    String[] campus = getResources().getStringArray(R.array.domains);
                                    Spinner idSpinner = (Spinner) findViewById(R.id.idSpinner);
                                    // Picks the domain paired with the selected name. With N=2,
                                    // position 1 gives index 2+1+1=4.
                                    domnName = campus[(Integer.parseInt(campus[0])) + idSpinner.getSelectedItemPosition() + 1];
                                    Log.v("LoginCheck", domnName);
                                }
                                // The URL is built from a local copy of domnName taken at this
                                // point.
                                String dominio = domnName; //Condicion para cambiar el inicio de sesion en caso de timer muy lento
                                loginCargando = true;
                                cargando();
                               // The busy flag and animation are set before the request, so a
                               // second Enter during it is ignored.
                               loginRequest("https://" + dominio + ".nemaxonline.com/app/auth.php");
                            } else
                                msgError(3);

                        }
                        else{
                            msgError(2);
                        }
                    }

                }

                return false;
            }
        });
    }

    /**
     * Any touch that reaches the activity hides the soft keyboard; returning true marks the event
     * as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        return true;
    }

    /**
     * Sets the close flag and then ends the whole process with System.exit, so everything held in
     * Globales is gone once this activity is destroyed.
     */
    @Override
    protected void onDestroy(){
        Globales gVars = ((Globales) getApplicationContext());
        gVars.setCerrar(true);
        super.onDestroy();
        finish();
        System.exit(0);
    }
    /**
     * Queues an image download scaled to at most 256 by 88 pixels; tipo 1 saves it as
     * <user>Banner.png and tipo 2 as <user>Logo.png, and any other tipo discards it. The user name
     * is read from Globales when the reply arrives.
     */
    public void fetchBackgroundImage(String url, final int tipo) {
        ImageRequest imgRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response ) {
                        if (tipo == 1) {
                            Globales gVars = ((Globales) getApplicationContext());
                            saveImage(getApplicationContext(), response, gVars.getUserName() + "Banner", "png");
                        }
                        else if (tipo == 2){
                            Globales gVars = ((Globales) getApplicationContext());
                            saveImage(getApplicationContext(), response, gVars.getUserName() + "Logo", "png");
                        }

                    }
                }, 256, 88,null,
                new Response.ErrorListener() {
                    // Any image failure shows the connection dialog, which finishes the activity
                    // on OK.
                    public void onErrorResponse(VolleyError error) {
                        cerrarApp();
                    }
                });
        queue.add(imgRequest);
    }
    /**
     * Appends the extension to the name and replaces any file of that name in private storage; the
     * data is always PNG at quality 100 whatever the extension. Write errors are only printed.
     */
    public void saveImage(Context context,Bitmap b,String name,String extension){
        name = name+"."+extension;
        FileOutputStream out;
        try {
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: manufacturer "maker" with model "maker X1" gives "Maker X1", and with model "X1"
     * gives "Maker X1" too.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Uppercases only the first character and leaves the rest; null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Starts a timer that after 100 ms, and then every 100 ms, posts a frame to the UI thread,
     * cycling the send button through one, two and three dots until detenerCargando clears
     * timerActivo.
     */
    public void cargando(){
        timer = new Timer();
        TimerTask myTask = new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (timerActivo) {
                            Button login = (Button) findViewById(R.id.btnLogin);
                            if (cargando == 0) {
                                login.setText("Cargando \n" + ".");
                                cargando++;
                            } else if (cargando == 1) {
                                login.setText("Cargando \n" + ". .");
                                cargando++;
                            } else {
                                login.setText("Cargando \n" + ". . .");
                                cargando = 0;
                            }
                        }
                        else{
                            // The cancel happens on the tick after the stop, and timerActivo is
                            // reset here so the next cargando() call animates.
                            timer.cancel();
                            timerActivo = true;
                        }
                    }
                });
            };
        };
        timer.schedule(myTask,100, 100);
    }
    /**
     * Sets the button text straight away, since the timer stops only on its next tick.
     */
    public void detenerCargando(){
        timerActivo=false;
        Button login = (Button) findViewById(R.id.btnLogin);
        login.setText("Enviar");
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so completion broadcasts sent while paused are not
        // delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }
    /**
     * Returns true only when Play services is ready. Otherwise it shows the platform's repair
     * dialog when the error can be resolved by the user, or logs when it cannot, and returns
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.v(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    private class buttonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v){
            // Cancel opens MainActivity without touching Globales or the saved preferences.
            if(v == btnCancelar) { //Action if the cancel button is pressed
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            }
            else if(v == btnEnviar){ //Action if the Enviar button is pressed
               if(loginCargando) //se evita que el usuario le de enviar mas de una vez mientras el programa trata de hacer el Login
                   return;
                else{
                   if(checarCampos()) { //checamos que llenara todos los campos
                       if (checarCuenta(user.getText().toString())) {
                           Spinner idSpinner = (Spinner)findViewById(R.id.idSpinner);
                           String[] campus = getResources().getStringArray(R.array.domains);
                           Log.v("Spinner", Integer.toString(idSpinner.getSelectedItemPosition()) + " ");
                           // Maps the spinner index to its domain entry; e.g. N=3 and position 2
                           // give 3+2+1=6, the last of the seven entries.
                           if(BuildConfig.DOMAIN.equals("multiple")){
                               domnName = campus[(Integer.parseInt(campus[0])) + idSpinner.getSelectedItemPosition() + 1];
                               Log.v("LoginCheck", domnName);

                           }
                           String dominio = domnName; //Condicion para cambiar el inicio de sesion
                           Log.v("Login", dominio);//en caso de timer muy lento
                           loginCargando = true;
                           cargando();
                           // Same flow as the Enter key: busy flag, animation, then the request.
                           loginRequest("https://" + dominio + ".nemaxonline.com/app/auth.php");
                       } else
                           msgError(3);

                   }
                   else{
                       msgError(2);
                   }
               }

            }

        }



    }
}
