/*
 * Shows the chat list held by the shared adapter that MainActivity creates, and sends what the
 * user types to the chat room. onCreate wires the list to that adapter and registers an observer
 * that jumps to the newest row on every change. It shows the user's own name in a header and sends
 * the field's text when Enter is pressed. onDestroy removes the observer again, so
 * MainActivity.onCreate must have set the adapter before this screen opens.
 */
package com.briveza.truckstop;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briveza.truckstop.xmpp.DiscussArrayAdapter;
import com.briveza.xmpp.SettingsManager;
import com.briveza.xmpp.XmppManager;
import com.briveza.xmpp.XmppMuc;

import org.jivesoftware.smack.util.StringUtils;

public class ChatActivity extends Activity{

	/**
	 * The same object as MainActivity.adapter; other code adds messages to it, and this screen
	 * only displays them.
	 */
	private DiscussArrayAdapter adapter;
	private ListView lv;
	private TextView myidText1; 
	private EditText editText1;
	/**
	 * Stays empty when there are no settings or no login, so the header then shows nothing.
	 */
	private String myid="";
	private DataSetObserver observer;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discuss);

        adapter=MainActivity.adapter;
        
        SettingsManager settings = MainActivity.mSettings;
        if(settings != null){
        	// parseName keeps the part of the login address before the '@', e.g.
        	// "Trucker123456@host" gives "Trucker123456".
        	myid = StringUtils.parseName(settings.getLogin());
        	if (myid == null) {
        		myid = "";
        	}
        }
        
        lv = (ListView) findViewById(R.id.listView1);
        lv.setAdapter(adapter);
        lv.setSelection(adapter.getCount() - 1);
        
        lv.setOnTouchListener(new View.OnTouchListener() {
			
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			hideKeyboard(v);
    			// Returning false leaves the touch to the list, so scrolling still works after the
    			// keyboard is hidden.
    			return false;
    		}
    	});	
		
        // The observer is kept in a field because onDestroy needs the same object to unregister
        // it.
        adapter.registerDataSetObserver(observer = new DataSetObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				// Each change to the data moves the list to its last row and redraws the visible
				// rows, so new messages come into view.
				lv.setSelection(adapter.getCount() - 1);
				lv.invalidateViews();
			}
		});
		
        
        myidText1= (TextView)findViewById(R.id.myidText1);
        myidText1.setText(myid);
        
        editText1 = (EditText) findViewById(R.id.editText1);
        editText1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean ret=false; 
            	
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	Log.d("ChatActivity",editText1.getText().toString());
                	// Sends only when an XmppManager instance exists. The field is cleared only
                	// once the room took the text, so unsent text stays for another try.
                	if(XmppManager.getInstance(null) != null){
                		Log.e("ChatActivity", "send");
                		try{
                			XmppMuc muc = XmppMuc.getInstance(getBaseContext());
                			muc.writeRoom(editText1.getText().toString());
                			editText1.setText("");
                		}catch(Exception e){
                			Log.e("ChatActivity",e.toString());
                		}
                	}
                	
                    // The keyboard is hidden whether or not the send went through.
                    hideKeyboard(editText1);
                    
                    // hide keyboard for edittext
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                    	    Context.INPUT_METHOD_SERVICE);
                    	imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
                    
                    // This consumes only the key-down of Enter, so the field never handles that
                    // key itself; the key-up and every other key return false and pass through.
                    ret = true;	
                }else{
                	ret = false;
                }
                return ret;
            }
       });
	
    }
	
	@Override
	protected void onDestroy() {
		// The adapter is shared and outlives this screen, so its observer goes with the screen.
		adapter.unregisterDataSetObserver(observer);
		super.onDestroy();
	}
	
	private void hideKeyboard(View v){
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
}
