/*
 * A LinearLayout card that shows an app's title, description, platforms and icon, and opens the
 * app's link when tapped. The setters fill the inflated child views, and setAppUrl stores the link
 * and reveals the market button. The card and its button share one click handler, which opens the
 * stored link and logs a tracker event.
 */
package com.sytatro.monetize.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.utils.Dialogs;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AppView extends LinearLayout implements View.OnClickListener{
    protected LayoutInflater inflater;
    protected TextView textViewAppTitle,textViewAppDescription,textViewPlatforms;
    protected ImageView imageViewAppIcon;
    protected Context ctx;
    protected String appUrl;
    protected Button buttonShowInMarket;

    public AppView(Context context) {
        super(context);
        ctx=context;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.monetize_app_view, this);
        textViewAppTitle=(TextView)findViewById(R.id.textViewAppTitle);
        textViewAppDescription=(TextView)findViewById(R.id.textViewAppDescription);
        textViewPlatforms=(TextView)findViewById(R.id.textViewPlatforms);
        imageViewAppIcon=(ImageView)findViewById(R.id.imageViewAppIcon);
        // Until setAppUrl is called, clicks use this initial value.
        appUrl="";
        buttonShowInMarket=(Button)findViewById(R.id.buttonShowInMarket);
        // The button stays hidden until setAppUrl supplies a link.
        buttonShowInMarket.setVisibility(View.GONE);
        setOnClickListener(this);
        buttonShowInMarket.setOnClickListener(this);
    }

    public void setAppTitle(String appTitle){
        // Html.fromHtml renders markup in the text, so a title like <b>Soup</b> shows in bold.
        textViewAppTitle.setText(Html.fromHtml(appTitle));
    }

    public void setAppDescription(String appDescription){
        textViewAppDescription.setText(Html.fromHtml(appDescription));
    }

    public void setImageUrl(String imgUrl){
        ImageLoader.getInstance().displayImage(imgUrl, imageViewAppIcon,Application.getInstance().getOptions());
    }

    public void setPlatforms(String platforms){
        // The platforms text is inserted into a localized format string from resources.
        textViewPlatforms.setText(String.format(getResources().getString(R.string.disableAdDialog_Platforms), platforms));
    }

    public void setAppUrl(String appUrl){
        this.appUrl=appUrl;
        buttonShowInMarket.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View clikView) {
        Dialogs.openLink(appUrl);
        // Logs the event with category openOurApp, the URL as action, an empty label and value 1.
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "openOurApp", appUrl, "", (long) 1);
    }
}
