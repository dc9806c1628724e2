/*
 * Shows a full-screen splash dialog from the splash layout, sized to at least the display. When
 * branding ads are active and ads are not disabled, the branding network draws its preloader into
 * the progress area, and if a first panel exists both panels take half the capped window width.
 * Otherwise the progress area is hidden when the first panel exists.
 */
package com.sytatro.bestrecipes2.dialogs;

import android.app.Activity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sytatro.AD.ADManager;
import com.sytatro.AD.networks.Branding;
import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;

public class SplashScreenModalDialog extends AbstractModalDialog 
{
    protected ProgressBar      progressBar;
    protected LinearLayout     progressLayout;
    protected LinearLayout     firstLayout;
    
	public SplashScreenModalDialog(Activity ctx)
	{
		super(ctx, R.layout.dialog_splashscreen);

        progressBar    = (ProgressBar)this.findViewById(R.id.progressBar);
        progressLayout = (LinearLayout)this.findViewById(R.id.progressLayout);
        firstLayout    = (LinearLayout)this.findViewById(R.id.firstLayout);
				
        Display display    = getDisplay();
        LinearLayout root = (LinearLayout)this.findViewById(R.id.layout);
        // Sets the minimum size to the whole display so the splash fills the screen.
        root.setMinimumHeight( display.getHeight() );
        root.setMinimumWidth( display.getWidth() );

		if (ADManager.getInstance().isBrandingAd() && !Application.getInstance().adDisabled())
        {
            ((Branding)ADManager.getInstance().getAdNetwork("Branding")).showPreloader(ctx, progressLayout, getWindowWidth());
            progressLayout.setVisibility(View.VISIBLE);

	        if (firstLayout != null)
	        {
	        	// With the 700-pixel cap, each half is at most 350 pixels.
	        	int firstLayoutWidth =  getWindowWidth()/2;
		        progressLayout.getLayoutParams().width = firstLayoutWidth;
		        firstLayout.getLayoutParams().width = firstLayoutWidth;
	        }
            
        }
        else
        {
            if (firstLayout != null)
                progressLayout.setVisibility(View.GONE);
        }

    }

	
	  /**
	   * Runs from the base constructor, before this class's fields are set, and makes the window
	   * full screen instead of capping its width.
	   */
	  @Override
	  protected void updateDialogWidth()
	  	{


			try
			{
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			catch (Exception e)
			{
				System.out.print(e.getMessage());
			}

		}

	
}
