/*
 * One chat line with a side flag; a left-side line from a sender with a non-empty name reads
 * "who:comment".
 */
package com.briveza.truckstop.xmpp;

public class OneComment{
	public boolean left;
	public String comment;
	public String who;
	public OneComment(boolean left,String comment, String who)
	{
		this.left = left;
		this.comment = comment;
		if (who != null && who.length() > 0 && left)
			this.comment = who + ":" + this.comment; 
		this.who = who;
	}
	
	  
}
