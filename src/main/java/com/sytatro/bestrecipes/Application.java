/*
 * Holds process-wide state as a singleton that onCreate publishes, so getInstance returns null
 * until the framework has created the application. At start-up it sets up the image loader and its
 * disk cache, applies the saved language to the resources, opens the database adapter and builds
 * the updater, rate-us settings and ad manager. Other code reaches shared services through it:
 * lazily built trackers, fonts and ingredient maps, and the ad-disabled flag, whose every change
 * is sent out as a broadcast. It also offers UI helpers for a progress dialog, toasts, confirm
 * dialogs and opening links.
 */
package com.sytatro.bestrecipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sytatro.AD.ADManager;
import com.sytatro.account.Account;
import com.sytatro.bestrecipes.db.Adapter;
import com.sytatro.bestrecipes.dialogs.ConfirmDialog;
import com.sytatro.rateus.RateUsActivity;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;
import com.sytatro.rateus.RateUsSettings;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Application extends android.app.Application {

	public static final String VERSION = "2.21";
	public static final String AD_MOB_ID_320x50 = "YOUR_ADMOB_PUBLISHER_ID";
	
	public static String GOOGLE_ANALITYCS_ID = "UA-XXXXXXXX-X";
	/**
	 * Action of the broadcast sent by setAdDisabled; FIELD_VISIBLE carries the flag, where true
	 * means ads are off, and FIELD_VISIBLE_TEXT a text saying how long they stay off.
	 */
	public static String BROADCASTNAME_AD_VISIBLE = "adVisible";
	public static String FIELD_VISIBLE = "fieldVisible";
	public static String FIELD_VISIBLE_TEXT = "fieldVisibleText";
	
	
	public static final String CACHE_IMAGE_DIR_OLD = "image";
	/**
	 * Sub-folder under the BestRecipes folder where the image loader keeps its disk cache.
	 */
	public static final String CACHE_IMAGE_DIR_NEW = "images";

	private static Application singleton = null;

	protected Adapter dbAdapter;
	protected Updater updater;
	/**
	 * Kept only in memory, so it starts false at each process start until setAdDisabled or
	 * prepareDisableAdStatus sets it.
	 */
	protected Boolean adDisabled = false;
	protected DisplayImageOptions options;

	protected String selectedLanguage;
	protected SharedPreferences preferences;

	protected Map<Integer, String> ingredientList;
	protected Map<Integer, String> ingredientTypeList;

	protected Typeface font;
	protected Typeface fontBold;
	protected Typeface fontItalic;
	protected Typeface fontBoldItalic;

	protected GoogleAnalyticsTracker gaTracker;
	protected String deviceId;

	protected int userId = 0;

	/**
	 * The single progress dialog: showProgressDialog replaces it and hideProgressDialog dismisses
	 * and clears it.
	 */
	protected AlertDialog dialog;
	protected AlertDialog.Builder builder;
	protected RateUsSettings rateUsSettings;

	protected Boolean appLoaded = false;

	protected Account account;
	protected Tracker tracker;
	protected PowerManager.WakeLock wakeLock;
	public boolean isNewAppVersionAvailable = false;

	public static Application getInstance() {
		return singleton;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// Set first, so anything the following steps reach through getInstance already sees this
		// instance.
		singleton = this;
		prepareImgLoader();
		// Also fills the preferences field that setLanguage later writes through, so it must run
		// before any setLanguage call.
		loadLanguage();
		updater = new Updater(getApplicationContext());

		dbAdapter = new Adapter();
		// Opened once for the whole process; getDB hands out this same adapter.
		dbAdapter.open();

		rateUsSettings = new RateUsSettings(getApplicationContext());
		// The app's one ad manager (ADManager.getInstance()); it has no network until ad settings bring one.
		new ADManager(getTracker().getTracker(Tracker.TrackerName.APP_TRACKER));
	}
	
	public void setAppLoaded(boolean isLoaded) {
		appLoaded = isLoaded;
	}
	
	public Boolean isAppLoaded() {
		return appLoaded;
	}

	/**
	 * The first call starts the shared analytics tracker with a dispatch period of 20 and logs a
	 * load event tagged with VERSION, such as load_2.21; later calls ignore ctx and return the
	 * same tracker.
	 */
	public GoogleAnalyticsTracker getTracker(Context ctx) {
		if (gaTracker == null) {
			gaTracker = GoogleAnalyticsTracker.getInstance();
			gaTracker.start(GOOGLE_ANALITYCS_ID, 20, ctx);
			gaTracker.trackEvent("load_" + VERSION, "loaded", "", 1);
		}
		return gaTracker;
	}
	
	/**
	 * Built on first use; onCreate already calls it to obtain the app tracker for the ad manager.
	 */
	public Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker(this);
		}
		return tracker;
	}

	/** Made on first use, after the updater that it loads the account info through. */
	public Account getAccount() {
		if (account == null) {
			account = new Account(getApplicationContext());
		}
		return account;
	}

	public void wakeLockRelease() {
		// Releases only a held lock, so calling it with no lock or an already released one does
		// nothing.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	public void showRateDialog(Context ctx) {
		// Opens the rating screen only when the rate-us settings allow it, and logs that it was
		// opened.
		if (rateUsSettings.checkForShowDialog()) {
			Intent rateUsIntent = new Intent(ctx, RateUsActivity.class);
			ctx.startActivity(rateUsIntent);
			GoogleAnalyticsTracker.getInstance().trackEvent("rating", "openActivity", "", 1);
		}
	}
	
	public void createImageCacheDir() {
		File fileNew = getCacheImageDir(CACHE_IMAGE_DIR_NEW);
		if(!fileNew.exists()) {
			fileNew.mkdirs();
		}
 	}

	/**
	 * Uses external storage when it is mounted, otherwise the download cache directory, then
	 * appends /BestRecipes; for example "images" gives <root>/BestRecipes/images, while an empty
	 * name gives the base folder itself.
	 */
	public File getCacheImageDir(String subFolderName) {
		String folderToSave;
		// если карта памяти доступна
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			folderToSave = Environment.getExternalStorageDirectory().toString();
		} else {
			folderToSave = Environment.getDownloadCacheDirectory().toString();
		}
		folderToSave += "/BestRecipes"; 
		
		if(subFolderName.length() > 0) {
			folderToSave += "/" + subFolderName; 
		}
		return new File(folderToSave);
	}

	protected void prepareImgLoader() {
		// Placeholder shown for empty URIs and while loading; images are cached on disk and
		// downsampled by powers of two.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.img_preloader)
				.showStubImage(R.drawable.img_preloader).cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		// Create global configuration and initialize ImageLoader with this
		// configuration

		
		createImageCacheDir();
			File cacheDir = getCacheImageDir(CACHE_IMAGE_DIR_NEW);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.imageDownloader(new BaseImageDownloader(getApplicationContext(), 2000, 20000) {
					@Override
					public InputStream getStream(String imageUri, Object extra) throws IOException {
						// Recipe screens pass "recipeId||url" keys (RecipeURI): the picture is at the url.
						return super.getStream(new RecipeURI(imageUri).getImageUrl(), extra);
					}
				})
				.threadPoolSize(1).threadPriority(4)
				.denyCacheImageMultipleSizesInMemory()
				.discCache(new UnlimitedDiscCache(
						cacheDir, new CustomMd5FileNameGenerator()))
				.defaultDisplayImageOptions(options).build();

		// The loader must be initialised before any screen asks it for an image, which is why this
		// runs in onCreate.
		ImageLoader.getInstance().init(config);
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	public Boolean adDisabled() {
		return adDisabled;
	}

	public void setAdDisabled(Boolean adDisabled, String disableText) {
		// The broadcast reaches every receiver registered for BROADCASTNAME_AD_VISIBLE, so each
		// screen listening for it can hide or show its ad slot.
		this.adDisabled = adDisabled;
		
		Intent intent = new Intent(BROADCASTNAME_AD_VISIBLE);
		intent.putExtra(FIELD_VISIBLE, this.adDisabled); 
		intent.putExtra(FIELD_VISIBLE_TEXT, disableText); 
		
		getApplicationContext().sendBroadcast(intent);
	}
	
	public void setAdDisabled(Boolean adDisabled) {
		// With no date known, the text says ads stay off until the next restart.
		setAdDisabled(adDisabled, getResources().getString(R.string.adDisableduntilNextReboot));
	}

	// language

	public void loadLanguage() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Falls back to "ru" when no language has been saved.
		selectedLanguage = preferences.getString("languageName", "ru");
		updateAppLocale();
	}

	public String getLanguage() {
		return selectedLanguage;
	}

	/**
	 * The locale is applied before it is saved; localeSelected records that the user made an
	 * explicit choice, and commit writes synchronously.
	 */
	public void setLanguage(String selectedLanguage) {
		this.selectedLanguage = selectedLanguage;
		updateAppLocale();

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("languageName", selectedLanguage);
		editor.putBoolean("localeSelected", true);
		editor.commit();
	}

	protected void updateAppLocale() {
		// Sets both the JVM default locale and the base resources' configuration, so string
		// lookups and formatting follow the chosen language.
		Locale locale = new Locale(selectedLanguage);
		Locale.setDefault(locale);
		final Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applied after every configuration change, such as a rotation, so the chosen language
		// stays in force instead of the device's.
		updateAppLocale();
	}

	public Updater getUpdater() {
		return updater;
	}

	public Adapter getDB() {
		return dbAdapter;
	}

	/**
	 * The first call reads id-to-TitleRU pairs into a map cached for later calls; if the query
	 * returns no rows the map stays null, null is returned and the query runs again next time. The
	 * cursor is closed either way.
	 */
	public Map<Integer, String> getIngredients() {
		if (ingredientList == null) {
			Cursor cr = getDB().getIngredients();
			if (cr.moveToFirst()) {
				ingredientList = new HashMap<Integer, String>();
				for (int i = 0; i < cr.getCount(); i++) {
					ingredientList
							.put(cr.getInt(cr
									.getColumnIndex("CookBookIngredients_ID")),
									cr.getString(cr.getColumnIndex("TitleRU")));
					cr.moveToNext();
				}
			}
			cr.close();
		}
		return ingredientList;
	}

	/**
	 * Same caching and empty-result behaviour as getIngredients, keyed by
	 * CookBookIngredientsTypeList_ID.
	 */
	public Map<Integer, String> getIngredientTypeList() {
		if (ingredientTypeList == null) {
			Cursor cr = getDB().getIngredientTypeList();
			if (cr.moveToFirst()) {
				ingredientTypeList = new HashMap<Integer, String>();
				for (int i = 0; i < cr.getCount(); i++) {
					ingredientTypeList
							.put(cr.getInt(cr
									.getColumnIndex("CookBookIngredientsTypeList_ID")),
									cr.getString(cr.getColumnIndex("TitleRU")));
					cr.moveToNext();
				}
			}
			cr.close();
		}
		return ingredientTypeList;
	}

	public void openLink(String url) {
		openLink(url, getApplicationContext());
	}
	
	public void openLink(String url, Context ctx) {
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	// Needed because starting an activity from a non-activity context, such as the application
    	// context, requires a new task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	ctx.startActivity(intent);
    }

	/**
	 * Shares the gaTracker field with getTracker(Context), so whichever is called first starts the
	 * tracker.
	 */
	public GoogleAnalyticsTracker getGATracker(Context ctx) {
		if (gaTracker == null) {
			gaTracker = GoogleAnalyticsTracker.getInstance();
			gaTracker.start(GOOGLE_ANALITYCS_ID, 20, ctx);
			gaTracker.trackEvent("load_" + VERSION, "loaded", "", 1);
		}
		return gaTracker;
	}

	// user
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * Does nothing when adDisabled is false, so it never turns ads back on.
	 */
	public void prepareDisableAdStatus(Boolean adDisabled, String dateTo) {
		if (adDisabled) {
			Date date = new Date();
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			
			String disableText;

			try {
				// Parsing only checks the format; the text before the first space is the date part
				// put into the message. A parse failure, a null dateTo or a missing space, where
				// substring gets -1 and throws, all fall back to the until-restart text.
				sf.parse(dateTo);
				String s = dateTo.substring(0, dateTo.indexOf(" ", 0));
				disableText = String.format(getResources().getString(R.string.adDisableduntilUntilDate), s);
				
				
				
			} catch (Exception e) {
				disableText = getResources().getString(R.string.adDisableduntilNextReboot);
			}

			setAdDisabled(true, disableText);
		}
	}

	// progressDialog
	public void showProgressDialog(Context ctx) {
		Resources res = getApplicationContext().getResources();
		// Gives 0 to 4: values 1 to 4 append the matching hint, 0 appends none, so about one load
		// in five shows no hint.
		int randId = (int) (Math.random() * 5);
		String loadingHint = res
				.getString(R.string.appLoadingMessage);

		try {
			if (randId == 1) {
				loadingHint += res.getString(R.string.appLoadingHint1);
			} else if (randId == 2) {
				loadingHint += res.getString(R.string.appLoadingHint2);
			} else if (randId == 3) {
				loadingHint += res.getString(R.string.appLoadingHint3);
			} else if (randId == 4) {
				loadingHint += res.getString(R.string.appLoadingHint4);
			}
		} catch (Exception ex) {
			System.out.print(ex.getMessage());
		}

		View loadingDialogView = LayoutInflater.from(ctx).inflate(
				R.layout.loading_layout, null);
		TextView tv = (TextView) loadingDialogView.findViewById(R.id.text);
		// The message is parsed as HTML, so the string resources may carry markup.
		tv.setText(Html.fromHtml(loadingHint));

		builder = new AlertDialog.Builder(ctx);
		builder.setView(loadingDialogView);
		// Not cancelable by the user; only hideProgressDialog closes it.
		builder.setCancelable(false);

		dialog = builder.create();
		dialog.show();
	}

	public void hideProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	public void showConfirmDialog(Activity ctx, int messageId, int requestCode) {
		showConfirmDialog(ctx, getResources().getString(messageId), requestCode);
	}

	/**
	 * The result comes back to ctx's onActivityResult under requestCode.
	 */
	public void showConfirmDialog(Activity ctx, String message, int requestCode) {
		Intent intent = new Intent(ctx, ConfirmDialog.class);
		intent.putExtra("confirmText", message);
		ctx.startActivityForResult(intent, requestCode);
	}

	// device id

	public String getUniqueDeviceId() {
		// Computed once and cached; a failure reading the IMEI or the Wi-Fi MAC just leaves that
		// part empty.
		if (deviceId == null) {
			String deviceIMEI = "";
			try {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				deviceIMEI = telephonyManager.getDeviceId();
			} catch (Exception ex) {
			}

			String wifiMac = "";
			try {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifiMac = wifiManager.getConnectionInfo().getMacAddress();
			} catch (Exception ex) {
			}

			if ((deviceIMEI == null || deviceIMEI.length() == 0)
					&& (wifiMac == null || wifiMac.length() == 0)) {
				// build an id from the device's build properties and android id
				try {
					// Each build field adds one digit, its length mod 10, so a model name 12
					// characters long adds 2; the Android ID is appended at the end.
					deviceId = "35"
							+ Build.BOARD.length() % 10 + Build.BRAND.length()
							% 10 + Build.CPU_ABI.length() % 10
							+ Build.DEVICE.length() % 10 + Build.DISPLAY
							.length() % 10 + Build.HOST.length() % 10
							+ Build.ID.length() % 10 + Build.MANUFACTURER
							.length() % 10 + Build.MODEL.length() % 10
							+ Build.PRODUCT.length() % 10 + Build.TAGS
							.length() % 10 + Build.TYPE.length() % 10
							+ Build.USER.length() % 10
							+ Settings.Secure.getString(getContentResolver(),
									Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
					// fall back to a fixed id
					deviceId = "default";
				}
			} else {
				// Concatenates both parts; a null part is appended as the text null, for example
				// an IMEI with no MAC.
				deviceId = "" + deviceIMEI + wifiMac;
			}
		}
		return deviceId;
	}

	// font

	public Typeface getFont() {
		// Each typeface is loaded from assets on first request and reused; the italic pair uses
		// different font files from the regular and bold ones.
		if (font == null) {
			font = Typeface.createFromAsset(getAssets(), "fonts/SEGOEUI.TTF");
		}
		return font;
	}

	public Typeface getFontBold() {
		if (fontBold == null) {
			fontBold = Typeface.createFromAsset(getAssets(),
					"fonts/SEGOEUIB.TTF");
		}
		return fontBold;
	}
	
	public Typeface getFontItalic() {
		if (fontItalic == null) {
			fontItalic = Typeface.createFromAsset(getAssets(),
					"fonts/DroidSans.ttf");
		}
		return fontItalic;
	}
	
	public Typeface getFontBoldItalic() {
		if (fontBoldItalic == null) {
			fontBoldItalic = Typeface.createFromAsset(getAssets(),
					"fonts/DroidSans-Bold.ttf");
		}
		return fontBoldItalic;
	}

	public static int convertDpToPixel(float dp, Context context) {
		// Multiplies dp by the screen density and truncates, for example 10 dp at density 1.5
		// gives 15 pixels.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, context
						.getResources().getDisplayMetrics());
	}
}
