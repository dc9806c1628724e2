/*
 * Downloads a recipe database from a server in stages and reports progress through broadcast
 * intents. loadServerInfo stores the server's recipe count and page size, then hands off to
 * loadLastVotes. startUpdate runs categories, then ingredients, then recipe pages; each response
 * goes to a ProccessResult task, which runs it as SQL in the background and then calls the next
 * stage. Recipe pages advance the shared pageOffset until it reaches serverRecipesCount, after
 * which images are loaded, and a later updateRecipes call with isFinished set ends the run. A
 * failing stage calls updateFailed, which clears updateStarted so startUpdate can be called again.
 */
package com.sytatro.bestrecipes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.sytatro.bestrecipes.dialogs.UpdateErrorDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater {
	public static final String FIELD_RECIPES_COUNT = "serverRecipesCount";
	public static final String BROADCASTNAME_RECIPES_COUNT = "com.sytatro.bestrecipes.recipescount";
	/**
	 * Action of the progress broadcast; sendUpdateProgress puts a Boolean under
	 * BROADCASTFIELD_INPROGRESS and a String under BROADCASTFIELD_MESSAGE.
	 */
	public static final String BROADCASTNAME_UPDATE_PROGRESS = "com.sytatro.bestrecipes.updateprogress";
	public static final String BROADCASTFIELD_INPROGRESS = "inProgress";
	public static final String BROADCASTFIELD_MESSAGE = "message";
	
	public static String SHARED_PREFERENCE_NAME = "updateSettings";
	
	/**
	 * Every request URL starts with this base. It is built once, when the class is initialized, so
	 * the device id it embeds is fixed for the life of the process.
	 */
	public static final String APPDOMAIN = "https://api.example/?v=2.21&deviceId=" + Application.getInstance().getUniqueDeviceId();
	public static final String PATH_GETINFO = APPDOMAIN + "&controller=cookbook&action=getinfo";
	public static final String PATH_GETLASTVOTES = APPDOMAIN + "&controller=cookbook&action=getlastvotes";
	public static final String PATH_UPDATEUSERLOADDATE = APPDOMAIN + "&controller=cookbook&action=updateuserloaddate";
	public static final String PATH_GETCATEGORIES = APPDOMAIN + "&controller=cookbook&action=getcategories";
	public static final String PATH_GETINGREDIENTS = APPDOMAIN + "&controller=cookbook&action=getingredients&dbv=2";
	/**
	 * updateRecipesPage appends &offset= to this path for each page.
	 */
	public static final String PATH_GETRECIPES = APPDOMAIN + "&controller=cookbook&action=getrecipts&dbv=3";
	    
    //переменные для запоминания данных при обновлении данных
	protected int serverRecipesCount = 0; //количество рецептов на сервере
	/**
	 * A value of -1 means the count has not yet been read. getAppRecipesCount fills it lazily, the
	 * clearing thread in startUpdate sets it to 0, and ProccessResult sets it to pageOffset after
	 * each recipe page.
	 */
	protected int appRecipesCount = -1; //количество рецептов в приложении
	/**
	 * Read in startUpdate before the database can be cleared, then passed to setRecipesAsNew at
	 * the end of the run.
	 */
	protected String maxPublishDateInDB = "";
	/**
	 * Recipes per server page, taken from getinfo. It stays 0 until loadServerInfo succeeds, and
	 * ProccessResult adds it to pageOffset after each page.
	 */
	protected int updatePageLimit = 0; //порциями сколько рецептов загрузчать
	/**
	 * Set by calcPageOffset, advanced by ProccessResult, and compared with serverRecipesCount in
	 * updateRecipes to decide whether another page is needed.
	 */
	protected int pageOffset = 0; //номер рецепта на сервере с которого будем загружать порциями
	/**
	 * True from startUpdate until the run finishes in updateRecipes or stops in updateFailed.
	 */
	protected Boolean updateStarted = false;
	protected Context ctx;
	protected UrlLoader urlLoader;
	protected com.sytatro.bestrecipes2.api.UrlLoader apiUrlLoader;
	protected UpdateSettings settings;
	protected UpdateImages updateImages;
	
	/**
	 * ctx must be assigned first, because UpdateSettings reads SharedPreferences through
	 * getContext() in its constructor.
	 */
	public Updater(Context context){
        ctx = context;
        urlLoader = new UrlLoader();
        settings = new UpdateSettings();
        updateImages = new UpdateImages(this);
	}

	public Boolean getUpdateStarted() {
		return updateStarted;
	}
	
	public void setUpdateStarted(Boolean value) {
		updateStarted = value;
	}
	
	public UpdateSettings getSettings() {
		return settings;
	}

	/**
	 * Created on the first call and reused afterwards.
	 */
	public com.sytatro.bestrecipes2.api.UrlLoader getApiUrlLoader() {
		if (apiUrlLoader == null) {
			apiUrlLoader = new com.sytatro.bestrecipes2.api.UrlLoader();
		}
		return apiUrlLoader;
	}
	
	public int getNewServerRecipesCount(){
		// Reads the field directly. For example, with 120 on the server and 100 loaded this gives
		// 20, but while the field is still -1 it gives serverRecipesCount + 1.
		return serverRecipesCount - appRecipesCount;
	}
	
	public void setServerRecipesCount(int value){
		serverRecipesCount = value;
	}
	
	public int getServerRecipesCount(){
		return serverRecipesCount;
	}
	
	public int getAppRecipesCount(){
		// The database is queried only while the cached value is negative; after that the field is
		// returned as it stands.
		if (this.appRecipesCount < 0) {
			this.appRecipesCount = Application.getInstance().getDB().getRecipesCount(); 
		}
		return this.appRecipesCount;
	}
	
	public void setUpdatePageLimit(int value) {
		updatePageLimit = value;
	}

	public int getUpdatePageLimit() {
		return updatePageLimit;
	}
	
	protected Context getContext() { return this.ctx; }
	
	public UrlLoader getUrlLoader(){
		return urlLoader;
	}
	
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
              = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever the system reports any active network.
        return activeNetworkInfo != null;
    }
	
	//загрузка информации с сервера
	public void loadServerInfo() {
		// Counts are stored even when success is not true (they stay 0), and the chain continues
		// to loadLastVotes. Only a transport error or an unparsable body reaches onError, which
		// sets the server count to 0 and hides the progress dialog.
		getUrlLoader().getJSONUrl(PATH_GETINFO, new UrlLoader.OnUrlLoadJsonListener() {  
			@Override  
			public void onComplete(JSONObject jsonObj) {
		    	int recipesCount = 0;
		    	int updatePageLimit = 0;
				try {
					// success is read as a string, so only the text "true" (in any letter case)
					// counts as success.
					if (Boolean.parseBoolean(jsonObj.getString("success"))) {
						Application.getInstance().setUserId(jsonObj.getInt("userId"));
						Application.getInstance().prepareDisableAdStatus(jsonObj.getBoolean("adDisabled"), jsonObj.getString("DisableAdTo"));
						// The language picks the count field: "ru" reads reciptsCount, and every
						// other language reads reciptsCountEN.
						if (Application.getInstance().getLanguage().equals("ru")) 
							recipesCount = Integer.parseInt(jsonObj.getString("reciptsCount"));
						else 
							recipesCount = Integer.parseInt(jsonObj.getString("reciptsCountEN"));
							
						updatePageLimit = Integer.parseInt(jsonObj.getString("updatePageLimit"));
						
					}	
				}
				catch(Exception e) {
					// A missing or malformed field stops parsing at that point. If updatePageLimit
					// fails, for example, the recipe count already parsed is still stored and the
					// page limit stays 0.
					System.out.print(e.getMessage());
				}
				
				Updater.this.setServerRecipesCount(recipesCount);
				Updater.this.setUpdatePageLimit(updatePageLimit);

				Updater.this.updateRecipesCountUI();
				Updater.this.loadLastVotes();
			}  
			@Override  
			public void onError(String description) {
				Log.d("My", description);
				Updater.this.setServerRecipesCount(0);
				Updater.this.updateRecipesCountUI();
				Application.getInstance().hideProgressDialog();
			}  
		});		
	}

	//загрузить последние изменения рейтинга на сервере и обновить их в приложении
	public void loadLastVotes() {
		// Uses the field rather than getAppRecipesCount, so votes are requested only if the count
		// was already loaded and is positive; at -1 or 0 no request is made.
		if (this.appRecipesCount > 0) {
			getUrlLoader().getJSONUrl(PATH_GETLASTVOTES, new UrlLoader.OnUrlLoadJsonListener() {  
				@Override  
				public void onComplete(JSONObject jsonObj) {
					try {
						if (Boolean.parseBoolean(jsonObj.getString("success"))) {
							if (jsonObj.has("newVotes")) {
								final JSONArray newVotes = jsonObj.optJSONArray("newVotes");
								// onComplete runs on the main thread, so the database write moves
								// to a new thread. updateLastLoadDate runs only if
								// updateRecipeVotes did not throw.
								Runnable runnable = new Runnable() {
									public void run() {
										try {
											Application.getInstance().getDB().updateRecipeVotes(newVotes);
											Updater.this.updateLastLoadDate();
										}
										catch (Exception ex) {
										}
									}
								};		
								Thread thread = new Thread(runnable);
								thread.start();
							}
						}
					}
					catch (Exception ex) {
					}
				}  
				@Override  
				public void onError(String description) {
					Log.d("My", description);
				}
			});		
		}		
	}
	
	//обновить в базе инфу о том, когда мы загружали последний раз
	public void updateLastLoadDate() {
		// The server's reply and any error are ignored.
		getUrlLoader().getJSONUrl(PATH_UPDATEUSERLOADDATE, new UrlLoader.OnUrlLoadJsonListener() {  
			@Override  
			public void onComplete(JSONObject jsonObj) {}
			@Override  
			public void onError(String description) {}
		});		
	}
	
	public void updateRecipesCountUI() {
    	// Carries no extras; it only signals that the counts have changed.
    	Intent intent = new Intent(BROADCASTNAME_RECIPES_COUNT); // создаем намерение на событие "новый список рецептов"
    	Application.getInstance().getApplicationContext().sendBroadcast(intent); // отправляем
	}
	
	public void sendUpdateProgress(Boolean inProgress, int idMessage) {
		// Turns the string resource id into text, then uses the String overload.
		sendUpdateProgress(inProgress, getContext().getResources().getString(idMessage));
	}
	
	public void sendUpdateProgress(Boolean inProgress, String message) {
    	Intent intent = new Intent(BROADCASTNAME_UPDATE_PROGRESS);
    	intent.putExtra(BROADCASTFIELD_INPROGRESS, inProgress);
    	intent.putExtra(BROADCASTFIELD_MESSAGE, message);
    	Application.getInstance().getApplicationContext().sendBroadcast(intent);
	}
	
	//ищем номер рецепта, на котором остановились, чтобы продолжить с него загрузку
	//т.е. по количеству рецептов в приложении
	//вычислим номер на сервере (от начала списка),
	//с которого начать загрузку
	protected void calcPageOffset(){
		// Resumes from the first page that is not fully loaded. Example: 250 recipes in the app
		// with a limit of 100 gives an int division of 2, ceil keeps 2.0, so pageOffset is 200. A
		// full reload, an empty app or a page limit of 0 starts at 0, which also avoids dividing
		// by zero.
		if (!this.getSettings().updateAllDB) {
			if (this.getAppRecipesCount() > 0 && this.getUpdatePageLimit() > 0) {
				double loadedPages = this.getAppRecipesCount() / this.getUpdatePageLimit();
				pageOffset = (int) Math.round(Math.ceil(loadedPages) * this.getUpdatePageLimit());
			}
			else {
				pageOffset = 0; //грузим с самого начала
			}
		}
		else {
			pageOffset = 0; //загрузка с самого начала (0)
		}		
	}
	
	public void startUpdate() {
		String updateType = "start_noneFoto";
		if (getSettings().downloadPhoto) updateType = "start_withFoto";
    	Application.getInstance().getTracker(this.ctx).trackEvent("update", updateType, "", 1);
		
		// Resetting both flags makes updateRecipes treat images as not yet loaded in this run.
		updateImages.isStarted = false;
		updateImages.isFinished = false;
		// Read before the clearing thread below can empty the recipes table.
		maxPublishDateInDB = Application.getInstance().getDB().getMaxPublishDate(); //максимальная дата опубликованного рецепта в базе 
		setUpdateStarted(true);
		calcPageOffset(); //рассчитываем pageOffset

		if(getSettings().updateAllDB)
		{
			this.sendUpdateProgress(true, R.string.updateClearDB);
			// Clearing runs on its own thread. appRecipesCount is set to 0 first, and
			// updateCategories starts even if clearRecipes threw.
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						Updater.this.appRecipesCount = 0;
						Application.getInstance().getDB().clearRecipes();
					}
					catch (Exception ex) {
					}
					
					updateCategories();
				}
			};		
			Thread thread = new Thread(runnable);
			thread.start();			
		}
		else { //если только догружаем, то базу не очищаем
			updateCategories();
		}
	}

	protected void updateCategories() {
		this.sendUpdateProgress(true, R.string.updateStatusUpdateCategories);
		 
		System.out.print(PATH_GETCATEGORIES);
		getUrlLoader().getUrl(PATH_GETCATEGORIES, new UrlLoader.OnUrlLoadListener() {  
			@Override  
			public void onComplete(String content) {
				// Existing categories are removed before the new response is executed; ingredients
				// are not cleared this way.
				Application.getInstance().getDB().clearCategories();
				final ProccessResult proccessResult = new ProccessResult(ProccessResult.PROCESSTYPE_CATEGORIES);
				proccessResult.setListener(new OnProccessResultListener() {
					@Override
					public void onError(String description) {
						updateFailed(description);
					}
					@Override
					public void onComplete(String result) {
						updateIngredients();
					}
				});
				proccessResult.execute(content);
				
			}
			@Override  
			public void onError(String description) {
				updateFailed(description);  
			}  
		});		
	}	
	
	protected void updateIngredients() {
		this.sendUpdateProgress(true, R.string.updateStatusUpdateIngredients);		

		getUrlLoader().getUrl(PATH_GETINGREDIENTS, new UrlLoader.OnUrlLoadListener() {
			@Override  
			public void onComplete(String content) {
				final ProccessResult proccessResult = new ProccessResult(ProccessResult.PROCESSTYPE_INGREDIENTS);
				proccessResult.setListener(new OnProccessResultListener() {
					@Override
					public void onError(String description) {
						updateFailed(description);
					}
					@Override
					public void onComplete(String result) {
						updateRecipes();
					}
				});
				proccessResult.execute(content);
			}  
			@Override  
			public void onError(String description) {
				updateFailed(description);
			}
		});		
	}
	
	protected void updateRecipesPage() {
		// The offset and the server count fill the two placeholders of the
		// updateStatusUpdateRecipes message.
		int offset = this.pageOffset;
		int count = this.getServerRecipesCount();
		this.sendUpdateProgress(true, String.format(getContext().getResources().getString(R.string.updateStatusUpdateRecipes), offset, count));
				
		getUrlLoader().getUrl(PATH_GETRECIPES + "&offset=" + String.valueOf(offset), new UrlLoader.OnUrlLoadListener() {  
			@Override  
			public void onComplete(String content) {  
				final ProccessResult proccessResult = new ProccessResult(ProccessResult.PROCESSTYPE_RECIPES);
				proccessResult.setListener(new OnProccessResultListener() {
					@Override
					public void onError(String description) {
						updateFailed(description);						
					}
					@Override
					public void onComplete(String result) {
						// updateRecipes decides whether to fetch the next page or go on to images.
						// The count broadcast follows because ProccessResult has just advanced
						// appRecipesCount.
						updateRecipes();
						updateRecipesCountUI();
					}
				});
				proccessResult.execute(content);				
			}  
			@Override  
			public void onError(String description) {
				updateFailed(description);
			}
		});		
	}
	
	//обновление прервалось ошибкой: заканчиваем его, чтобы его можно было начать снова, и сообщаем об этом
	protected void updateFailed(String description) {
		Log.d("My", description);
		// The broadcast with inProgress false and clearing updateStarted end the run so it can be
		// started again.
		this.sendUpdateProgress(false, R.string.dialog_UpdateError_Title);
		setUpdateStarted(false);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity.
		getContext().startActivity(new Intent(getContext(), UpdateErrorDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	protected void updateRecipes() {
		// Example: 250 on the server with a limit of 100 fetches pages at offsets 0, 100 and 200.
		// After the third page the offset becomes 300, is clamped to 250, and the next call starts
		// images. A call made while images have started but not finished does nothing.
		if (this.pageOffset < this.getServerRecipesCount()) {
			updateRecipesPage();
		}
		else {
			if (!updateImages.isStarted){
				Application.getInstance().getDB().setRecipesAsNew(maxPublishDateInDB); //все новые рецепты на сервере делаем новыми и в приложении 

				updateImages.start();
			}
			else {
				if (updateImages.isFinished) {
					// Runs again after images, together with prepareRecipesForUse, before the run
					// is reported finished.
					Application.getInstance().getDB().setRecipesAsNew(maxPublishDateInDB); //все новые рецепты на сервере делаем новыми и в приложении

					//установим дополнительные данные для рецептов, такие как время загрузки и т.д. Потому как заполнение данных этими полями происходит отдельно.
					Application.getInstance().getDB().prepareRecipesForUse();
					
					//закончили обновлять базу
					this.sendUpdateProgress(false, R.string.updateStatusUpdateFinished);
					setUpdateStarted(false);
					
			    	Application.getInstance().getTracker(this.ctx).trackEvent("update", "finished", "", 1);
				}
			}		
		}
	}
	
	public interface OnProccessResultListener {  
		void onComplete(String result);  
		void onError(String msg);  
	}
	
	/**
	 * Executes a server response as SQL off the main thread. onPostExecute, on the main thread,
	 * then advances paging for recipe pages and calls the listener's onError or onComplete.
	 */
	public class ProccessResult extends AsyncTask<String, Void, JSONObject> {

		public static final int PROCESSTYPE_CATEGORIES = 1;
		public static final int PROCESSTYPE_INGREDIENTS = 2;
		public static final int PROCESSTYPE_RECIPES = 3;
		
		//разбор полученной инфы
		protected int processType;
		protected OnProccessResultListener onResultListener = null;
		/**
		 * Set when execServerSQL throws. String.valueOf keeps it non-null even if the exception
		 * message is null.
		 */
		protected String error = null;
		
		public ProccessResult(int type) {
			processType = type;
		}
		
		public void setListener(OnProccessResultListener listener) {  
			onResultListener = listener;  
		}  
	  	
		public OnProccessResultListener getListener() {  
			return onResultListener;  
		} 
		
	    @Override
	    protected JSONObject doInBackground(String... content) {
	    	try {
		    	// Only the first argument is used, and the whole response text is passed to
		    	// execServerSQL as it is.
		    	Application.getInstance().getDB().execServerSQL(content[0]);
	    	}
	    	catch (Exception ex) {
	    		error = String.valueOf(ex.getMessage());
	    	}

	    	// The result carries nothing; success or failure is signalled only through error.
	    	return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Void... values) {
	        super.onProgressUpdate();
	    }
	    
	    @Override
	    protected void onPostExecute(JSONObject jsonObj) {
	        super.onPostExecute(jsonObj);
	        
	        //данные не записались в базу: страницу не считаем загруженной, обновление заканчиваем с ошибкой
	        if (error != null) {
	        	getListener().onError(error);
	        	return;
	        }
	        
			if (PROCESSTYPE_RECIPES == processType) {
				//сюда попадаем после загрузки рецептов, увеличим количество загруженных рецептов
				pageOffset += updatePageLimit; //загрузили рецепты этой страницы, теперь перейдем к другой
				
				// Clamping stops pageOffset from passing serverRecipesCount, so updateRecipes
				// leaves the paging state exactly when all pages are done.
				if (pageOffset > getServerRecipesCount()) pageOffset = getServerRecipesCount();
				
				// Keeping the app count equal to the offset lets getNewServerRecipesCount and a
				// later calcPageOffset see how far loading has got.
				appRecipesCount = pageOffset;
			}
	        
	        //может обновить до следующего уровня обновления
	        getListener().onComplete("");
	    }
	}	
	
	
	
	/**
	 * Update preferences stored in the updateSettings file. updateAllDB is not stored, so each new
	 * instance starts with it false.
	 */
	public class UpdateSettings {
		public Boolean downloadPhoto;
		public Long lastUpdateDate; //дата последнего обновления, в миллисекундах
		public Boolean updateAllDB;
		public int appFontSizeDelta;
		
		SharedPreferences sharedSettings;
		
		public UpdateSettings() {
			downloadPhoto = false;
			lastUpdateDate = null;
			updateAllDB = false;
			
			sharedSettings = getContext().getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
			loadSettings();
		}
		
		public void loadSettings() {
			// 0 means no save has happened yet; this replaces the null set in the constructor.
			lastUpdateDate = sharedSettings.getLong("lastUpdateDate", 0);
			downloadPhoto = sharedSettings.getBoolean("downloadPhoto", false);
			appFontSizeDelta = sharedSettings.getInt("appFontSizeDelta", 0);
		};

		public void setAppFontSize(int delta) {
			// The assignment inside putInt updates the field and the stored value together; commit
			// writes synchronously.
			sharedSettings.edit().putInt("appFontSizeDelta", appFontSizeDelta = delta).commit();
		}
		
		public void saveSettings() {
			SharedPreferences.Editor editor = sharedSettings.edit();
			editor.putBoolean("downloadPhoto", downloadPhoto);
			// Saving stamps lastUpdateDate with the current time, replacing any value set before
			// the call.
			editor.putLong("lastUpdateDate", lastUpdateDate = System.currentTimeMillis());
			editor.commit();
		}
	}
}
