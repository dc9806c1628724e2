/*
 * Holds the account's token, expiry, cookies and JSON account object in memory and mirrors them
 * into a private SharedPreferences file named accountSettings. The constructor loads the stored
 * values. setAuthInfo replaces the auth fields and writes all four at once, while setAccountObject
 * changes memory only until the next save.
 */
package com.sytatro.account;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Settings {
    SharedPreferences sharedSettings;
    protected JSONObject accountObj;
    protected String FIELD_NAME_TOKEN = "fieldToken";
    protected String FIELD_NAME_EXPIRE_TIME = "fieldExpireTime";
    protected String FIELD_NAME_COOKIES = "fieldCookes";
    protected String FIELD_NAME_ACCOUNT_OBJ = "fieldAccountObject";
    protected String token = "";
    protected String cookies = "";
    protected int expireTime = 0;

    public Settings(Context ctx) {
        sharedSettings = ctx.getSharedPreferences("accountSettings", 0);
        // Set before load, so an empty or unparsable stored string leaves an empty object rather
        // than null; load swallows that parse error.
        accountObj = new JSONObject();
        load();
    }

    public JSONObject getAccountObject() {
        return accountObj;
    }

    public String getToken() {
        return token;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public String getCookies() {
        return cookies;
    }


    public void setAccountObject(JSONObject accountObjInfo) {
        accountObj = accountObjInfo;
    }

    public void setAuthInfo(String token, int expireTime) {
        // Cookies become an empty string here and overwrite any stored ones on save.
        setAuthInfo(token, expireTime, "");
    }

    public void setAuthInfo(String token, int expireTime, String cookies) {
        this.token = token;
        this.expireTime = expireTime;
        this.cookies = cookies;
        save();
    }

    protected void load() {
        token = sharedSettings.getString(FIELD_NAME_TOKEN, "");
        expireTime = sharedSettings.getInt(FIELD_NAME_EXPIRE_TIME, 0);
        cookies = sharedSettings.getString(FIELD_NAME_COOKIES, "");

        try {
            accountObj = new JSONObject(sharedSettings.getString(FIELD_NAME_ACCOUNT_OBJ, ""));
        } catch (Exception e) { }
    }

    public void save() {
        SharedPreferences.Editor editor = sharedSettings.edit();
        editor.putString(FIELD_NAME_TOKEN, token);
        editor.putInt(FIELD_NAME_EXPIRE_TIME, expireTime);
        editor.putString(FIELD_NAME_COOKIES, cookies);
        editor.putString(FIELD_NAME_ACCOUNT_OBJ, accountObj.toString());
        // commit writes synchronously, so the values are stored when setAuthInfo returns.
        editor.commit();
    }
}
