/*
 * Base for remote data classes. It supplies the API URL loader from the application updater, a
 * Handler for posting results, and a check that turns a response's error object into
 * AppApiException.
 */
package com.sytatro.bestrecipes2.data;

import android.os.Handler;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes2.api.AppApiException;
import com.sytatro.bestrecipes2.api.UrlLoader;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class AbstractRemoteData
{
    /**
     * Created with the object, so posted callbacks run on the Looper of the thread that
     * constructed the subclass.
     */
    protected Handler handler = new Handler();

    public UrlLoader getUrlLoader()
    {
        return Application.getInstance().getUpdater().getApiUrlLoader();
    }

    protected void throwIfApiError(JSONObject jObj) throws JSONException, AppApiException
    {
        // A missing or JSON-null "error" passes. Otherwise, absent code gives 0 and absent strings
        // give "".
        if (!jObj.isNull("error"))
            throw new AppApiException(jObj.getJSONObject("error").optInt("code"), jObj.getJSONObject("error").optString("message"), jObj.getJSONObject("error").optString("field_name"), jObj.getJSONObject("error").optString("field_value"));
    }
}
