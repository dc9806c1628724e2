/*
 * Runs the image part of an update on its own thread. It first moves cached images out of an older
 * folder layout. Then, if photo download is on, it collects image links from recipe rows and
 * downloads every image not yet cached. Each file is named from its VK link by the file name
 * generator, so an image already on disk is skipped. Every stage reports through
 * updater.sendUpdateProgress. When the thread ends, with or without an error, it calls
 * updater.updateRecipes.
 */
package com.sytatro.bestrecipes;

import android.database.Cursor;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class UpdateImages {

	protected Md5FileNameGenerator fileNameGenerator;
	protected Updater updater;
	/**
	 * Each entry maps the VK link, the CDN link and a status of waiting or processed.
	 */
	protected ArrayList<Map<String, String>> listImages;

	protected static String ATTR_IMG_URLVK = "imageUrlVK";
	protected static String ATTR_IMG_URLCDN = "imageUrlCDN";
	protected static String ATTR_STATUS = "status";

	/**
	 * The maps store this very constant, so the reference comparison in downloadImages matches
	 * entries that are still waiting.
	 */
	protected static String STATUS_WAITING = "waiting";
	protected static String STATUS_PROCCESSED = "proccessed";
	
	public Boolean isFinished = false;
	public Boolean isStarted = false;

	public UpdateImages(Updater updaterRef) {
		updater = updaterRef;
		listImages = new ArrayList<Map<String, String>>();
	}
	
	/**
	 * The generator is created on first use and then reused.
	 */
	protected Md5FileNameGenerator getFileNameGenerator(){
		if(fileNameGenerator == null){
			fileNameGenerator = new CustomMd5FileNameGenerator();
		}

		return fileNameGenerator;
	}

	public void start() {
		
		isStarted = true;
		
		Runnable updateImages = new Runnable() {

			@Override
			public void run() {

				try {
					// Migration runs even when photo download is switched off.
					moveFromOldVersion();

					if (updater.getSettings().downloadPhoto) {
						Application
								.getInstance()
								.getTracker(updater.ctx)
								.trackEvent("update", "start_downloadImages",
										"", 1);

						makeListImages();
						downloadImages();

						Application
								.getInstance()
								.getTracker(updater.ctx)
								.trackEvent("update", "finish_downloadImages",
										"", 1);
					}
					// Reached only when every step succeeded; isFinished stays false after an
					// exception.
					isFinished = true;
				} catch (Exception e) {
					// getMessage may be null; String.valueOf turns that into the text "null"
					// instead of throwing.
					updater.updateFailed(String.valueOf(e.getMessage()));
				}

				// Runs after success and failure alike, so the recipe phase always follows the
				// image phase.
				updater.updateRecipes();
			}
		};
		Thread thread = new Thread(updateImages);
		thread.start();
	}
	
	protected File getFileByImageLink(String imageLink) {

		// Only the VK link gives the name, so an image downloaded from the CDN link lands in the
		// same file.
		return Application.getInstance().getCacheImageDir("images/" + getFileNameGenerator().generate(imageLink));
	}

	protected Boolean isImageExist(String imageLink) {

		if (getFileByImageLink(imageLink).exists()) 
			return true;
		else
			return false;
	}

	protected void addImageLink(String imageLinkVK, String imageLinkCDN) {

		// Entries are checked only against files on disk, so a link found in two rows is queued
		// twice.
		if (!isImageExist(imageLinkVK)) {
			Map<String, String> hasMap = new HashMap<String, String>();

			hasMap.put(ATTR_IMG_URLVK, imageLinkVK);
			hasMap.put(ATTR_IMG_URLCDN, imageLinkCDN);
			hasMap.put(ATTR_STATUS, STATUS_WAITING);

			listImages.add(hasMap);
		}
	}

	protected void makeListImages() {

		Cursor cr;

		// Only new recipes are scanned when a full update is not requested and maxPublishDateInDB
		// is known; otherwise every recipe is scanned.
		if (!updater.getSettings().updateAllDB
				&& updater.maxPublishDateInDB != null)
			cr = Application
					.getInstance()
					.getDB()
					.getNewRecipes(
							String.valueOf(CategoryListActivity.ALL_CATEGORY_ID),
							String.valueOf(CategoryListActivity.ALL_CATEGORY_ID),
							0, 0, "PublishDate", "DESC");
		else
			cr = Application
					.getInstance()
					.getDB()
					.getRecipes(
							String.valueOf(CategoryListActivity.ALL_CATEGORY_ID),
							String.valueOf(CategoryListActivity.ALL_CATEGORY_ID),
							0, 0, "PublishDate", "DESC");

		// An empty cursor is closed here and the list stays empty, so downloadImages returns at
		// once.
		if (!cr.moveToFirst() || cr.getCount() <= 0) {
			cr.close();
			return;
		}

		// moveToFirst already placed the cursor, so each pass reads the current row before
		// moveToNext. Progress reads as i + 1 of the total, for example 3 of 40 on the third row.
		for (int i = 0; i < cr.getCount(); i++) {
			try {
				String media = cr
						.getString(cr.getColumnIndex("Media"));
				String mediaVK = cr
						.getString(cr.getColumnIndex("MediaVK"));
				// Rows with empty Media are skipped. MediaVK must parse with the same keys, or a
				// JSONException ends that row after any links already added.
				if (media.length() > 0) {
					JSONObject json = new JSONObject(media);
					JSONObject jsonVK = new JSONObject(mediaVK);

					if (json.has("thumb_src")
							&& json.getString("thumb_src").length() > 0)
						addImageLink(jsonVK.getString("thumb_src"),
								json.getString("thumb_src"));

					if (json.has("photos")) {
						JSONObject photos = json.getJSONObject("photos");
						JSONObject photosVK = jsonVK.getJSONObject("photos");

						Iterator<?> keys = photos.keys();

						while (keys.hasNext()) {
							// the same photo key is looked up in both sets
							String key = keys.next().toString();
							JSONObject photo = photos.getJSONObject(key);
							JSONObject photoVK = photosVK.getJSONObject(key);

							addImageLink(photoVK.getString("src_big"),
									photo.getString("src_big"));
						}
					}
				}
			} catch (Exception e) {
				// An error in one row is printed and the loop goes on to the next row.
				System.out.print(e.getMessage());
			}
			cr.moveToNext();
			updater.sendUpdateProgress(
					true,
					String.format(updater.ctx.getResources().getString(
							R.string.updateStatusPrepareDownloadListImages),
							i + 1, cr.getCount()));
		}
		cr.close();
	}
	
	protected void moveFromOldVersion(){
		
		// The older layout keeps images in subfolders of "image"; their files are moved flat into
		// "images".
		File fileOld = Application.getInstance().getCacheImageDir("image");
		
		if(fileOld.exists()){
			
			File fileNew = Application.getInstance().getCacheImageDir("images");
			if(!fileNew.exists()){
				fileNew.mkdirs();
			}
			
			File[] imgDirs = fileOld.listFiles();
			
			// Progress counts folders by their index among all entries, so with five entries the
			// second folder reports 2 of 5.
			if(imgDirs.length > 0){
				
				Application
				.getInstance()
				.getTracker(updater.ctx)
					.trackEvent("update", "migrateFromOldVersionStart", "", 1);
				
				for(int i=0;i<imgDirs.length;i++){
					if(imgDirs[i].isDirectory()){
						File[] childImages = imgDirs[i].listFiles();
						
						if(childImages.length > 0){
							for(int iChild=0;iChild<childImages.length;iChild++){
								childImages[iChild].renameTo(new File(fileNew.getAbsolutePath() + "/" + childImages[iChild].getName()));									
							}
						}
						imgDirs[i].delete();
						updater.sendUpdateProgress(true, String.format(updater.getContext().getResources().getString(R.string.updateStatusMigrateImagesFromOldVersion), (i+1), imgDirs.length));
					}
				}
				
				Application
				.getInstance()
				.getTracker(updater.ctx)
					.trackEvent("update", "migrateFromOldVersionFinished", "", 1);
			}
			
			// File.delete removes a folder only when it is empty, so any plain files left in the
			// old folder keep it in place.
			fileOld.delete();
		}
	}

	protected void downloadImages() {

		if (listImages.size() <= 0)
			return;

		// An entry whose download failed stays waiting, and progress is sent for every entry,
		// downloaded or not.
		for (int i = 0; i < listImages.size(); i++) {

			if (listImages.get(i).get(ATTR_STATUS) == STATUS_WAITING) {
				if (downloadFile(listImages.get(i).get(ATTR_IMG_URLVK), listImages.get(i).get(ATTR_IMG_URLCDN)))
					listImages.get(i).put(ATTR_STATUS, STATUS_PROCCESSED);
			}
			updater.sendUpdateProgress(true, String.format(updater.getContext().getResources().getString(R.string.updateStatusDownloadingImages), (i+1), listImages.size()));
		}
	}

	protected Boolean downloadFile(String imageLinkVK, String imageLinkCDN) {

		Boolean result = true;
		// The VK link is tried first and the CDN link second, both through UrlLoader.localUrl and
		// into the same file. The result is false only when both attempts throw.
		File fileNew = getFileByImageLink(imageLinkVK);

		try {
			FileUtils.copyURLToFile(new URL(UrlLoader.localUrl(imageLinkVK)), fileNew);
		} catch (Exception e) {
			System.out.println(e);
			try {
				FileUtils.copyURLToFile(new URL(UrlLoader.localUrl(imageLinkCDN)), fileNew);
			} catch (Exception e1) {
				System.out.println(e1);
				result = false;
			} 
		}

		return result;
	}
}
