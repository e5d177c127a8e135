/*
 * Runs one XMPP session for the app. It creates or restores account credentials kept in a private
 * file, connects and logs in, joins a multi-user chat room, and passes location and chat traffic
 * to the map and the chat list. Login is the entry point: it sets up the marker overlay and
 * location updates, builds the connection, calls id to fill username and password, then sends
 * available presence and registers the packet and roster listeners. Incoming messages go into
 * MainActivity.adapter and appear as map bubbles looked up in itemsmap, while presence packets add
 * or remove overlay items. Once the static serverdown flag is set, most public methods return at
 * once for the rest of the process.
 */
package com.briveza.truckstop.xmpp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.briveza.truckstop.MainActivity;
import com.briveza.truckstop.R;
import com.briveza.truckstop.view.MarkerItemizedOverlay;
import com.briveza.truckstop.view.MyMapView;
import com.briveza.truckstop.view.SiteOverlayItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ConfigureProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.InitStaticCode;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;

public class XMPPLogin {
	/**
	 * Name of the file under the app's files directory where sID is stored.
	 */
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Static, so it is shared by every instance; once it is non-null, id() skips the file
	 * entirely.
	 */
	private static String sID = null;
	/**
	 * Set when Login cannot connect or when id() runs out of registration attempts; nothing here
	 * clears it again.
	 */
	private static boolean serverdown = false;
	private Node myNode=null;
	private String username;
	private String password;
    private Context context;
    private MultiUserChat muc=null;
    
	private MarkerItemizedOverlay overlay=null;

    private XMPPConnection connection = null;
    /**
     * Keys are lowercased room nicknames seen with available presence; the presence listener only
     * ever puts null values, so only key membership is used.
     */
    private HashMap<String, GeoPoint> truckermap = new HashMap<String, GeoPoint>();
    /**
     * Keyed by lowercased name; both the message and presence listeners look items up here to
     * update or show them on the map.
     */
    private HashMap<String, SiteOverlayItem> itemsmap = new HashMap<String, SiteOverlayItem>();

    private LocationListener llistener=null;

	public XMPPLogin(Context context) {
		this.context=context;
	}
	/**
	 * return true if we are logged in
	 */
	public boolean loggedin(){
		// The null check comes first, so the two status calls never run on a missing connection.
		return ((connection!=null)&&(connection.isConnected())&&connection.isAuthenticated());
	}
    /**
     * our current latest location
     */
    private Location location=null;

