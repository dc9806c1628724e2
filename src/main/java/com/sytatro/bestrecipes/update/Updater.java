/*
 * Downloads categories, ingredients, ingredient types and recipes from the recipe server into the
 * local database page by page, then hands off to the image download and finishes the update.
 * startUpdate prepares page offsets, clearing the database on a worker thread for a full rebuild,
 * and starts the chain with updateCategories. Each stage calls updateEntity, which fetches one
 * page, writes it in a ProccessResult task, advances the offset and calls the same stage again;
 * when updateEntity returns true and the update is not paused, the chain moves to the next stage.
 * updateStatus, the entity infos in UpdateSettings and the wake lock are shared by every stage,
 * and pause, resume and processError change them. Progress goes out as broadcasts, and
 * loadServerInfo fills in the server counts that decide when each stage ends.
 */
package com.sytatro.bestrecipes.update;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.UrlLoader;
import com.sytatro.bestrecipes.utils.Dialogs;
import com.sytatro.bestrecipes2.api.AppApiException;
import com.sytatro.bestrecipes2.utils.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class Updater {

    public static String SHARED_PREFERENCE_NAME="updateSettings";
    /**
     * Carries no extras, so it only signals that the counts held in the settings may have changed.
     */
    public final static String BROADCASTNAME_RECIPES_COUNT = "com.sytatro.bestrecipes.recipescount";
    /**
     * Carries the BROADCASTFIELD_INPROGRESS boolean and the BROADCASTFIELD_MESSAGE text set in
     * sendUpdateProgress.
     */
    public final static String BROADCASTNAME_UPDATE_PROGRESS = "com.sytatro.bestrecipes.updateprogress";
    public final static String BROADCASTFIELD_MESSAGE = "message";
    public final static String BROADCASTFIELD_INPROGRESS = "inProgress";
    public static final String TAG = "RecipeUpdater";


    /**
     * WAITING holds at first and again after finishUpdate, STARTED is set by startUpdate and
     * resume, and PAUSED is set by pause; while PAUSED, progress broadcasts are dropped and the
     * stage chain stops.
     */
    public static final int UPDATE_STATUS_WAITING = 0;
    public static final int UPDATE_STATUS_STARTED = 1;
    public static final int UPDATE_STATUS_PAUSED = 2;


    protected Context ctx;
    protected UrlLoader urlLoader;
    protected com.sytatro.bestrecipes2.api.UrlLoader apiUrlLoader;
    protected UpdateSettings settings;
    protected UpdateImages updateImages;
    /**
     * Read in startUpdate before any record is written, and passed to setRecipesAsNew in
     * finishUpdate.
     */
    protected String maxPublishDateInDB="";
    protected int updateStatus = UPDATE_STATUS_WAITING ;
    /**
     * Cache of the last broadcast that actually went out, replayed by sendLastUpdateProgress; both
     * stay null until the first broadcast sent while not paused.
     */
    protected Boolean lastBroadcastInProgressStatus;
    protected String lastBroadcastMessage=null;

    public Updater(Context ctx) {
        this.ctx = ctx;
        this.urlLoader = new UrlLoader();
        this.apiUrlLoader = new com.sytatro.bestrecipes2.api.UrlLoader();
        this.settings = new UpdateSettings(ctx);
        // UpdateImages keeps this Updater, so it is created last, once the loaders and settings it
        // may reach exist.
        this.updateImages = new UpdateImages(this);
    }

    public UpdateImages getUpdateImages(){
        return this.updateImages;
    }

    public int getUpdateStatus(){
        return this.updateStatus;
    }

    public void setUpdateStatus(int newStatus){
        this.updateStatus = newStatus;
    }


    public UpdateSettings getSettings() {return settings;}

    protected Context getContext(){
        return this.ctx;
    }

    public UrlLoader getUrlLoader() {
        return this.urlLoader;
    }

    public com.sytatro.bestrecipes2.api.UrlLoader getApiUrlLoader() {
        return this.apiUrlLoader;
    }

    /**
     * Returns true whenever the system reports an active network; updateEntity and pause use it to
     * decide between fetching and pausing.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /*
    дополняет информацию об EntityInfo данными сервера
    */
    public void loadServerInfo(){

        // Runs on a plain thread so the network call does not block the caller; results go into
        // the settings, and the UI learns of them only through the recipe count broadcast.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try{
                    // The token is sent only for an authorised account; otherwise the parameter is
                    // empty.
                    JSONObject jsonResponse = getApiUrlLoader().loadUrlJSONObjectData(String.format("https://primary.api.recipes.example/recipe/initialinfo/?language=%s&auth_token=%s",
                                Application.getInstance().getLanguage(),
                                Application.getInstance().getAccount().isAutorized()? Application.getInstance().getAccount().getSettings().getToken():""
                                ));

                     // A server error becomes an AppApiException, which the outer catch handles by
                     // setting the recipe server count to 0; with a count of 0, the offset check
                     // in updateEntity fails, so the recipe stage counts as done.
                     if (!jsonResponse.isNull("error")){
                        throw new AppApiException(
                            jsonResponse.getJSONObject("error").optInt("code"),
                            jsonResponse.getJSONObject("error").optString("message"),
                            jsonResponse.getJSONObject("error").optString("field_name"),
                            jsonResponse.getJSONObject("error").optString("field_value")
                        );
                    }


                    // A missing key stops parsing at that point; values already stored stay set,
                    // and the count broadcast below still goes out. For example, if category_info
                    // is absent, the recipe info is updated while the other entities keep their
                    // earlier values.
                    try {
                        jsonResponse = jsonResponse.getJSONObject("data");


                        JSONObject entityServerInfo = jsonResponse.getJSONObject("recipes_info");
                        getSettings().getRecipeInfo().setServerCount(entityServerInfo.getInt("count"));
                        getSettings().getRecipeInfo().setPageLimit(entityServerInfo.getInt("page_limit"));
                        // The account limit sits at the top level of data, not inside
                        // recipes_info.
                        getSettings().getRecipeInfo().setAvailableAccountCount(jsonResponse.getInt("account_recipes_count_limit"));

                        entityServerInfo = jsonResponse.getJSONObject("category_info");
                        getSettings().getCategoryInfo().setServerCount(entityServerInfo.getInt("count"));
                        getSettings().getCategoryInfo().setPageLimit(entityServerInfo.getInt("page_limit"));

                        entityServerInfo = jsonResponse.getJSONObject("ingredient_info");
                        getSettings().getIngredientInfo().setServerCount(entityServerInfo.getInt("count"));
                        getSettings().getIngredientInfo().setPageLimit(entityServerInfo.getInt("page_limit"));

                        entityServerInfo = jsonResponse.getJSONObject("ingredient_type_info");
                        getSettings().getIngredientTypeInfo().setServerCount(entityServerInfo.getInt("count"));
                        getSettings().getIngredientTypeInfo().setPageLimit(entityServerInfo.getInt("page_limit"));


                        Application app = Application.getInstance();
                        JSONObject appVersions = jsonResponse.getJSONObject("app_versions");
                        // Versions are keyed first by "1" and then by language, and compared with
                        // the installed version code; the flag is only ever set to true here,
                        // never cleared.
                        if (appVersions.getJSONObject(String.valueOf(1)).getInt(app.getLanguage()) > app.getVersionCode()) {
                            app.isNewAppVersionAvailable = true;
                        }

                        // optJSONObject returns null when the key is absent, so the ad settings
                        // are optional.
                        JSONObject adSettings = jsonResponse.optJSONObject("adSettings");
                        if (adSettings!=null){
                            Application.getInstance().prepareADManager(adSettings);

                        }



                    }catch (Exception e){
                        System.out.print(e.getMessage());
                    }

                    updateRecipesCountUI();

                }
                catch (Exception e){
                    e.printStackTrace();
                    // Zeroing the server count makes the recipe stage end at once in updateEntity,
                    // and the broadcast lets receivers show the reset count.
                    getSettings().getRecipeInfo().setServerCount(0);
                    updateRecipesCountUI();
                }
            }
        };
        thread.start();
    }


    public void updateRecipesCountUI(){
        // Sent through the application context, so it does not depend on the lifetime of the
        // context given to the constructor.
        Intent intent = new Intent(BROADCASTNAME_RECIPES_COUNT);
        Application.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    public void sendUpdateProgress(Boolean inProgress, int messageID){
        sendUpdateProgress(inProgress, getContext().getResources().getString(messageID));
    }

    /**
     * While paused, nothing is sent and the cache keeps the previous message; this is why pause
     * broadcasts its message before it sets the PAUSED status.
     */
    public void sendUpdateProgress(Boolean inProgress, String message) {
        if (!isPaused()){
            lastBroadcastInProgressStatus = inProgress;
            lastBroadcastMessage = message;
            Intent intent = new Intent(BROADCASTNAME_UPDATE_PROGRESS);
            intent.putExtra(BROADCASTFIELD_INPROGRESS, inProgress);
            intent.putExtra(BROADCASTFIELD_MESSAGE, message);
            Application.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Repeats the cached broadcast; it does nothing before the first broadcast, and it sends
     * nothing while paused because sendUpdateProgress drops it.
     */
    public void sendLastUpdateProgress(){
        if (lastBroadcastMessage!=null)
            sendUpdateProgress(lastBroadcastInProgressStatus, lastBroadcastMessage);
    }


    public void startUpdate(){

        // The wake lock taken here is released by pause, which processError also reaches, or by
        // finishUpdate.
        Application.getInstance().wakeLockAcquire(PowerManager.PARTIAL_WAKE_LOCK);
        String updateType =  "start_noneFoto";
        if (getSettings().downloadPhoto){updateType =  "start_withFoto";}
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "update", updateType, "", 1L);
        // Resetting both flags makes updateRecipeImagesIfNeed start the image stage again instead
        // of taking it as already running or done.
        this.updateImages.isStarted=false;
        this.updateImages.isFinished=false;

        // Must be read before any page is written, so that the date reflects the database as it
        // was before this update.
        this.maxPublishDateInDB=Application.getInstance().getDB().getMaxPublishDate();

        // Set before the chain starts, because updateEntity treats a paused status as a reason to
        // stop.
        setUpdateStatus(UPDATE_STATUS_STARTED);

        // Offsets are recalculated before any stage builds its URL, since every page URL takes the
        // current offset.
        getSettings().getRecipeInfo().calcPageOffset();
        getSettings().getCategoryInfo().calcPageOffset();
        getSettings().getIngredientInfo().calcPageOffset();

        // The Handler is created on the calling thread, so that thread needs a Looper; the worker
        // thread posts updateCategories or processError back to it, keeping the chain and its
        // dialogs off the worker thread.
        if (getSettings().updateAllDB) {
            sendUpdateProgress(true, R.string.updateClearDB);
            final Handler hndl = new Handler();
            final Runnable clearDB = new Runnable() {
                @Override
                public void run() {
                    try{

                        // Counts are zeroed first, tables cleared next and offsets recalculated
                        // last, so the offsets match the now empty database.
                        getSettings().getRecipeInfo().setAppCount(0);
                        getSettings().getCategoryInfo().setAppCount(0);
                        getSettings().getIngredientInfo().setAppCount(0);
                        getSettings().getIngredientTypeInfo().setAppCount(0);

                        Application.getInstance().getDB().clearRecipes();
                        Application.getInstance().getDB().clearCategories();
                        Application.getInstance().getDB().clearIngredients();
                        Application.getInstance().getDB().clearIngredientsTypeList();

                        getSettings().getRecipeInfo().calcPageOffset();
                        getSettings().getCategoryInfo().calcPageOffset();
                        getSettings().getIngredientInfo().calcPageOffset();
                        getSettings().getIngredientTypeInfo().calcPageOffset();
                    }catch (Exception e){
                        // A failed clearing ends the chain with the update error.
                        hndl.post(new Runnable() {
                            @Override
                            public void run() {
                                processError(null);
                            }
                        });
                        return;
                    }

                    hndl.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCategories();
                        }
                    });

                }
            };
            // startUpdate returns at once; the chain continues only once the clearing finishes and
            // posts its next step.
            new Thread(clearDB).start();

        }
        else
        {
            // In an incremental update, only the ingredient count is reset and its offset
            // recalculated, so the ingredient list is fetched again while the other stages resume
            // from their stored offsets.
            getSettings().getIngredientInfo().setAppCount(0);
            getSettings().getIngredientInfo().calcPageOffset();
            updateCategories();
        }




    }

    public void pause(){
        String str = getContext().getResources().getString(R.string.updateStatusPaused);

        // Without a network, a notice that the connection is missing is put before the paused
        // text.
        if (!isNetworkAvailable()){
            str = getContext().getResources().getString(R.string.updateStatusPausedInternetNotFound) + " " + str;
        }
        // Sent before the status becomes PAUSED; in the other order, sendUpdateProgress would drop
        // this message.
        sendUpdateProgress(true, str);
        setUpdateStatus(UPDATE_STATUS_PAUSED);

        // The image download is marked as suspended only if it has already started.
        if (getUpdateImages().isStarted){
            getUpdateImages().isSuspended=true;
        }
        Application.getInstance().wakeLockRelease();

    }

    public Boolean isPaused(){
        return getUpdateStatus()==UPDATE_STATUS_PAUSED?true:false;
    }

    /**
     * Restarts the chain from the categories stage; updateEntity returns true at once for every
     * stage whose offset has reached its server count, so the chain falls through to the stage
     * that was interrupted.
     */
    public void resume(){
        setUpdateStatus(UPDATE_STATUS_STARTED);
        if (getUpdateImages().isStarted && getUpdateImages().isSuspended){
            getUpdateImages().isSuspended=false;

        }
        Application.getInstance().wakeLockAcquire(PowerManager.PARTIAL_WAKE_LOCK);
        updateCategories();
    }

    /**
     * Always pauses first, which stops the chain, drops later progress broadcasts and releases the
     * wake lock. A null error, or one with no code (optInt gives 0), shows the generic update
     * error dialog.
     */
    protected void processError(JSONObject error){
        pause();
        if (error==null){
            Dialogs.showErrorUpdate(getContext());
        }else {
            switch (error.optInt("code",0)){
                case 105: //not authorised
                    Application.getInstance().getAccount().showDialogLoginRequire(getContext());
                    break;
                default:
                    Dialogs.showErrorUpdate(getContext());
                    break;
            }
        }
    }

    //публикует информацию, о результатах загрузки и разбора данных, в том количестве загруженных записей
    public class ProccessResult extends AsyncTask<JSONArray, Void, Integer> {

        /**
         * Holds one of the PROCESSTYPE constants and selects both the database write and the
         * offset to advance; any other value writes nothing and advances no offset.
         */
        protected int processType;

        public final static int PROCESSTYPE_CATEGORIES = 1;
        public final static int PROCESSTYPE_INGREDIENTS = 2;
        public final static int PROCESSTYPE_RECIPES = 3;
        public final static int PROCESSTYPE_INGREDIENTS_TYPES = 4;
        protected OnProccessResultListener onResultListener = null;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute; a non-null value
         * means the write failed.
         */
        protected String error = null;


        public ProccessResult(int processType){
            this.processType = processType;
        }

        public void setListener(OnProccessResultListener listener){
            this.onResultListener=listener;
        }

        public OnProccessResultListener getListener(){
            return this.onResultListener;
        }

        /**
         * Writes only the first array on the worker thread. The count is the array length, taken
         * only after the write succeeds; on failure it stays 0, and String.valueOf turns a null
         * message into the text "null", so error is still non-null.
         */
        @Override
        protected Integer doInBackground(JSONArray... jsonArray) {
            int resultCount=0;
            try {
                switch (this.processType){
                    case PROCESSTYPE_CATEGORIES:
                        Application.getInstance().getDB().updateCategories(jsonArray[0]);
                        break;
                    case PROCESSTYPE_INGREDIENTS:
                        Application.getInstance().getDB().updateIngredients(jsonArray[0]);
                        break;
                    case PROCESSTYPE_RECIPES:
                        Application.getInstance().getDB().updateRecipes(jsonArray[0]);
                        break;
                    case PROCESSTYPE_INGREDIENTS_TYPES:
                        Application.getInstance().getDB().updateIngredientTypes(jsonArray[0]);
                        break;
                }
                resultCount = jsonArray[0].length();
            }
            catch (Exception e){
                error = String.valueOf(e.getMessage());
            }
            return resultCount;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate();
        }



        @Override
        protected void onPostExecute(Integer recrodsCount) {
            super.onPostExecute(recrodsCount);

            // A failed database update goes to onError, and the offset stays on that page.
            if (error != null) {
                getListener().onError(error);
                return;
            }
            // The offset advances before the listener runs, because the listener calls the same
            // update method again and that call builds its URL from the new offset.
            switch (this.processType){
                case PROCESSTYPE_CATEGORIES:
                    getSettings().getCategoryInfo().incrementPageOffset();
                    break;
                case PROCESSTYPE_INGREDIENTS:
                    getSettings().getIngredientInfo().incrementPageOffset();
                    break;
                case PROCESSTYPE_RECIPES:
                    getSettings().getRecipeInfo().incrementPageOffset();
                    break;
                case PROCESSTYPE_INGREDIENTS_TYPES:
                    getSettings().getIngredientTypeInfo().incrementPageOffset();
                    break;
            }


            // The listener must be set before execute().
            getListener().onComplete(recrodsCount, "");

        }
    }

    /**
     * Called after a page is written and its offset advanced; each stage's implementation asks for
     * the next page.
     */
    public interface OnEntityUpdateListener {
        public void onComplete(int recrodsCount, String content);
    }

    /**
     * Adds onError for a failed database write, which updateEntity turns into processError.
     */
    public interface OnProccessResultListener {
        public void onComplete(int recrodsCount, String content);
        public void onError(String description);
    }

    /**
     * Returns true when no request was sent, either because the entity is done or because the
     * update is paused or offline; it returns false when a request is in flight and the stage will
     * continue through the listener. For example, with a server count of 300 and an offset of 200
     * it fetches a page, while with an offset of 300, or an app count equal to 300, it returns
     * true.
     */
    protected Boolean updateEntity(final EntityInfo entityInfo, int resourceID, String query, final int processType, final OnEntityUpdateListener listener){
        Boolean result = false;

        if (entityInfo.getPageOffset()<entityInfo.getServerCount() && entityInfo.getServerCount()!=entityInfo.getAppCount() ){
            // Offline or paused means pause and return true; callers then check isPaused and stop
            // instead of moving on.
            if (isNetworkAvailable() && !isPaused()){

                // A resourceID of -1 means no progress message; otherwise the format string gets
                // the current offset and the server count.
                if (resourceID != -1) {
                    sendUpdateProgress(true, String.format(getContext().getResources().getString(resourceID), entityInfo.getPageOffset(), entityInfo.getServerCount() ));
                }
                Log.d(TAG, query);
                // The callback treats any status other than "ok" as a server error and passes its
                // error object to processError, which chooses the dialog by code.
                getUrlLoader().getJSONUrl(query, new UrlLoader.OnUrlLoadJsonListener() {
                    @Override
                    public void onComplete(JSONObject content) {
                        if (!content.optString("status").equals("ok")) {
                            processError(content.optJSONObject("error"));
                        } else {
                            JSONArray jsonArray;

                            try {
                                // Records are expected under data.records; if they are missing,
                                // the generic error path runs and pauses the update.
                                jsonArray = content.getJSONObject("data").getJSONArray("records");
                            }
                            catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                                processError(null);
                                return;
                            }
                            // A new task is made for every page, because an AsyncTask instance can
                            // be executed only once.
                            ProccessResult proccessResult = new ProccessResult(processType);
                            proccessResult.setListener(new OnProccessResultListener() {
                                @Override
                                public void onError(String description) {
                                    Log.d(TAG, description);
                                    processError(null);
                                }

                                @Override
                                public void onComplete(int recordsCount, String result) {
                                    listener.onComplete(recordsCount, result);
                                }

                            });

                            proccessResult.execute(jsonArray);
                        }
                    }

                    @Override
                    public void onError(String description) {
                        Log.d(TAG, description);
                        processError(null);
                    }
                });

            }
            else
            {
                pause();
                result = true;
            }
        }
        else
        {
            result = true;
        }
        return result;
    }



    /**
     * Each completed page calls updateCategories again with the advanced offset; once updateEntity
     * reports the stage finished and the update is not paused, the chain moves on to ingredients.
     * Only this query sends the language.
     */
    protected void updateCategories(){
        final CategoryInfo entityInfo = getSettings().getCategoryInfo();
        if ( updateEntity(entityInfo, R.string.updateStatusUpdateCategories, String.format("https://primary.api.recipes.example/recipe/categories/?language=%s&offset=%s", Application.getInstance().getLanguage(), entityInfo.getPageOffset()), ProccessResult.PROCESSTYPE_CATEGORIES,
                new OnEntityUpdateListener() {
                    @Override
                    public void onComplete(int recordsCount, String content) {
                        updateCategories();
                    }
                }) && !isPaused() ){
            updateIngredients();
        }
    }

    /**
     * Same loop as categories, without language or token; its offset is reset in startUpdate, so
     * every update starts this stage from the beginning.
     */
    protected void updateIngredients(){
        final IngredientInfo entityInfo = getSettings().getIngredientInfo();
        if ( updateEntity(entityInfo, R.string.updateStatusUpdateIngredients, String.format("https://primary.api.recipes.example/recipe/ingredients/?offset=%s", entityInfo.getPageOffset() ), ProccessResult.PROCESSTYPE_INGREDIENTS,
                new OnEntityUpdateListener() {
                    @Override
                    public void onComplete(int recordsCount, String content) {
                        updateIngredients();
                    }
                }) && !isPaused() ){
            updateIngredientTypes();
        }
    }

    /**
     * The URL carries no offset, so every call requests the same resource, and the stage ends
     * through the offset or count check in updateEntity; -1 means this stage sends no progress
     * message.
     */
    protected void updateIngredientTypes(){
        final IngredientTypeInfo entityInfo = getSettings().getIngredientTypeInfo();
        if ( updateEntity(entityInfo, -1, "https://primary.api.recipes.example/recipe/ingredienttypes/", ProccessResult.PROCESSTYPE_INGREDIENTS_TYPES,
                new OnEntityUpdateListener() {
                    @Override
                    public void onComplete(int recordsCount, String content) {
                        updateIngredientTypes();
                    }
                }) && !isPaused() ){
             updateRecipes();
        }
    }

    /**
     * Every page is followed by a count broadcast. A page shorter than the page limit while the
     * server still has more recipes than the app means the account limit was reached, so the
     * premium dialog shows and the image stage starts. For example, with a limit of 50, a page of
     * 20, a server count of 1000 and an app count of 300, the dialog appears; otherwise the next
     * page is requested.
     */
    protected void updateRecipesPage(){

        final RecipeInfo entityInfo = getSettings().getRecipeInfo();
        if ( updateEntity(entityInfo, R.string.updateStatusUpdateRecipes, String.format("https://primary.api.recipes.example/recipe/recipes/?offset=%s&type=json&auth_token=%s", entityInfo.getPageOffset(), Application.getInstance().getAccount().getSettings().getToken()), ProccessResult.PROCESSTYPE_RECIPES,
                new OnEntityUpdateListener() {
                    @Override
                    public void onComplete(int recordsCount, String content){
                        updateRecipesCountUI();
                        if (recordsCount < entityInfo.getPageLimit() && entityInfo.getServerCount() > entityInfo.getAppCount(true) )
                        {
                            Application.getInstance().getAccount().showDialogPremiumRequire(getContext());

                            updateRecipeImagesIfNeed();
                        }
                        else{
                            updateRecipesPage();
                        }
                    }
                }) && !isPaused() ){
            // A true result here means the recipe pages are done, so updateRecipes repeats the
            // check and goes on to the image stage.
            updateRecipes();
        }
    }

    /**
     * Uses the same offset and count test as updateEntity to choose between fetching more recipe
     * pages and going straight to the image stage.
     */
    protected void updateRecipes(){

        RecipeInfo entityInfo = getSettings().getRecipeInfo();

        if (entityInfo.getPageOffset()<entityInfo.getServerCount() && entityInfo.getServerCount()!=entityInfo.getAppCount() ){
            updateRecipesPage();
        }
        else
        {
            updateRecipeImagesIfNeed();
        }
    }

    /**
     * The first call starts the image download; a later call ends the update only when the images
     * are finished and not suspended, and does nothing while they are still running.
     */
    protected void updateRecipeImagesIfNeed(){
        if (!this.updateImages.isStarted){
            this.updateImages.start();
        }
        else
        {
            //Если загрузка изобрадений уже запущена и текущий обновлатор находится еще в этом же состоянии пост загрузки
            if (this.updateImages.isFinished && !this.updateImages.isSuspended){
                finishUpdate();
            }
        }
    }

    /**
     * Runs only after the image stage has finished, so recipes are marked new against the date
     * captured in startUpdate.
     */
    protected void finishUpdate(){

        Application.getInstance().resetCachedLists();
        Application.getInstance().getDB().setRecipesAsNew(maxPublishDateInDB);
        Application.getInstance().getDB().prepareRecipesForUse();
        // Sent while the status is still STARTED so that it is not dropped; the false flag tells
        // receivers the update has ended.
        sendUpdateProgress(false, R.string.updateStatusUpdateFinished);
        setUpdateStatus(UPDATE_STATUS_WAITING);
        Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "update", "finished", "", 1L);

        // Balances the wake lock taken in startUpdate or resume.
        Application.getInstance().wakeLockRelease();
    }

}
