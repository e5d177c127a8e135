/*
 * The map screen and main menu, which also publishes the static chat adapter and settings that the
 * other screens read. onCreate checks for a network, lays out the map with a banner ad, and pads
 * the map above the ad once the ad has a height. On every start it makes sure an XMPP login
 * exists. It either creates an account with generated credentials and records them in a file, or
 * rebuilds them from that file. It then listens for XMPP broadcasts and binds MainService. onStop
 * undoes both the listening and the binding.
 */
package com.briveza.truckstop;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.briveza.truckstop.view.LocationViewers;
import com.briveza.truckstop.view.MyMapView;
import com.briveza.truckstop.xmpp.DiscussArrayAdapter;
import com.briveza.xmpp.MainService;
import com.briveza.xmpp.SettingsManager;
import com.briveza.xmpp.XmppAccountManager;
import com.briveza.xmpp.XmppManager;
import com.almeren.client.android.persistent.PlacedAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends SherlockMapActivity {
	
	/**
	 * Set only while bound and connected: from onServiceConnected until a disconnect or until
	 * onStop unbinds.
	 */
	protected MainService mMainService;
	/**
	 * The name of the file in the app's files directory that holds the generated credentials.
	 */
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * Created in onCreate and read by ChatActivity, so the chat history lives as long as this
	 * activity's process.
	 */
	public static DiscussArrayAdapter adapter = null;
	/**
	 * Set in onStart; LoginActivity, ChatActivity and the menu handlers all read this static.
	 */
	public static SettingsManager mSettings = null; 
	
	private AlertDialog alert;
	/**
	 * True only after bindService succeeded, so onStart binds once and onStop unbinds only what
	 * was bound.
	 */
	private boolean mBound = false;
	
	/**
	 * Registered in onStart and unregistered in onStop; the presence branch reads the broadcast's
	 * extras, with state defaulting to 5 when the extra is missing.
	 */
	private BroadcastReceiver mXmppreceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals("com.briveza.xmpp.action.XMPP.PRESENCE_CHANGED")){
	            int state = intent.getIntExtra("state", 5);
	            String userId = intent.getStringExtra("userid");
	            String fullId = intent.getStringExtra("fullid");
	            String name = intent.getStringExtra("name");
	            String status = intent.getStringExtra("status");
	        }
	        else if (action.equals("com.briveza.xmpp.action.XMPP.CONNECTION_CHANGED")) {
	        }
	    }
	};
	
	private ServiceConnection mMainServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e("briveza","MainService connected");
            // The binder is cast to MainService.LocalBinder to reach the service object directly.
            MainService.LocalBinder binder =(MainService.LocalBinder) service;
            mMainService = binder.getService();
            mMainService.updateBuddies();

            // Starting the service as well as binding it keeps it running after onStop unbinds.
            Intent intent = new Intent("com.briveza.xmpp.action.CONNECT");
            startService(intent);
            
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e("briveza","MainService disconnected");
            // The binding stays, and Android connects it again.
            mMainService = null;
        }
    };

	@Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this search instead of the intent that first
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
    /** 
     * Forces the overflow menu by clearing the permanent menu key flag.
     */  
    private void getOverflowMenu() {  
        try {  
            ViewConfiguration config = ViewConfiguration.get(this);  
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");  
            if(menuKeyField != null) {  
                menuKeyField.setAccessible(true);  
                menuKeyField.setBoolean(config, false);  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }  

    private void handleIntent(Intent intent){
    	Log.e("briveza", intent.getAction());
        // Only the first geocoder match is used. Coordinates become microdegrees, e.g. latitude
        // 48.5 gives 48500000. With no match, get(0) throws and the catch leaves the map where it
        // was.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

        	MyMapView mapView = LocationViewers.mapView;
        
            Geocoder g = new Geocoder(this.getBaseContext(), Locale.getDefault());
          
            try {
            	Address addr = g.getFromLocationName(query, 1).get(0);
            	if(mapView != null){
	            	GeoPoint gp = new GeoPoint((int)(addr.getLatitude() * 1e6), (int)(addr.getLongitude() * 1e6));
	            	mapView.getController().animateTo(gp);
            	}
            } catch (Exception e) {
            }
        }      		

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
         case R.id.menu_search:
               onSearchRequested();
               break;               
         case R.id.menu_report:
        	 	Bundle bundle = new Bundle();
        	 	// These menu items pass the stored login as "myid", which may be null; only the
        	 	// chat item substitutes "Anonymous".
        	 	bundle.putString("myid",mSettings.getLogin());
 			    Intent intent = new Intent(this,SubmitActivity.class);
 			    intent.putExtras(bundle);
 			    startActivity(intent);
        	 	break;
         case R.id.menu_login:
        	 	Bundle bundle1 = new Bundle();
        	 	bundle1.putString("myid",mSettings.getLogin());
 			    Intent intent1 = new Intent(this,LoginActivity.class);
 			    intent1.putExtras(bundle1);
 			    startActivity(intent1);
 			    break;
         case R.id.menu_chat:
        	 	Bundle bundle2 = new Bundle();
        	 	if(mSettings.getLogin() != null){
        	 		bundle2.putString("myid",mSettings.getLogin());
        	 	}else{
        	 		bundle2.putString("myid","Anonymous");
        	 	}
 			    Intent intent2 = new Intent(this,ChatActivity.class);
 			    intent2.putExtras(bundle2);
 			    startActivity(intent2);
 			    break;
         case R.id.menu_register:
        	 	Bundle bundle3 = new Bundle();
        	 	bundle3.putString("myid",mSettings.getLogin());
 			    Intent intent3 = new Intent(this,RegisterActivity.class);
 			    intent3.putExtras(bundle3);
 			    startActivity(intent3);
 			    break;
         case R.id.menu_logout:
				// Logout goes through the XmppManager singleton, which is fetched with this
				// activity as its context.
				XmppManager xmppManager = XmppManager.getInstance(this);
				xmppManager.logout();
         		break;
         case R.id.menu_about:             
        	 TextView message = new TextView(this);

        	 // Linkify marks the web addresses in the text, and LinkMovementMethod makes them
        	 // tappable inside the dialog.
        	 final SpannableString s = new SpannableString("This application provides Placed, Inc. with aggregated device data, including location, for the purposes of market research. \nTerms of Service: http://www.almeren.com/terms-of-service \nPrivacy Policy: http://www.almeren.com/privacy-policy \n");
        	 Linkify.addLinks(s, Linkify.WEB_URLS); 

        	 message.setText(s);
        	 message.setMovementMethod(LinkMovementMethod.getInstance());         
        	 new AlertDialog.Builder(this)
        	 .setTitle("About")
        	 .setView(message)
        	 .setPositiveButton("OK",
        			 new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface arg0, int arg1) {
        		 }
        	 })
        	 .setOnCancelListener(
        			 new DialogInterface.OnCancelListener() {
        				 public void onCancel(DialogInterface arg0) {
        				 } 
        			 })
        			 .show();
         		break;
         default:
               return super.onOptionsItemSelected(item);
         }
         return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
         // Returning true lets the menu show each time it is opened.
         return true;
    }
    
    /**
     * Reads the whole file into one string using the platform default charset; it yields the
     * stored "password part:name part" text.
     */
    private String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

	@Override
	public void onStart(){
		super.onStart();
		Log.d("briveza","MainActivity: onSart()");		
    	mSettings = SettingsManager.getSettingsManager(this);
        

        
        String login = mSettings.getLogin();
        String password = mSettings.getPassword();
        
		// Account setup runs only when no login is stored; with a saved login this whole block is
		// skipped.
		if(login == null){
		    String servername="chat.example";
		    String id = null;
		    String myid = null;
		    String mypassword = null;
		    
		    File installation = new File(getApplicationContext().getFilesDir(), INSTALLATION);

		    try {
		        if (!installation.exists()) {
		            id = UUID.randomUUID().toString();

		            // Gives a six-digit number from 100000 to 999999, used as the name suffix.
		            int random = (int) (Math.random() * 900000 + 100000);
		            
		            myid = "Trucker"+Integer.toString(random);
		            mypassword = "RU-"+id;

		            Map<String, String> regmsg = null;
		            
		            // There are seven attempts in all: after each failure, retry is compared
		            // before it is increased, so the seventh failure throws. For example, a start
		            // of 123456 tries Trucker123456 through Trucker123462. The throw lands in the
		            // catch below, which clears id.
		            int retry=0;
		            
		            // Retries with the next number while account creation fails
		            while ( XmppAccountManager.tryToCreateAccount(myid, servername, mypassword, regmsg) == null){
		            	if(retry > 5){
		            		Log.e("XMPPClient-33",myid);
		            		throw new RuntimeException();
		            	}
		            	retry++;
		            	random++;
		            	myid = "Trucker"+Integer.toString(random);
		            	Log.e("XMPPClient-33",myid);
		            }
		            
		            // Produces the "uuid:number" layout that the split below expects, and keeps it in
		            // the installation file, from which a later start can rebuild the account.
		            id = id+":"+Integer.toString(random);
		            // The file is written only after an account was created, so a failed run
		            // leaves no file behind.
		            FileOutputStream out = new FileOutputStream(installation);
		            out.write(id.getBytes());
		            out.close();
		            
		        }else{
		        	
		            // On later starts, the text stored by the first run is reused as it is.
		            id = readInstallationFile(installation);
		            Log.i("XMPPClient-ii","sID="+id);

		        }
		    } catch (Exception e) {
		        Log.e("XMPPClient-ii","exception");
		        // Nothing is stored, so the next start tries again.
		        id=null;
		    }

		    // Split at the last colon: st[0] is the password part, which may hold colons, and st[1]
		    // is either the generated number or a stored name.
		    if(id != null){
		    // The regex matches only the last colon. "uuid:123456" gives ["uuid", "123456"], so
		    // the name is Trucker123456 and the password is RU-uuid. "pw:bob" gives the name bob
		    // and the password pw. An empty name part also counts as numeric.
		    String[] st = id.split(":(?=[^:]*$)");
		    
		    if(st[1].matches("[0-9]*")){
		        myid = "Trucker"+st[1];
		        mypassword = "RU-"+st[0];		    	
		    }else{
		    	myid = st[1];
		    	mypassword = st[0];
		    }

		    // The name is turned into a full address on the fixed chat domain and saved as both
		    // the login and the account address.
		    XmppAccountManager.savePreferences(myid+"@chat.example",
					mypassword, myid+"@chat.example",mSettings);
		    }
		}
		
		// The same two action strings are tested in mXmppreceiver.onReceive.
		IntentFilter intentFilter = new IntentFilter("com.briveza.xmpp.action.XMPP.PRESENCE_CHANGED");
		intentFilter.addAction("com.briveza.xmpp.action.XMPP.CONNECTION_CHANGED");
		registerReceiver(mXmppreceiver, intentFilter);

		// Binds only when not bound yet; BIND_AUTO_CREATE creates the service if needed.
		if (!mBound) {
            Intent intent = new Intent("com.briveza.xmpp.action.CONNECT");
            // mBound takes the result of bindService, so a failed bind is tried again on the next
            // onStart.
            boolean success = mBound = bindService(intent, mMainServiceConnection, Context.BIND_AUTO_CREATE);
            if (success) {
                Log.e("briveza","bound");
            }
        }
		
	}
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

      
             // A new adapter replaces the static one on each onCreate, and ChatActivity picks up
             // whichever is current.
             adapter = new DiscussArrayAdapter(getApplicationContext(),
                     R.layout.listitem_discuss);
     	
	
             
             AlertDialog.Builder builder = new AlertDialog.Builder(this);

             // Without an active network only this dialog is shown, and both OK and cancel end the
             // process.
             if(!isNetworkAvailable()){
           		 builder.setTitle("Internet Connection Failed")
        
                 .setMessage("Please check your internet connection.")
                 .setPositiveButton("OK", new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						System.exit(0);
 					}
 				})
                 .setOnCancelListener(new DialogInterface.OnCancelListener() {
 					@Override
 					public void onCancel(DialogInterface dialog) {
 						System.exit(0);
 					}
 				} ).show();
       	
            }else{

        	
	           	 // The alert is built once here and shown later by networkAlert; it cannot be
	           	 // cancelled and needs OK.
	           	 builder.setTitle("Internet Connection Error!")
	                       .setMessage("Failed to get Data from Server. Please check your internet connection")
	                       .setCancelable(false)
	                       .setPositiveButton("Ok", null);
	           alert=builder.create();
            setContentView(R.layout.map);

            adView = (AdView) findViewById(R.id.adView);
        	// Requests from the listed test devices, including the emulator, get test ads.
        	AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)              
                .addTestDevice("TEST_EMULATOR")         
                .build();
        	adView.loadAd(adRequest);
        	// The padding needs the ad's real height, so it is applied just before the next draw
        	// after the ad loads. It lifts the map's bottom edge above the banner.
        	adView.setAdListener(new AdListener() {
        		  @Override
        		  public void onAdLoaded() {
        		    runJustBeforeBeingDrawn(adView, new Runnable() {
        		      public void run() {
        		        MyMapView mapView = LocationViewers.mapView;
        				((LocationViewers) mapView.getParent()).setPadding(0, 0, 0, adView.getHeight());
        		      }
        		    });
        		  }
        		});
            PlacedAgent.registerAppWithDialog(this, "YOUR_PLACED_APP_ID");
            
            }
	}

	

	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	private Intent createShareIntent() {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Shared from Truck Stop Locator Android App.");
		return Intent.createChooser(shareIntent, "Share");
	}

	public  void networkAlert(){
		// The alert is shown only while this window has focus.
		if(hasWindowFocus()){
			alert.show();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		

		Log.d("briveza","MainActivity: onStop()");		

			// Unbinds whenever onStart bound, whether the service connected yet or not.
			if(mBound){
			unbindService(mMainServiceConnection);
			mBound = false;
			mMainService = null;
			Log.e("briveza","unbound");
			}
			// Pairs with the registerReceiver in onStart, which runs on every start.
			unregisterReceiver(mXmppreceiver);
			
	}


    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    private boolean isNetworkAvailable() {
    	ConnectivityManager connectivityManager 
    	= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	// Any non-null active network counts; its connection state is not checked.
    	return activeNetworkInfo != null;
    	}
    
    private AdView adView = null;

    @Override
    public void onPause() {
      // adView stays null when onCreate took the no-network path, so each lifecycle hook checks it
      // first.
      if (adView != null) {
        adView.pause();
      }
      super.onPause();
    }

    @Override
    public void onResume() {
      super.onResume();
      if (adView != null) {
        adView.resume();
      }
    }

    @Override
    public void onDestroy() {
      if (adView != null) {
        adView.destroy();
      }
      super.onDestroy();
    }
    
    /**
     * The listener removes itself on its first call, so the runnable runs only once. Returning
     * true lets that draw go ahead.
     */
    private void runJustBeforeBeingDrawn(final View view, final Runnable runnable) {
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            runOnUiThread(runnable);
            final ViewTreeObserver vto = view.getViewTreeObserver();
            vto.removeOnPreDrawListener(this);
            return true;
          }
        };
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
      }
}
