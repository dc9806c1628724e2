/*
 * Holds the signed-in user's profile, decides from the stored token expiry whether the user counts
 * as authorized, and loads profile data from the account service. Profile fields are cached as a
 * JSON object in Settings: loadAccountInfo first restores that cache, then fetches fresh data and
 * writes it back. Each outcome handled in loadAccountInfo, and logout too, ends with a broadcast
 * carrying isLoaded, which views such as AccountInfoView use to refresh. Premium status also
 * drives the application's ad switch.
 */
package com.sytatro.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.UrlLoader;

import org.json.JSONObject;

public class Account {
	
	public static String URL_GETACCOUNINFO = "https://api.cookbook.example/account/info/?auth_token=%s";	
	public static String BROADCASTNAME_ACCOUNT_LOADED = "broadcastAccountLoaded";	
	public static String BROADCASTFIELD_IS_LOADED = "broadcastFieldIsLoaded";
	
	
	/**
	 * Receivers get isLoaded as it is at the moment of sending, so callers set it before calling
	 * this.
	 */
	protected void sendBroadcastAccountLoaded() {
		Intent intent = new Intent(BROADCASTNAME_ACCOUNT_LOADED);
		intent.putExtra(BROADCASTFIELD_IS_LOADED, isLoaded);
		this.ctx.sendBroadcast(intent);
	}
	
	protected String accountId;	
	protected String nickname;
	protected String firstname;
	protected String lastname;
	protected String avatarUrl;
	protected String sex;	
	protected int points;	
	/**
	 * Becomes true only after a successful server response and false on logout; while it is true,
	 * loadAccountInfo skips the network.
	 */
	protected Boolean isLoaded = false;
	/**
	 * Premium expiry in Unix seconds, where 0 means none.
	 */
	protected int premiumEndDate = 0;
	
	protected Settings settings;
	
	protected Context ctx;
	
	public Account(Context ctx) { 
		this.ctx = ctx;
		// Sets up the WebView cookie store and turns cookie acceptance on before the first load
		// starts.
		CookieSyncManager.createInstance(this.ctx);	    	    
        CookieManager.getInstance().setAcceptCookie(true);
        
        if (isAutorized()) {
        	// Starts a load with no listener, so its result reaches others only through the
        	// broadcast.
        	loadAccountInfo(null);
        }
	}
		
	public void setAccountId(String accountId) {
		this.accountId=accountId;		
	}

	public void setNickname(String nickname) {		
		this.nickname=nickname;	
	}
	
	public void setFirstname (String firstname) {		
		this.firstname=firstname;	
	}
	
	public void setLastname(String lastname) {		
		this.lastname=lastname;	
	}
	
	public void setAvatarUrl(String avatarUrl) {		
		this.avatarUrl=avatarUrl;	
	}
	
	public void setSex(String sex) {		
		this.sex=sex;	
	}
	
	public void setPoints(int points) {		
		this.points=points;	
	}
		
