/*
 * Displays one randomly chosen promoted app, with image, title and click-through link, from a JSON
 * list fetched from the server. showAppInfo asks getAPPList for the cached list. On the first
 * call, that starts an asynchronous load and returns null, so showAppInfo exits. The load's
 * callback then stores the list and calls showAppInfo again, which now finds the cache and fills
 * the view.
 */
package com.sytatro.ourapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.Updater;
import com.sytatro.bestrecipes.UrlLoader;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class OurApps extends LinearLayout
{
	public static String APP_ID = "1";
	/**
	 * The path is built once, when the class loads, so assigning APP_ID later leaves this URL
	 * unchanged.
	 */
	public static String PATH_GETAPPLIST = Updater.APPDOMAIN + "&controller=apps&action=getapps&appId=" + APP_ID;
	protected UrlLoader urlLoader;
	protected TextView ourAppAppTitle;
	protected ImageView ourAppImg;
	protected JSONArray appList;
	protected LayoutInflater inflater;
    
    public OurApps(Context context,UrlLoader _urlLoader)
    {
    	super(context);
    	urlLoader = _urlLoader;
    	
    	inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	inflater.inflate(R.layout.our_app, this);
		
		ourAppImg = (ImageView) findViewById(R.id.ourAppImg);
		ourAppAppTitle = (TextView) findViewById(R.id.ourAppAppTitle);
    }
    
    protected JSONArray getAPPList(){
    	if(appList == null){
    		urlLoader.getJSONUrl(PATH_GETAPPLIST, new UrlLoader.OnUrlLoadJsonListener(){


    			@Override
    			public void onComplete(JSONObject content){
    				try{
    					// If success is false or a key is missing, appList stays null, and the
    					// next showAppInfo call starts another load.
    					if(content.getBoolean("success")){
    						appList = content.getJSONArray("applications");
    						OurApps.this.showAppInfo();
    					}
    				}	catch (Exception e) {
    				}
    			}
    			
                @Override
                public void onError(String error){
                    System.out.print(error);
                }
    		});
    		return null;
    	}
    	return appList;
    }
    
    public void showAppInfo(){
    	JSONArray appList = getAPPList();
    	
		if(appList == null || appList.length() == 0){
			return;
		}
    	
		try{			
			// The index falls in [0, length). For example, with 3 apps a random value of 0.7 gives
			// 2.1, which truncates to index 2.
			int randId = (int)(Math.random() * appList.length());
			JSONObject json = appList.getJSONObject(randId);
			
	        ImageLoader.getInstance().displayImage(json.getString("ImgLink"), ourAppImg);
			
			ourAppAppTitle.setText(json.getString("Title"));
			
			final String appLink = json.getString("AppLink");
			// Each call replaces the click listener, so tapping anywhere on the view opens the app
			// that is currently shown.
			setOnClickListener(new View.OnClickListener()
		       {
		          public void onClick(View v)
		          {
		        	Application app = Application.getInstance();
		        	app.openLink(appLink, OurApps.this.getContext());
					app.getGATracker(OurApps.this.getContext()).trackEvent(
							"openOurApp",
							appLink,
							"",
							1);	//value	счетчик
		          }
		       });
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
    }
}
