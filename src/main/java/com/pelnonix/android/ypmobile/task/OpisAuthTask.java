/*
 * Authenticates with the price service using the app's customer token and returns the user ticket
 * from the reply. The constructor fixes the endpoint and token, and execute sends the request and
 * passes the raw bytes to parseUserTicket.
 */
package com.pelnonix.android.ypmobile.task;

import android.content.Context;
import android.util.Xml;

import com.pelnonix.android.task.HttpTask;
import com.pelnonix.android.task.Task;
import com.pelnonix.android.ypmobile.R;
import com.pelnonix.android.ypmobile.data.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A task to obtain a user ticket from OPIS for making subsequent calls.
 */
public class OpisAuthTask extends Task<String>
{

	private HttpTask m_task;
	
	/**
	 * The Constructor.
	 * 
	 * @param context the context.
	 */
	public OpisAuthTask(Context context)
	{
		String base = Data.debugSettings().opisUrl().get() + "/RealtimePriceService/RealtimePriceService.asmx";
		String token = context.getString(R.string.opis_token);
		m_task = new HttpTask(base);
		m_task.setPath("Authenticate");
		m_task.setParam("CustomerToken", token);
	}
	
	@Override
	public String execute() throws Exception
	{
		byte[] responseData = m_task.execute();
		String userTicket = parseUserTicket(responseData);
		return userTicket;
	}
	
    /**
     * Expects the first element of the reply to be named string, in any namespace, or require
     * throws XmlPullParserException. The ticket is that element's text content with surrounding
     * whitespace trimmed.
     */
    private static String parseUserTicket(byte[] data) throws IOException, XmlPullParserException
	{
		InputStream inputStream = new ByteArrayInputStream(data);
		XmlPullParser xpp = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the document itself.
		xpp.setInput(inputStream, null);				
		xpp.nextTag();					
		
		xpp.require(XmlPullParser.START_TAG, null, "string");				
		String userTicket = xpp.nextText().trim();
		
		return userTicket;
	}
}