	public String getAccountId() {
		return accountId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getSex() {
		return sex;
	}
	
	public int getPoints() {
		return points;
	}
	
	public void setPremiumEndDate(int value) {
		this.premiumEndDate = value;
		
		// Only ever turns ads off; they are turned back on in logout, not here, so a lapsed date
		// does not bring ads back by itself.
		if (isPremium()) {
			Application.getInstance().setAdDisabled(true, "");
		}
	}

	public int getPremiumEndDate() {
		return premiumEndDate;
	}
	
	public Boolean isPremium() {
		// Compares in seconds: an end date of now+1 counts as premium, an end date equal to now
		// does not. It is also false whenever isAutorized is false.
		return ((this.isAutorized() && this.premiumEndDate>(System.currentTimeMillis()/1000))?true:false);
	}
		
	public String getFullname() {
		String fullName = getNickname();
		
		if (getFirstname()!=null && getFirstname().length()>0) {
			// First and last names win over the nickname whenever a first name is set, so "Ann"
			// and "Lee" give "Ann Lee".
			fullName = getFirstname()+" "+getLastname();			
		} 
		return fullName;
	}
	
	// Authorized only while the token has at least 30 more minutes before expiry
	public Boolean isAutorized() {		
		// For example, an expiry of now+1800 s counts as authorized and now+1799 s does not; a
		// cleared expiry of 0 is never authorized.
		return ((getSettings().getExpireTime()-(System.currentTimeMillis()/1000)<(30*60))?false:true);
	}
	
	public Boolean isLoaded() {
		return this.isLoaded;
	}
	
	public void setIsLoaded(Boolean status) {
		this.isLoaded = status;
	}
			
	public Settings getSettings() {
		// Created lazily from the Context passed to the constructor.
		if (this.settings==null) {
			this.settings = new Settings(this.ctx);
		}
		return this.settings;
	}
	
	public void showDialogLoginRequire(Context ctx) {
		Intent intent = new Intent(ctx, RequireAuthDialogActivity.class);
		// The new-task flag lets a non-Activity Context start the dialog.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
		ctx.startActivity(intent);  		
	}	
	
public void showDialogPremiumRequire(Context ctx) {
	Intent intent = new Intent(ctx, RequirePremiumDialogActivity.class);
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
	ctx.startActivity(intent);  		
}
	
	public void showSignInActivity(Activity activity) {
		Intent intent = new Intent(activity, SignInActivity.class);
		// Clear-top brings back an existing instance of the activity and closes those above it
		// instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		activity.startActivity(intent);
	}
	
	public void showProfileEditActivity(Activity activity) {
		Intent intent = new Intent(activity, ProfileEditActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		activity.startActivity(intent);
	}
	
	public void logout() {
		// Clearing the token and expiry first makes isAutorized false, so setPremiumEndDate(0)
		// below cannot disable ads.
		getSettings().setAuthInfo("", 0);		
		setPremiumEndDate(0);
		
		setAccountId("");
		setNickname("");
		setFirstname("");
		setLastname("");
		setAvatarUrl("");
		setSex("");		
		setPoints(0);
		
		saveStateToSettings();
		// Set before the broadcast so receivers see false.
		isLoaded = false;
		sendBroadcastAccountLoaded();
		
		Application.getInstance().setAdDisabled(false, "");		
	}
	
	protected void loadStateFromSettings() {
		JSONObject obj = getSettings().getAccountObject();
		this.accountId = obj.optString("accountId");
		this.avatarUrl = obj.optString("avatarUrl");
		this.firstname = obj.optString("firstname");
		this.lastname = obj.optString("lastname");
		this.nickname = obj.optString("nickname");
		this.sex = obj.optString("sex");
		this.points = obj.optInt("points",0);
		// The stored end date can only raise the in-memory one, never lower it; missing keys read
		// as empty strings or 0.
		if (getPremiumEndDate()<obj.optInt("premiumEndDate")) {
			this.premiumEndDate = obj.optInt("premiumEndDate");
		}
	}
	
	
	public void saveStateToSettings() {
		JSONObject obj = new JSONObject();
		try {
			// org.json removes a key when its value is null rather than storing it, so a null
			// field is left out and loads back as an empty string.
			obj.put("accountId", this.accountId);
			obj.put("avatarUrl", this.avatarUrl);
			obj.put("firstname", this.firstname);
			obj.put("lastname", this.lastname);
			obj.put("nickname", this.nickname);
			obj.put("sex", this.sex);
			obj.put("premiumEndDate", this.premiumEndDate);
			obj.put("points", this.points);
		} catch (Exception e) {			
		}
		getSettings().setAccountObject(obj);
		getSettings().save();
	}
	
	public interface OnLoadAccountInfoListener {
		void onComplete();
		void onError();		
	}
	
	public void loadAccountInfo(final OnLoadAccountInfoListener listener) {
		// When unauthorized, it reports an error and broadcasts without touching the network.
		if (!isAutorized()) {
			if (listener!=null) {
				listener.onError();
			}
			sendBroadcastAccountLoaded();
			return;
		}
		
		// When already loaded, it reports success from memory without a request.
		if (isLoaded) {
			if (listener!=null) {
				listener.onComplete();
			}
			sendBroadcastAccountLoaded();
			return;
		}
		
		// The cached profile is restored first so the fields are filled while the request runs.
		loadStateFromSettings();
		
		// The token goes into the URL query; each callback below calls the listener before it
		// broadcasts.
		Application.getInstance().getUpdater().getUrlLoader().getJSONUrl(String.format(URL_GETACCOUNINFO, getSettings().getToken()), new UrlLoader.OnUrlLoadJsonListener() {
			
			@Override
			public void onError(String description) {
				System.out.print(description);
				if (listener!=null) {
					listener.onError();
				}
				sendBroadcastAccountLoaded();
				return;
			}
			
			@Override
			public void onComplete(JSONObject content) {
				try {
					String status = content.getString("status");
					if (status.equals("ok")) {
						JSONObject jsonData = content.getJSONObject("data");
						setAccountId(jsonData.getString("id"));
						setNickname(jsonData.getString("nickname"));
						setFirstname(jsonData.getString("firstname"));
						setLastname(jsonData.getString("lastname"));
						setAvatarUrl(jsonData.getString("avatar_url"));
						setPoints(jsonData.getInt("points"));
						// Takes the server date only if it is not earlier than the current one, so
						// a later local date is kept.
						if (getPremiumEndDate()<=jsonData.getInt("premiem_end_date")) {
							setPremiumEndDate(jsonData.getInt("premiem_end_date"));							
						}
						
						// Set before saving and broadcasting so receivers get true.
						isLoaded = true;
						saveStateToSettings();
						
						if (listener!=null) {
							listener.onComplete();
						}
						sendBroadcastAccountLoaded();
						return;
					}
				} catch (Exception e) {					
				} 
							
				// Reached on a non-ok status or on any missing or mistyped field; values set
				// before the failure stay in memory, and isLoaded keeps its earlier value.
				if (listener!=null) {
					listener.onError();
				}				
				sendBroadcastAccountLoaded();
			}
		});							
	}
}
