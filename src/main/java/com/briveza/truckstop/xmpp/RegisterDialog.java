/*
 * Dialog that asks for a user name and registers it through XMPPLogin, passing an empty second
 * argument and null as the third. On failure it shows the register_fail text and stays open; on
 * success it closes.
 */
package com.briveza.truckstop.xmpp;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.briveza.truckstop.R;

public class RegisterDialog extends Dialog implements View.OnClickListener
{
	private XMPPLogin xmpp = null;
    
	public RegisterDialog(Context context, XMPPLogin xmpp) {
		super(context);
		this.xmpp = xmpp;	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The layout is set on each start, so the views looked up in onClick come from it.
		setContentView(R.layout.register);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                , WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		this.setTitle("Register");
		
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(this);
    }
	  
	@Override
	public void onClick(View v) {
		String reguser = getText(R.id.register);
		// With an empty name or no xmpp the click does nothing and the dialog stays open.
		if (reguser.length() > 0 && xmpp != null)
    		{
    			Log.d("XMPPClient", "reguser:" + reguser);
    			// A false result keeps the dialog open so the user can try another name.
    			if (!xmpp.register(reguser, "", null)){
    				TextView txt = (TextView) findViewById(R.id.register_fail) ;
    				txt.setVisibility(View.VISIBLE);
    			}else 
    				dismiss();
    		}        
	}
	    
	private String getText(int id)
	{
		EditText widget = (EditText)this.findViewById(id);
		return widget.getText().toString();
	}
}
