/*
 * Sends a batch of log messages to urlString as one form-encoded POST and reports whether the
 * server accepted it. createPostData turns the batch into a JSON array in a "data" field, plus a
 * "cs" checksum of that exact string. postData sends the form, reads the reply and returns true
 * only when the reply contains "success".
 */
package org.talvitia.log2;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Posts log messages as URL encoded form data with the Apache HTTP client.
 * 
 */
public class ApacheHttpPoster {

	private static final String TAG							= ApacheHttpPoster.class.getSimpleName();
	private Context context;
	/**
	 * Package-private so Logger.setUrl can change it; each postData call reads it again.
	 */
	String urlString;
	
	public ApacheHttpPoster(Context context, String url) {
		this.context = context;
		this.urlString = url;
	}

	protected boolean postData(List<LogMessage> messages)
	{
		// Stays false when anything throws, so the caller handles network errors the same way as a
		// rejected post.
		boolean success = false;
		try {
			int numMessages = messages.size();
			List<NameValuePair> nameValuePairs = createPostData(messages);
								
			HttpPost httpPost = new HttpPost(urlString);				
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			httpPost.setEntity(ent);
			HttpResponse response;
			String responseString;
			// A new client is made for each call, and the finally block shuts it down even if
			// execute or reading the body throws.
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				response = client.execute(httpPost);
				responseString = EntityUtils.toString(response.getEntity());
			} finally {
				client.getConnectionManager().shutdown();
			}
			// A plain substring test: any reply that contains "success" anywhere counts as
			// accepted.
			success = responseString.indexOf("success") >= 0;
			if(!success) {
				Log.w(TAG, "Failed to upload " + numMessages + " log messages");
				Log.w(TAG, "server response: '"+responseString.trim()+"'");
			} else {
				Log.d(TAG, "Successfully uploaded " + numMessages + " log messages");
			}
		} catch(Exception e) {
			Log.e(TAG, "Exception in postMessage()", e);
		}
		return success;
	}
	
	private List<NameValuePair> createPostData(List<LogMessage> messages) throws JSONException {
	
		if(Logger.debug)Log.d(TAG,"uploading "+messages.size()+" messages");

		JSONArray jsonMessages = new JSONArray();
		for(LogMessage message : messages)
			jsonMessages.put( Logger.createJsonObject(UuidGen.getPid(context), message) );
		
		String data = jsonMessages.toString();
		// The checksum is taken over the same string that is sent as "data".
		String cs = Logger.getCheckSum(data);
		
		if(Logger.debug) Log.v(TAG, "data to send (n="+messages.size()+"): '"+data+"'");
		
		//create list of nameValuePairs
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data",data));
		nameValuePairs.add(new BasicNameValuePair("cs",cs));
		
		return nameValuePairs;
	}

}
