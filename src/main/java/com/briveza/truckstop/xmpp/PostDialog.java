/*
 * Dialog that shows the discussion layout with its send button and posts the typed text through
 * the XMPPLogin it was given. The layout is set in onStart, so its views exist only after the
 * dialog has started. Every click closes the dialog.
 */
package com.briveza.truckstop.xmpp;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.briveza.truckstop.R;

public class PostDialog extends Dialog implements View.OnClickListener
{
	private XMPPLogin xmpp = null;
    
	public PostDialog(Context context, XMPPLogin xmpp) {
		super(context);
		this.xmpp = xmpp;	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		setContentView(R.layout.activity_discuss);		
		// Blurs whatever lies behind the dialog window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                , WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// The send button shows only in this dialog; a click on it sends the post.
		View send = findViewById(R.id.send);
		send.setVisibility(View.VISIBLE);
		send.setOnClickListener(this);
    }
	  
	@Override
	public void onClick(View v) {
		// With empty text or no xmpp nothing is sent, but the dialog still closes below.
		String post = getText(R.id.post);
    	if (post.length() > 0 && xmpp != null)
    		{
    			xmpp.sendMessage(post);
    			Log.d("XMPPClient", "Post:" + post);
    		}
        
        dismiss();
	}
	    
	private String getText(int id)
	{
		EditText widget = (EditText)this.findViewById(id);
		return widget.getText().toString();
	}
	
	
}