    /**
     * @return our current latest location
     */
    public Location getLocation(){
    	return location;
    }
    public String getUsername(){
    	return username;
    }
	/**
	 * Replaces the stored id with password:username so the next id() restores this account; write
	 * errors are swallowed, which leaves the new sID only in memory.
	 */
	public  synchronized void updateid(Context context){
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try{
			sID=password+":"+username;			
			writeInstallationFile(installation);
		}
		catch (Exception e) {
		}
	}
	/**
	 * 
	 * @param context
	 * @return The app session id, stored as "password:username"
	 */
	public  synchronized String id(Context context) {
		// Only the first call in a process reads or creates the file; later calls just re-split
		// the cached sID.
		if (sID == null) {
			// After a failed connect or registration this returns null rather than trying to
			// generate new credentials.
			if(serverdown){
				return null;
			}
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					// system created id
					String uuid=UUID.randomUUID().toString();
					// now if that id is taken we can loop and generate a new one
					int id=(int) ((Math.random() * 900000) + 100000);
					int count=0;
					username="Trucker"+Integer.toString(id);
					password="RU-"+uuid;
					// Each failure moves to the next number, e.g. Trucker123456 then
					// Trucker123457. The count is checked before it is incremented, so seven
					// attempts are made before giving up; the throw is caught below and rethrown
					// wrapped.
					while(!checkAndRegister()){
						if(count>5){
							serverdown=true;
							throw new RuntimeException("Chat Server Down");
						}
						id++;
						count++;
						username="Trucker"+Integer.toString(id);
						Log.e("XMPPClient-33", username);
					}
					// if we got this far then this one is registered ;)
					sID=uuid+":"+Integer.toString(id);		
					writeInstallationFile(installation);
				}
				// Read back even straight after writing, so sID always matches the file contents.
				sID = readInstallationFile(installation);
				Log.i("XMPPClient-ii", "sID loaded");
			} catch (Exception e) {
    			Log.e("XMPPClient-ii", "exception");
				throw new RuntimeException(e);
			}
		}
		// Split at the last colon, since a chosen password may hold colons.
		String[] st=sID.split(":(?=[^:]*$)");
		// if the username is a simple id, change it to create a @jabber.org@ like name
		if(st[1].matches("[0-9]*")){
			username="Trucker"+st[1];
			password="RU-"+st[0];
		}else{
			// assume the username provided is a full @jabber.org@ ready username.
			username=st[1];
			password=st[0];
		}
		
		return sID;
	}

	/**
	 * Reads the whole file into one array and decodes it with the platform default charset.
	 */
	private  String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	/**
	 * Replaces any earlier content with sID encoded in the default charset.
	 */
	private  void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(sID.getBytes());
		out.close();
	}
	/**
	 * Clears the credentials and drops the connection; the connection object is kept, so Login
	 * will see it as not authenticated and build a new one.
	 */
	public void logout(){
		username=null;
		password=null;
		if(connection!=null)
			connection.disconnect();
	}
	/**
	 * Needs Login to have created the connection first. It reconnects as the given user, and only
	 * on success stores the id and joins the room. Returns false when the server is marked down or
	 * an XMPPException occurs.
	 */
	public boolean login(String  reguser,String regpass){
		boolean done=false;
		if(serverdown){
			return done;
		}
		try{
			username=reguser;
			password=regpass;
			connection.disconnect();
			connection.connect();
			connection.login(username, password);
			if(connection.isAuthenticated()){
				updateid(context);
				joinRoom();
				done=true;
			}else{
				Log.d("XMPPClient-nn", "login failed");
			}
		} catch (XMPPException e) {
			Log.e("XMPPClient-mm", e.getLocalizedMessage());
		}
		return done;
	}
	/**
	 * With null reginfo it only creates the account and keeps the current session; this is the
	 * path id() uses through checkAndRegister. With reginfo it also reconnects as the new user,
	 * stores the id and joins the room. It returns true unless an XMPPException is thrown.
	 */
	public boolean register(String  reguser,String regpass,Map<String, String> reginfo){
		boolean done=false;
		if(serverdown){
			return done;
		}
		AccountManager acManager = connection.getAccountManager();
		try {
			if(!connection.isConnected()){
				connection.connect();
			}
			if(reginfo==null){
				acManager.createAccount(reguser,regpass);				
			}else{
				acManager.createAccount(reguser,regpass,reginfo);
				username=reguser;
				password=regpass;
				connection.disconnect();
				connection.connect();
				connection.login(username, password);
				updateid(context);
				joinRoom();
			}
			done=true;
		} catch (XMPPException e) {
			Log.e("XMPPClient-22", e.getLocalizedMessage());
		}
		return done;
	}
	/**
	 * Creates the room named by R.string.muc with username as nickname and accepts the default
	 * value for every non-hidden field; any error is only logged.
	 */
	public void createRoom(){
		if(serverdown){
			return ;
		}
		try {
			muc = new MultiUserChat(connection, context.getResources().getString(R.string.muc));
			muc.create(username);

			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
				FormField field = fields.next();
				if (!"hidden".equals(field.getType()) && field.getVariable() != null) {
					// Sets the default value as the answer
					submitForm.setDefaultAnswer(field.getVariable());
				}
			}

			muc.sendConfigurationForm(submitForm);
		} catch (Exception ee) {
    		Log.e("XMPPClient", "Creating Room:" + ee.getMessage());
		}
	}
	/**
	 * Ignored until a room has been created or joined.
	 */
	public void sendMessage(String msg){
		if(serverdown){
			return ;
		}
		if(muc!=null)
			try {
				muc.sendMessage(msg);
			} catch (Exception e) {
	    		Log.e("XMPPClient-mucsend", e.getMessage());
			} 
	}
	/**
	 * Only logs the room's occupant count and subject; any failure is logged too.
	 */
	public void discoverRoom(){
		if(serverdown){
			return ;
		}
		try {

			RoomInfo info=MultiUserChat.getRoomInfo(connection, context.getResources().getString(R.string.muc));
			Log.i("XMPPClient-dr", "Number of occupants:" + info.getOccupantsCount());
			Log.i("XMPPClient-dr", "Room Subject:" + info.getSubject());
		} catch (Exception e) {
    		Log.e("XMPPClient-dr", e.getMessage());
		}
	}
	/**
	 * Builds a new MultiUserChat on each call and replaces muc, which the message listener later
	 * uses for occupant lookups.
	 */
	public void joinRoom(){
		if(serverdown){
			return ;
		}
		try {

			muc=new MultiUserChat(connection, context.getResources().getString(R.string.muc));
			muc.join(username,"ROOM_PASSWORD");

		if (muc.isJoined()) {
    		Log.i("XMPPClient", username+" Joined as:" + username);
		} else {
    		Log.e("XMPPClient", username+" Failed to join as:" + username);
		}
		} catch (Exception ee) {
    		Log.e("XMPPClient", "Joining failed:" + ee.getMessage());
		} 
	}
	/**
	 * Publishing our latitude and longitude on PUBSUB
	 * 
	 * @param lat
	 * The latitude
	 * @param lon
	 * The longitude
	 * 
	 */
	public void publish_geoloc(double lat, double lon) {
		if(serverdown){
			return ;
		}
		// Payload carries latitude, longitude and username as the id.
		StringBuilder body=new StringBuilder();
		body.append("<geoloc xmlns='http://jabber.org/protocol/geoloc' xml:lang='en'>");
		body.append("   <lat>"+lat+"</lat>");
		body.append("   <lon>"+lon+"</lon>");
		body.append("   <id>"+username+"</id>");
		body.append("</geoloc>");
		PayloadItem<SimplePayload> item = null;
		// Adding the current time in milliseconds gives each publish by the same user a distinct
		// item id.
		String itemId = username+"@"+System.currentTimeMillis();
		try {
		SimplePayload payload = new SimplePayload("geoloc", "http://jabber.org/protocol/geoloc", body.toString());
		item = new PayloadItem<SimplePayload>(itemId, payload);
		Log.i("XMPPClient-payload", payload.toXML());
		} catch (Exception ea) {
    		Log.e("XMPPClient-hh", ea.getMessage());
		} 
		// Nothing is sent unless a node has been set.
		if (myNode != null) {
			((LeafNode) myNode).publish(item);
			Log.i("XMPPClient-publish", itemId);
		}
	}
	/**
	 * Each call adds another pair of listeners to the current connection, so calling it twice on
	 * one connection doubles every handler. Login calls it once after logging in.
	 */
	public void addListener(final Context context){
		if(serverdown)
			return;
		// Add a packet listener to get messages sent to us
		
		//BEGIN:MESSAGE
		PacketFilter filter = new PacketTypeFilter(Message.class);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				final Message message = (Message) packet;
				if (message.getBody() != null) {
					Log.i("XMPPClient", "Got text [" + message.getBody() + "] from [" + message.getFrom() + "]");
		    		// In a room the resource part of the sender address is the nickname.
		    		String name=StringUtils.parseResource(message.getFrom());
					// Nicknames starting with RU- or rid are shown as anonymous.
					if(name.startsWith("RU-"))
						name="anonymous";
					if(name.startsWith("rid"))
						name="anonymous";
					final String finalname=name;
    				final CharSequence text="["+name+"] "+message.getBody();
    				
    				// Needs a joined room in muc. When the room exposes an occupant, its real JID
    				// is used; otherwise one is built from the nickname, so the block below is
    				// skipped only when an occupant is found without a JID.
    				Occupant oc=muc.getOccupant(message.getFrom());
    				String jid=null;
    				if(oc!=null){
    					Log.d("XMPPClient-itemsmap","OC: "+oc.toString());
    					jid=oc.getJid();
    				}else{
    					jid=name+"@rt.truckchat.example/Smack";
    					Log.i("XMPPClient-itemsmap","OC: null == "+message.getFrom());    					
    				}
    				if(jid!=null){
						((MainActivity)context).runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        // stuff that updates ui
		                    	if(!finalname.equalsIgnoreCase(username))
		                    		MainActivity.adapter.add(new OneComment(true,message.getBody(),finalname));// add  text or word
		                    	else
		                    		MainActivity.adapter.add(new OneComment(false,message.getBody(),finalname));// add  text or word
		                    	MainActivity.adapter.notifyDataSetChanged();
		                    }
		                });
	    				Log.d("XMPPClient-itemsmap","Jid: "+jid);
	    				// parseName keeps the part before '@', and it is lowercased to match the
	    				// itemsmap keys.
	    				final SiteOverlayItem item=itemsmap.get(StringUtils.parseName(jid).toLowerCase());
		    			if(item!=null){
		    				Log.d("XMPPClient-itemsmap","item: "+item);
		    				// The bubble text becomes the sender name, a newline, then the message
		    				// body.
		    				item.setName(name+":\n"+message.getBody());
		    				item.updateHistory(message.getBody());
		                   ((Activity)context).runOnUiThread(new Runnable() {
		                        public void run() {
		        					overlay.addBubble(item);
		        					// dismiss the bubble again after a short delay
		        					Timer t = new Timer();
		        					t.schedule(new TimerTask() {
		        					        @Override
		        					        public void run() {
		        					        	((Activity)context).runOnUiThread(new Runnable() {
		        			                        public void run() {
		        	    					        	overlay.dismissBubble();
		        			                        }
		        					        	});		    					        	
		        					        }
		        					},
		        					//Set how long before to start calling the TimerTask (in milliseconds)
		        					1000);
		    				        
		                        }
		                    });
		    				

		    			}
    				}
    				// Senders whose name starts with admin also get a short toast at the top
    				// center of the screen.
    				if(name.startsWith("admin")){
	                    ((Activity)context).runOnUiThread(new Runnable() {
		                    public void run() {
		       				int duration = Toast.LENGTH_SHORT;
		      				Toast toast = Toast.makeText(context, text, duration);
		    				toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		    				toast.show();
		                    }
		                });
    				}
				}
			}
		}, filter);
		//END:MESSAGE
		
		//BEGIN:PRESENSE
		PacketFilter filter2 = new PacketTypeFilter(Presence.class);
		// Handles every Presence packet, including those from room occupants, using the resource
		// as the name.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Presence pre = (Presence) packet;
				String name=StringUtils.parseResource(pre.getFrom());
	    		Log.i("XMPPClient", "Got presence [" + name + "] "+pre.toString());

	    		// Get the user's status
	            if (pre.isAvailable()) {
	            	if(truckermap.containsKey(name.toLowerCase())){
	            		SiteOverlayItem item=itemsmap.get(name.toLowerCase());
	    				if(item!=null){
	    					if(!overlay.isOverlay(item)){
	    						overlay.addOverlay(item);
	    						Log.d("XMPPClient", "adding item "+name.toLowerCase());
	    					}
	    				}
	            	}else{
	            		truckermap.put(name.toLowerCase(), null);
	            	}
	            }else{
	            	if(truckermap.containsKey(name.toLowerCase())){
	            		SiteOverlayItem item=itemsmap.get(name.toLowerCase());
	    				if(item!=null){
	    					if(overlay.isOverlay(item)){
	    						overlay.removeOverlay(item);
	    						Log.d("XMPPClient", "removing item "+name.toLowerCase());
	    					}
	    				}
	            	}
	            }
			}
		}, filter2);
		//END:PRESENSE
		Log.d("XMPPClient-mm", "MESSAGE REGISTER");
	}
	/**
	 * The roster listener only logs presence changes.
	 */
	public void addRoster(){
		if(serverdown){
			return ;
		}

		Roster roster = connection.getRoster();
		roster.addRosterListener(new RosterListener() {
		public void entriesAdded(Collection<String> addresses) {}
		public void entriesDeleted(Collection<String> addresses) {}
		public void entriesUpdated(Collection<String> addresses) {}
		public void presenceChanged(Presence presence) {
			Log.d("XMPPClient-nn", "PRESENCE CHANGED: " + presence.getFrom() + " " + presence);
		}
		});
	}
	
	/**
	 * Creates an account with the current username and password and does not log in as it.
	 */
	public boolean checkAndRegister(){
		return register(username,password,null);
	}
	public void Login(final MyMapView mView){
		if(serverdown){
			return ;
		}
		// The provider manager and static setup run before any connection is made.
		ConfigureProviderManager.configureProviderManager();
		InitStaticCode.initStaticCode(context);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(lm!=null){
			// Picks the best enabled provider with default criteria; a null result skips the
			// overlay and the location updates.
			String provider=lm.getBestProvider(new Criteria(), true);
			if(provider!=null){
		          Location ll = lm.getLastKnownLocation(provider);
		          if(ll!=null){
		        	// for debugging from emulator
						Log.i("XMPPClient-mylat", "LAT:"+ll.getLatitude());
						Log.i("XMPPClient-mylon", "LON:"+ll.getLongitude());
				          // Publishes the last known fix at once so the position is set before the
				          // first update arrives.
				          publish_geoloc(ll.getLatitude(),ll.getLongitude());
				          location=ll;
			          }
						// Built only once: five truck drawables, each paired with a highlight
						// drawable at the same index 0–4.
						if(overlay==null){
							ArrayList<Drawable> drawable=new ArrayList<Drawable>();
							ArrayList<Drawable> drawable_highlight=new ArrayList<Drawable>();
							drawable.add(0,context.getResources().getDrawable(R.drawable.truck0));
							drawable_highlight.add(0,context.getResources().getDrawable(R.drawable.truckhighlight0));
							drawable.add(1,context.getResources().getDrawable(R.drawable.truck1));
							drawable_highlight.add(1,context.getResources().getDrawable(R.drawable.truckhighlight1));
							drawable.add(2,context.getResources().getDrawable(R.drawable.truck2));
							drawable_highlight.add(2,context.getResources().getDrawable(R.drawable.truckhighlight2));
							drawable.add(3,context.getResources().getDrawable(R.drawable.truck3));
							drawable_highlight.add(3,context.getResources().getDrawable(R.drawable.truckhighlight3));
							drawable.add(4,context.getResources().getDrawable(R.drawable.truck4));
							drawable_highlight.add(4,context.getResources().getDrawable(R.drawable.truckhighlight4));
							overlay = new MarkerItemizedOverlay(drawable,drawable_highlight,context);
				            mView.getOverlays().add(overlay);	                	
						}					
						// Created once and reused, so later Login calls register the same listener
						// instance again.
						if(llistener==null){
							llistener = new LocationListener() {
						        public void onLocationChanged(Location ll) {
									Log.i("XMPPClient-mylat-up", "LAT:"+ll.getLatitude());
									Log.i("XMPPClient-mylon-up", "LON:"+ll.getLongitude());
									Log.i("XMPPClient-myacc-up", "ACC:"+ll.getAccuracy());
							          publish_geoloc(ll.getLatitude(),ll.getLongitude());
							          location=ll;
						        }
						        public void onProviderDisabled(String Provider) {}
						        public void onProviderEnabled(String Provider) {}
						        public void onStatusChanged(String Provider, int status, Bundle extras) {}
						    };	
						}
						// Asks for updates at most every 30000 ms and after at least 100 m of
						// movement, delivered on the main looper.
						lm.requestLocationUpdates(provider, 30000, 100.0F, llistener,
			                    Looper.getMainLooper());								
			}
		}
				          
					// An authenticated session is kept as it is; otherwise a new connection is
					// built from the host, port and service resources.
					if(!(connection!=null&&connection.isAuthenticated())){
							ConnectionConfiguration connConfig = new ConnectionConfiguration(context.getResources().getString(R.string.host),Integer.parseInt(context.getResources().getString(R.string.port)), context.getResources().getString(R.string.service));
				            connection = new XMPPConnection(connConfig);
				            try {
								connection.connect();
					    		Log.i("XMPPClient", "Connected to " + connection.getHost());
							} catch (XMPPException ex) {
								
								// A failed connect marks the server down for the rest of the
								// process and ends Login.
								serverdown=true;
					    		Log.e("XMPPClient-cc", "Failed to connect to " + connection.getHost());
					    		Log.e("XMPPClient-cc", ex.toString());
								return;
							}
							try {
								// id() must run before login because it fills username and
								// password; on first run it also registers the account over this
								// connection. Any exception ends Login before presence and
								// listeners are set up.
								String sid=this.id(context);
				    			connection.login(username, password);
					    		Log.i("XMPPClient", "Logged in as " + connection.getUser());   
					    		Log.i("XMPPClient", "sid is" + (sid != null ? " set" : " null"));   
								
							} catch (Exception ec) {
					    		Log.e("XMPPClient-ll", ec.toString());
								return;
							} 
				            // Set the status to available
				            try {
					            // Available presence is sent first, then the listeners are
					            // registered; a failure here is only logged.
					            Presence presence = new Presence(Presence.Type.available);
					            connection.sendPacket(presence);
					            addListener(context);
					            addRoster();
							} catch (Exception ef) {
					    		Log.e("XMPPClient-pp", ef.toString());
							} 
					}			
	}
}
