/*
 * Shows the app's web pages inside a WebView, using the domain and page path held in the shared
 * Globales application object. When the page is the pickup page, it checks the device's location
 * providers, picks a recent last-known fix, and adds its coordinates to the page URL. Link taps
 * are routed through a custom WebViewClient: it opens PDFs and downloads, switches zoom and the
 * report flag on site pages, and sends other hosts to an external browser. The Refresh button
 * detaches and reattaches the fragment, so onCreateView runs again and rebuilds the URL with a new
 * fix.
 */
package edu.mx.nemaxapp;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.Locale;

public class browserFragment extends Fragment {
	
	/**
	 * Made visible only on the pickup page; buttonClickListener compares the clicked view against
	 * this field, so it must be assigned before the listener is attached.
	 */
	Button btn_Refresh;
	/**
	 * Set true only when onCreateView is building the pickup page, and false for every other page.
	 */
	boolean pickUp;
	/**
	 * Age limit in milliseconds (120000 ms = two minutes); a last-known fix counts as fresh only
	 * when its age is strictly below this.
	 */
	static final int minReqTime = 120000;
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
	    
		//Definicion del objeto lat y long que sera homologado globalmente
		double longitude=0; 
		// These defaults reach the URL unchanged when both providers are off: coordinates 0,
		// accuracy Double.MAX_VALUE, and the provider left empty.
		double latitude=0; 
		double accuracy= Double.MAX_VALUE;
		String provider="";
		
		//Se reciben los valores globales
		final Globales gVars = ((Globales)getActivity().getApplicationContext());
		// The flag is cleared each time the view is built; shouldOverrideUrlLoading later sets it
		// per page that is navigated to.
		gVars.setReporte(false);
		
