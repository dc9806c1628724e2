/*
 * Runs one background pass that first marks recipes newer than the updater's maxPublishDateInDB as
 * new, then moves images from an older cache layout. If photo download is enabled, it reads each
 * recipe's Media and MediaVK JSON and makes sure every thumbnail and photo exists on disk. Each
 * image is first looked for in the ImageLoader disc cache, then downloaded right away. Images that
 * fail are queued in listImages as waiting and retried once in downloadImages. Files are named
 * from the VK link, so both download sources write to the same path. When the pass ends,
 * successfully or not, control returns to updater.updateRecipeImagesIfNeed().
 */
package com.sytatro.bestrecipes.update;

import android.database.Cursor;

import com.sytatro.bestrecipes.Application;
import com.sytatro.bestrecipes.CustomMd5FileNameGenerator;
import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes.fragments.CategoryListFragment;
import com.sytatro.bestrecipes2.utils.Tracker;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateImages {

	/**
	 * These are the keys of each per-image map stored in listImages.
	 */
	protected static String ATTR_RECIPE_ID = "recipeId";
	protected static String ATTR_IMG_URLVK = "imageUrlVK";
	protected static String ATTR_IMG_URLCDN = "imageUrlCDN";
	protected static String ATTR_STATUS = "status";

	/**
	 * New entries are queued as waiting. downloadImages switches an entry to processed only after
	 * a successful download.
	 */
	protected static String STATUS_WAITING = "waiting";
	protected static String STATUS_PROCCESSED = "proccessed";

	/**
	 * isStarted is set in start(). isFinished becomes true only after the worker body completes
	 * without an exception. makeListImages polls isSuspended and waits in 100 ms steps while it is
	 * true.
	 */
	public Boolean isFinished = false;
	public Boolean isStarted = false;
	public Boolean isSuspended = false;

	protected ArrayList<Map<String, String>> listImages;
	protected Updater updater;
	protected Md5FileNameGenerator fileNameGenerator;
	
	protected Thread thread;

	public UpdateImages(Updater updater) {
		this.updater = updater;
		listImages = new ArrayList<Map<String, String>>();
	}
	
	/**
	 * The generator is created on first use. It turns an image link into the file name used by
	 * getFileByImageLink.
	 */
	protected Md5FileNameGenerator getFileNameGenerator(){
		if (fileNameGenerator==null){
			fileNameGenerator = new CustomMd5FileNameGenerator();
		}
		return fileNameGenerator;
	}
	
	public void start(){
		this.isStarted = true;
		
		Runnable updateImages = new Runnable() {
			@Override
			public void run() {
				try {
					Application app = Application.getInstance();

					// This runs before the migration and the image scan, so that getNewRecipes in
					// makeListImages sees the freshly marked recipes.
					app.getDB().setRecipesAsNew(updater.maxPublishDateInDB);
					// переносим из старой версии
					moveFromOldVersion();
					if (updater.getSettings().downloadPhoto) {
						app.getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER,
								"update", "start_downloadImages", "", 1L);
						makeListImages();
						downloadImages();
						app.getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER,
								"update", "finish_downloadImages", "", 1L);
						// The first-update flag is cleared here, after a full image pass. Until
						// then, makeListImages keeps scanning every recipe instead of only new
						// ones.
						updater.getSettings().saveAlreadyUpdated();
					}
					isFinished = true;
				} catch (Exception e) {
					updater.processError(null);
				}
				// Runs whether or not the work above threw. If it threw, isFinished stays false and
				// the update is paused with the error.
				updater.updateRecipeImagesIfNeed();
			}
		};
		thread = new Thread(updateImages);
		thread.start();
	}
	
	/**
	 * Builds images/<RecipeURI dir>/<generated name>. Callers always pass the VK link here, so the
	 * VK and CDN copies of an image share one path.
	 */
	protected File getFileByImageLink(int recipeId, String imageLink) {
		String fileName = getFileNameGenerator().generate(imageLink);
		RecipeURI recipeUri = new RecipeURI(recipeId, imageLink);
		return Application.getInstance().getCacheImageDir("images/" + recipeUri.getDir() + "/" + fileName);
	}

	protected Boolean isImageExist(int recipeId, String imageLink) {
		File f = getFileByImageLink(recipeId, imageLink);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}
	}

	protected void migratePhotoFromOld(int recipeId, String imageLinkVK) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		File oldFile = imageLoader.getDiscCache().get(imageLinkVK);

		// The old cache is keyed by the VK link. The return value of renameTo is not checked; if
		// the move fails, isImageExist reports the image as missing and it is downloaded instead.
		if (oldFile != null && oldFile.exists()) {
			File newFile = getFileByImageLink(recipeId, imageLinkVK);

			if (!newFile.getParentFile().exists()){
				newFile.getParentFile().mkdirs();
			}

			oldFile.renameTo(newFile);
		}

	}

	protected void addImageLink(int recipeId, String imageLinkVK,
			String imageLinkCDN) {

		// A migration error is printed and ignored, so the existence check and download still run.
		try {
			migratePhotoFromOld(recipeId, imageLinkVK);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		if (isImageExist(recipeId, imageLinkVK)) {
			return;
		}

		// пытаемся скачать в 1 потоке
		if (downloadFile(recipeId, imageLinkVK, imageLinkCDN)) {
			return;
		}

		Map<String, String> hasMap = new HashMap<String, String>();
		hasMap.put(ATTR_RECIPE_ID, String.valueOf(recipeId));
		hasMap.put(ATTR_IMG_URLVK, imageLinkVK);
		hasMap.put(ATTR_IMG_URLCDN, imageLinkCDN);
		hasMap.put(ATTR_STATUS, STATUS_WAITING);

		listImages.add(hasMap);
	}

	/**
	 * Media (CDN links) and MediaVK (VK links) must have the same structure. Photos are matched by
	 * key when "photos" is an object and by index when it is an array. Any exception, such as a
	 * null Media value, a key missing on the VK side or a shorter VK array, stops the rest of this
	 * recipe's images. Images already handled for the recipe are kept.
	 */
	protected void prepareRecipeImages(Cursor cr) {
		try {
			int recipeId = cr.getInt(cr.getColumnIndex("CookBook_ID"));

			String media = cr.getString(cr.getColumnIndex("Media"));
			String mediaVK = cr.getString(cr.getColumnIndex("MediaVK"));

			if (media.length() > 0) {
				JSONObject json = new JSONObject(media);
				JSONObject jsonVK = new JSONObject(mediaVK);

				// Only the CDN side is checked for a non-empty thumbnail. The VK thumb_src is read
				// without a check and throws if absent.
				if (json.has("thumb_src") && json.getString("thumb_src").length() > 0) {
					addImageLink(recipeId, jsonVK.getString("thumb_src"),
							json.getString("thumb_src"));
				}

				if (json.has("photos")) {
					JSONObject photosObj = json.optJSONObject("photos");
					if (photosObj != null) {
						JSONObject photosVK = jsonVK.getJSONObject("photos");
						String nextImgId;

						for (@SuppressWarnings("rawtypes")
						Iterator iterator = photosObj.keys(); iterator
								.hasNext();) {
							nextImgId = iterator.next().toString();
							JSONObject photo = photosObj
									.getJSONObject(nextImgId);
							JSONObject photoVK = photosVK
									.getJSONObject(nextImgId);
							addImageLink(recipeId, photoVK.getString("src_big"),
									photo.getString("src_big"));
						}
					} else {
						// если photos - массив, а не объект
						JSONArray photosArray = json.getJSONArray("photos");
						JSONArray photosVKArray = jsonVK.getJSONArray("photos");
						for (int i = 0; i < photosArray.length(); i++) {
							JSONObject photo = photosArray.getJSONObject(i);
							JSONObject photoVK = photosVKArray.getJSONObject(i);
							addImageLink(recipeId, photoVK.getString("src_big"),
									photo.getString("src_big"));
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.print(e.getMessage());
		}
	}

	/**
	 * Pages through recipes ordered by PublishDate DESC, 100 at a time. It reads all recipes for a
	 * full update, when no max publish date is known, or before the first update has finished;
	 * otherwise it reads only the new ones. The loop stops when a page has fewer than 100 rows.
	 * For example, 250 recipes give pages of 100, 100 and 50, then it stops; exactly 200 give 100,
	 * 100 and an empty third page.
	 */
	protected void makeListImages() {
		int offset = 0;
		int limit = 100;
		int queryRecordCount = 0;
		int processedRecipesCount = 0, allRecipesCount = 0;

		Cursor cr;
		do {
			if (isSuspended) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {

				}
			} else {
				// With no network the updater is paused and no page is read. The offset stays the
				// same, so the same page is tried on the next iteration.
				if (!updater.isNetworkAvailable()) {
					updater.pause();
				} else {
					if (updater.getSettings().updateAllDB
							|| updater.maxPublishDateInDB == null
							|| updater.getSettings().isFirstUpdate() //до завершения первого обновления скачиваем все изображения
							) {
						// A query with offset 0 and limit 0 is used only for its row count, which
						// becomes the progress total. With zero rows it is queried again for each
						// page.
						if (allRecipesCount == 0) {
							cr = Application
									.getInstance()
									.getDB()
									.getRecipes(
											String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
											String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
											0, 0, "PublishDate", "DESC");
							allRecipesCount = cr.getCount();
							cr.close();
						}
						cr = Application
								.getInstance()
								.getDB()
								.getRecipes(
										String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
										String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
										offset, limit, "PublishDate", "DESC");
					} else {
						if (allRecipesCount == 0) {
							cr = Application
									.getInstance()
									.getDB()
									.getNewRecipes(
											String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
											String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
											0, 0, "PublishDate", "DESC");
							allRecipesCount = cr.getCount();
							cr.close();
						}
						cr = Application
								.getInstance()
								.getDB()
								.getNewRecipes(
										String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
										String.valueOf(CategoryListFragment.ALL_CATEGORY_ID),
										offset, limit, "PublishDate", "DESC");
					}
					queryRecordCount = cr.getCount();

					if (cr.moveToFirst() && cr.getCount() > 0) {
						for (int i = 0; i < cr.getCount(); i++) {
							processedRecipesCount++;
							prepareRecipeImages(cr);

							// The cursor is advanced before the progress message, which reports
							// recipes processed so far against the total.
							cr.moveToNext();
							updater.sendUpdateProgress(
									true,
									String.format(
									updater.ctx.getResources().getString(
											R.string.updateStatusPrepareDownloadListImages),
											processedRecipesCount, allRecipesCount));
						}
					}
					cr.close();
					offset = offset + limit;
				}
			}
		} while (queryRecordCount >= limit);
	}
	
	protected void moveFromOldVersion(){
		File fileOld = Application.getInstance().getCacheImageDir("image");
		
		if (fileOld.exists()){
			// переносим файлы из папки image ({recipeId}/{filename}) в папку images
			File fileNew = Application.getInstance().getCacheImageDir("images");
			if (!fileNew.exists()){
				fileNew.mkdirs();
			}

			try{
				File[] imgDirs = fileOld.listFiles();
				if (imgDirs.length > 0){
					Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "update", "migrateFromOldVersionStart",
						"", 1L);
					for(int i=0; i < imgDirs.length; i++){
						if (imgDirs[i].isDirectory()){
							File[] childImages = imgDirs[i].listFiles();
							if (childImages.length > 0){
								for(int iChild=0; iChild < childImages.length; iChild++){
									File target = new File(fileNew.getAbsolutePath() + "/" + (new RecipeURI(Integer.valueOf(imgDirs[i].getName()), childImages[iChild].getName()).getDir()) + "/" + childImages[iChild].getName());
									target.getParentFile().mkdirs();
									childImages[iChild].renameTo(target);
								}
							}
							// File.delete removes a directory only when it is empty, so a
							// directory with a file that failed to move stays behind.
							imgDirs[i].delete();
							updater.sendUpdateProgress(true, String.format(updater.getContext().getResources().getString(R.string.updateStatusMigrateImagesFromOldVersion), i+1, imgDirs.length) );
						}
					}
					Application.getInstance().getTracker().trackEvent(Tracker.TrackerName.APP_TRACKER, "update", "migrateFromOldVersionFinished",
							"", 1L);
				}
				// This too succeeds only if the old root is now empty.
				fileOld.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Retries each entry still marked waiting exactly once. Entries that fail again stay waiting.
	 * Progress is sent for every entry, including ones already processed, as i+1 of the list size.
	 */
	protected void downloadImages() {
		if (listImages.size() > 0) {
			for (int i = 0; i < listImages.size(); i++) {
				if (listImages.get(i).get(ATTR_STATUS).equals(STATUS_WAITING)) {
					if (downloadFile(Integer.valueOf(listImages.get(i).get(ATTR_RECIPE_ID)),
									listImages.get(i).get(ATTR_IMG_URLVK),
									listImages.get(i).get(ATTR_IMG_URLCDN))) {
						listImages.get(i).put(ATTR_STATUS, STATUS_PROCCESSED);
					}
				}
				updater.sendUpdateProgress(
						true,
						String.format(
						updater.getContext().getResources()
								.getString(R.string.updateStatusDownloadingImages), i+1, listImages.size()));
			}
		}

	}
	
	/**
	 * Tries the VK link first and falls back to the CDN link. Both write to the path derived from
	 * the VK link. It returns false only when both downloads throw, and each exception is only
	 * printed.
	 */
	protected Boolean downloadFile(int recipeId, String imageLinkVK, String imageLinkCDN){
		
		File fileNew = getFileByImageLink(recipeId, imageLinkVK);
		
		try {
			FileUtils.copyURLToFile(new URL(imageLinkVK), fileNew);
			fileNew = null;
			return true;
		} catch (Exception e) {
			System.out.println(e);
		}

		try {
			FileUtils.copyURLToFile(new URL(imageLinkCDN), fileNew);
			return true;
		} catch (Exception e) {
			System.out.println(e);
		}
		
		return false;
	}
	
}
