/*
 * Fetches URLs on background threads with Apache HttpClient and passes the body text, or an error
 * message, to a listener on the main thread. getJSONUrl parses the body as a JSON object on top of
 * getUrl and turns parse failures into onError. localUrl can send a request to another host named
 * by a system property.
 */
package com.sytatro.bestrecipes;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlLoader {
	/**
	 * With the system property bestrecipes.server set (e.g. http://127.0.0.1:8080), a request goes
	 * to that server instead of the host its URL names.
	 */
	public static String localUrl(String url) {
		String server = System.getProperty("bestrecipes.server");
		return server == null ? url : url.replaceFirst("^https?://[^/?]+", server);
	}

	public void getUrl(String strUrl, OnUrlLoadListener onLoadListener) {  
		// An AsyncTask can execute only once, so each call creates a new task.
		LoadUrl loadUrl = new LoadUrl();
		loadUrl.setListener(onLoadListener); 
		loadUrl.execute(strUrl);
	}
	
	public void getJSONUrl(String strUrl, final OnUrlLoadJsonListener onLoadListener) {  
		getUrl(strUrl, new OnUrlLoadListener() {  
			@Override  
			public void onComplete(String content) {
				try {
					// Only a body that is not a valid JSON object takes the onError path.
					onLoadListener.onComplete(new JSONObject(content));
				} catch (JSONException e) {
					onLoadListener.onError(e.getMessage());
				} 
			}  
			@Override  
			public void onError(String description) {
				onLoadListener.onError(description);  
			}  
		});		
	}
	
	//загружает данные по заданному аддресу в бекграунде
	public class LoadUrl extends AsyncTask<String, Void, String> {

		//обработчик результата загрузки
		protected OnUrlLoadListener onLoadListener = null;
		protected String error = null;
		
		public void setListener(OnUrlLoadListener listener) {  
	        onLoadListener = listener;  
	    }  
	  	
		public OnUrlLoadListener getListener() {  
	        return onLoadListener;  
	    } 
		
	    @Override
	    protected String doInBackground(String... strUrl) {
	    	BufferedReader httpIn = null;
	        String page = "";
	        HttpClient client = new DefaultHttpClient();
	    	try {
		        HttpGet request = new HttpGet();
		        request.setURI(new URI(localUrl(strUrl[0])));
		
		        // The body is read for any HTTP status; only thrown exceptions count as errors.
		        HttpResponse response = client.execute(request);
		         
		        httpIn = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));        
		        
		        StringBuffer sb = new StringBuffer("");
		        String line = "";
		        // Lines are joined with the platform separator, so every line, the last included,
		        // ends with it.
		        String NL = System.getProperty("line.separator");        
		
		        while ((line = httpIn.readLine()) != null){
		            sb.append(line + NL);
		        }
		        
		        httpIn.close();    
		        page = sb.toString();
	    	}
	    	catch (Exception ex) {
	    		// String.valueOf keeps error non-null even when the message is null, so
	    		// onPostExecute still reports a failure.
	    		error = String.valueOf(ex.getMessage());
	    	}
	    	finally {
	    		if (httpIn != null) {
	    			try {
						httpIn.close();
					} catch (IOException e) {
						// A close failure marks the request as failed, even after the body was
						// read.
						error = String.valueOf(e.getMessage());
					}
	    		}
	    		// Each request gets its own client, which is shut down here to release its
	    		// connections.
	    		client.getConnectionManager().shutdown();
	    	}

	    	return page;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Void... values) {
	        super.onProgressUpdate();
	    }
	    
	    @Override
	    protected void onPostExecute(String content) {
	        super.onPostExecute(content);
	
	        //передаем полученную строку дальше, или ошибку, в главном потоке
	        if (error != null) {
	        	getListener().onError(error);
	        } else {
	        	getListener().onComplete(content);
	        }
	    }
	}

	//описатель обработчика загрузки
	public interface OnUrlLoadListener {  
		void onComplete(String content);  
		void onError(String msg);  
	}

	public interface OnUrlLoadJsonListener {  
		void onComplete(JSONObject content);  
		void onError(String msg);  
	}
}