		final View rootview = inflater.inflate(R.layout.fragment_browser, container, false);
        final WebView viewer = (WebView) rootview.findViewById(R.id.webview);
        btn_Refresh = (Button) rootview.findViewById(R.id.btn_Refresh);
        btn_Refresh.setVisibility(View.GONE);
        
        
        //Mostrar el Boton de Refresh a traves del URL
        if(gVars.getUrlActual().equals("/app/StPickup.php")){
        	
        	// Pickup branch: the location work below runs only for this exact path.
        	pickUp = true;
        	
        	((MainActivity) getActivity()).cancelFirstUpdate();
        	
        	// The button rebuilds the fragment through refreshFragment, which runs this whole
        	// location lookup again.
        	btn_Refresh.setVisibility(View.VISIBLE);
        	btn_Refresh.setOnClickListener(new buttonClickListener());
            
            //Variables de control
           	boolean gps_enabled = false;
           	boolean network_enabled = false;
            
            //Istancia del objeto de tipo LocationManager
            LocationManager lm = (LocationManager)getActivity().getSystemService(getActivity().getApplicationContext().LOCATION_SERVICE);
            
            //Validadcion del estado del GPS y Network 
            try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch (Exception ex){}
            // A failed provider check is swallowed, so that provider is treated as disabled.
            try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch (Exception ex){}
            
            //Alerta de GPS apagado.
            if(gps_enabled==false && network_enabled==false){
            	
            	// With both providers off, no fix is looked up; the page still loads with the
            	// default values, behind the dialog.
            	Log.v("LocationAlert","Not enabled");
            	
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("El servicio de Recoger requiere que la ubicacion del dispositivo se encuentre activada. ¿Desea Activarlo?");
                dialog.setPositiveButton("Activar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(myIntent);
                    }
                });
                dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Declining leaves the screen through the activity's back handling.
                        callParentMethod();
                    }
                });
                dialog.show();
            
            }else{
            	
            	//Inicia las actualizaciones de ubicacion
            	((MainActivity) getActivity()).firstLocationUpdates();
            	
            	//Posibles situaciones del estado del GPS y Network------------------------
	            Location finalLocation;
	            
	            long gpsTime;
	            long netTime;
	            long psvTime;
	            
	            // The eight branches are chosen by which of the three last-known fixes are null,
	            // and their order matters: each later test only separates the cases that the
	            // earlier ones have not already caught, and the final else means all three exist.
	            if(
	            		(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null)&&
	            		(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)==null)&&
	            		(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)==null)
	            		
	            	){
	            	
	            		Log.v("IF TEST ","1");
	            		finalLocation = null;
	            		
	            }else if ( 
	            		(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null)&&
	            		(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)==null)
	            		)
	            {
	            	Log.v("IF TEST ","2");
	            	// Only the passive fix exists; passing Long.MAX_VALUE as the network age makes
	            	// getBestLocation treat network as stale, so only the passive age decides.
	            	if(getBestLocation(Long.MAX_VALUE, System.currentTimeMillis()-lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getTime())!=null){
	            	
	            		finalLocation = getBestLocation(Long.MAX_VALUE, System.currentTimeMillis()-lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getTime());
	            	
	            	}else{
	            	
	            		finalLocation = null;
	            	
	            	}
	            	
	            }else if (
	            		(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null)&&
	            		(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)==null)
	            		)
	            	{
	            	Log.v("IF TEST ","3");
	            	// Only the network fix exists; the passive age is set to Long.MAX_VALUE so
	            	// only the network fix can be returned.
	            	if(getBestLocation(System.currentTimeMillis()-lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime(), Long.MAX_VALUE)!=null){
	            	
	            		finalLocation = getBestLocation(System.currentTimeMillis()-lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime(), Long.MAX_VALUE);
	            	
	            	}else{
	            	
	            		finalLocation = null;
	            	
	            	}
	            	
	            }else if (
	            		(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)==null)&&
	            		(lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)==null)
	            		)
	            	{
	            	Log.v("IF TEST ","4");
	            	// Only a GPS fix exists; it is used as is when younger than two minutes, with
	            	// no accuracy check, and otherwise no fix is used.
	            	if(System.currentTimeMillis()-lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime() < minReqTime ){
	            	
	            		finalLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            	
	            	}else{
	            	
	            		finalLocation = null;
	            	
	            	}
	            	
	            }else if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null)
	            	{
	            	Log.v("IF TEST ","5");
	            	// No GPS fix: the two ages go to getBestLocation, which picks a fresh one or
	            	// compares accuracy when both are fresh.
	            	netTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
	            	psvTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getTime();
	            	
	            	Log.v("Opcion 5","netTime: "+netTime+" , psvTime: "+psvTime);
	            	
	            	finalLocation = getBestLocation(netTime,psvTime);
	            	
	            }else if (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)==null)
	            	{
	            	Log.v("IF TEST ","6");
	            	gpsTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
	            	psvTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getTime();
	            	
	            	// A fresh GPS fix always wins over the others, whatever their accuracy;
	            	// otherwise only the passive fix is considered.
	            	if(gpsTime < minReqTime){
	            	
	            		finalLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            	
	            	}else{
	            	
	            		finalLocation = getBestLocation(Long.MAX_VALUE,psvTime);
	            	
	            	}
	            	
	            }else if (lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)==null)
	            	{
	            	Log.v("IF TEST ","7");
	            	gpsTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
	            	netTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
	            	
	            	if(gpsTime < minReqTime){
	            	
	            		finalLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            	
	            	}else{
	            	
	            		// GPS is stale, so only the network fix is considered, because the missing
	            		// passive fix is given an infinite age.
	            		finalLocation = getBestLocation(netTime, Long.MAX_VALUE);
	            	
	            	}
	            	
	            }else
	            {
	            	Log.v("IF TEST ","8");
	            	gpsTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getTime();
	            	netTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getTime();
	            	psvTime = System.currentTimeMillis() - lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getTime();
	            	
	            	// Example: gpsTime 150000 is not below 120000, so it falls through; with
	            	// netTime 30000 and psvTime 90000 both fresh, getBestLocation returns
	            	// whichever has the smaller accuracy value.
	            	if(gpsTime < minReqTime){
	            	
	            		finalLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            	
	            	}else{
	            	
	            		finalLocation = getBestLocation(netTime, psvTime);
	            	
	            	}
	            	
	            }
	            //---------------------------------------------------------------------------------------
	            
	            //Si alguna locacion es valida se realiza la acción
	            if (finalLocation==null){
	            	
	            	// The literal string "null" is sent as the provider, and MainActivity is asked
	            	// for a single fix, which a later refresh can pick up.
	            	provider = "null";
	            	longitude = 0;
                	latitude = 0;
	            	accuracy=Double.MAX_VALUE;
	            	
	            	//Si no se encontró alguna ubicación valida o fresca realiza una por método interno
	            	((MainActivity) getActivity()).singleLocationRequest();
	            	
	            }else{
 	                
	            	// getAccuracy returns a float in meters, widened here to double for the URL.
	            	provider=finalLocation.getProvider();
	                longitude = finalLocation.getLongitude(); 
	            	latitude = finalLocation.getLatitude();
	            	accuracy= finalLocation.getAccuracy();
	            	
	            }
            }
            
        }else{
        
        	pickUp = false;
        }
        
        WebSettings webSettings = viewer.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        // WebView keeps its geolocation permission data under the app's private files directory.
        webSettings.setGeolocationDatabasePath(getActivity().getApplicationContext().getFilesDir().getPath()); 
        viewer.getSettings().setLoadWithOverviewMode(true); 
        viewer.getSettings().setUseWideViewPort(true); 
        String urlTemp;
        
        if(gVars.getUrlActual().equals("/app/StPickup.php")){
        
        	//Adecuacion del URL a las variables globales
        	urlTemp = gVars.getUrlActual()+"?"+"Lat="+latitude+"&"+"Long="+longitude+"&"+"Acc="+accuracy+"&"+"Prob="+provider;
            
        }else{
        
            urlTemp = gVars.getUrlActual();
        
        }
        
        String url = "https://"+gVars.getDominio()+".nemaxonline.com"+urlTemp;
        Log.v("LocationTest","URLFinal: "+urlTemp );
        
        // With no connected network, nothing is loaded, and the loading GIF stays visible because
        // onPageFinished never fires.
        if(isNetworkAvailable(getActivity().getApplicationContext()))
        viewer.loadUrl(url);
        
        //GIF-----------------------------------------------------------------------------------------------
        final WebView gif = (WebView) rootview.findViewById(R.id.webviewGif);
        WebSettings settings = gif.getSettings();
        settings.setUseWideViewPort(true); 
        settings.setLoadWithOverviewMode(true);
        // The GIF overlay is loaded from the app's assets and hidden by onPageFinished.
        gif.loadUrl("file:///android_asset/loadingPrueba.gif");
        gif.setBackgroundColor(Color.TRANSPARENT);
		//--------------------------------------------------------------------------------------------------
        
        viewer.setWebChromeClient(new GeoWebChromeClient());

        viewer.setWebViewClient(new WebViewClient(){
    
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		// The view is looked up again from rootview instead of capturing the outer gif
        		// variable.
        		WebView gif = (WebView) rootview.findViewById(R.id.webviewGif);
        		gif.setVisibility(View.GONE);
        	}
        	
            // Always returns true, so the WebView never navigates on its own: each site branch
            // calls view.loadUrl itself, and the others hand the URL to another app.
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
            	
            	SharedPreferences cuentas;
				cuentas = getActivity().getSharedPreferences("Cuentas",getActivity().MODE_PRIVATE);
            	Log.v("urlGaleria",url);
                
            	// This test must come before the RIID branch below, because a URL with RIID and
            	// PDF=1 would also match that branch.
            	if(isNemaxUrl(url) && ((url.contains("RIID") && url.contains("PDF=1"))||(url.contains("DownExtFile.php?EP=")))){
                	Log.v("urlGaleria","1");
                	
                	
                	Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "application/pdf");
                    
                    // If no PDF viewer is installed, the exception is swallowed and the download
                    // below still runs.
                    try {
                    	
                    	view.getContext().startActivity(intent);
                    	
                    } catch (ActivityNotFoundException e) {

            		}
                    
                    //Creando Descargas
                    DownloadManager dm = (DownloadManager) getActivity().getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The session values saved in the "Cuentas" preferences are sent as a Cookie
                    // header so the download request carries the user's session; missing keys fall
                    // back to "default".
                    String cookie="NIDSession="+cuentas.getString("token1", "default")+"; NUID="+cuentas.getString("user1", "default")+"; NAID=1";
                    request.addRequestHeader("Cookie", cookie);
                    dm.enqueue(request);
                    
                    Intent i = new Intent();
	                i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
	                startActivity(i);
	                
	                // After the viewer, the download and the downloads list have been started,
	                // this screen is left.
	                getActivity().onBackPressed();
                    
                }else if(isNemaxUrl(url) && ((url.contains("RIID"))||(url.contains("Album.php?EP=")))){
                	Log.v("urlGaleria","2");
                	gVars.setReporte(true);
                	viewer.getSettings().setBuiltInZoomControls(true); 
                	view.loadUrl(url);
                
                }else if(isNemaxUrl(url) && url.contains("/app/StPickup_Exceptions.php")){
                	Log.v("urlGaleria","2");
                	((MainActivity) getActivity()).stopLocationUpdates();
                	gVars.setReporte(true);
                	btn_Refresh.setVisibility(View.GONE);
                	view.loadUrl(url);
                	
                }else if (!isNemaxUrl(url)) {
                	
                	Log.v("urlGaleria","3");
	                
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                
	                startActivity(browserIntent);
	            
                }else{
                	
                	// Other site pages clear the report flag and turn zoom controls off again.
                	Log.v("urlGaleria","4");
                	
                	gVars.setReporte(false);
                	viewer.getSettings().setBuiltInZoomControls(false); 
                	view.loadUrl(url);
                
                }
            	
            	return true;
    
            }
    
        });
    
        return rootview;
    
    }
	
	public void callParentMethod() {
        getActivity().onBackPressed();
        return;
    }

	//Función para evaluar la accesibilidad a la red
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
	    
	}
	
	/**
	 * Matches only the exact host or a subdomain; the leading dot in ".nemaxonline.com" stops a
	 * host like "xnemaxonline.com" from matching, and a null URL or host gives false.
	 */
	private static boolean isNemaxUrl(String url) {
		if (url == null) return false;
		String host = Uri.parse(url).getHost();
		if (host == null) return false;
		host = host.toLowerCase(Locale.US);
		return host.equals("nemaxonline.com") || host.endsWith(".nemaxonline.com");
	}
	
	public class GeoWebChromeClient extends WebChromeClient {
		
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants geolocation only to site origins, and the false third argument keeps the
            // answer from being remembered.
            callback.invoke(origin, isNemaxUrl(origin), false);
            
        }
        
    }
    

	/**
	 * The timers are reset to now before the fragment is rebuilt, so the new onCreateView runs
	 * after the new fix has been requested.
	 */
	public void refreshFragment() {
        
		//Solicitud de ubicacion y reinicio de los timers
		((MainActivity) getActivity()).singleLocationRequest();
		((MainActivity) getActivity()).setTimers(System.currentTimeMillis());
		
		//Refresco del Fragmento
		Fragment cf = getActivity().getFragmentManager().findFragmentById(R.id.frame_container);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Detaching and reattaching the fragment in frame_container destroys and recreates its
		// view, so onCreateView runs again.
		ft.detach(cf).attach(cf).commit();
        
        
    }
	
	/**
	 * Ages are in milliseconds; a caller passes Long.MAX_VALUE to mark a source as absent, and the
	 * caller must make sure every source given a real age has a non-null last-known fix, since
	 * that fix is fetched again here.
	 */
	public Location getBestLocation(long timeNET, long timePSV){
		
		
		Location bestLocation;
		LocationManager lm = (LocationManager)getActivity().getSystemService(getActivity().getApplicationContext().LOCATION_SERVICE);
		
		if(timeNET<minReqTime && timePSV<minReqTime){
			
			// Both are fresh, so the smaller accuracy radius wins and a tie goes to network; e.g.
			// 20 m beats 35 m.
			if(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER).getAccuracy()<=lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER).getAccuracy()){
				
				bestLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				
			}else{
				
				bestLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			
			}
		
		}else if(timeNET<minReqTime){
			
			bestLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		
		}else if(timePSV<minReqTime){
			
			bestLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		
		}else{
			
			// Neither source is younger than two minutes, so the caller receives null.
			bestLocation = null;
		
		}
		
		return bestLocation;
		
	}
	
	private class buttonClickListener implements View.OnClickListener {
		 
		    @Override
		    public void onClick(View v) {
		 
		        // The listener is attached only to the Refresh button, but it still checks the
		        // view before it rebuilds the fragment.
		        if(v==btn_Refresh){
		            
		        	refreshFragment();
		        }
		 
		    }
		 
	}
    
}
