/*
 * Maps disk-cache keys to files, using RecipeURI to split each key into a recipe id and an image
 * URL. Images for a positive recipe id go under a per-recipe subdirectory. All other images go
 * directly in the cache root.
 */
package com.sytatro.bestrecipes2.utils.diskcache;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;

public class UnlimitedDiskCache extends BaseDiscCache {

    public UnlimitedDiskCache(File cacheDir) {
        super(cacheDir);
    }
    public UnlimitedDiskCache(File cacheDir, FileNameGenerator fileNameGenerator) {
        super(cacheDir, fileNameGenerator);
    }

    @Override
    public File get(String key) {
        RecipeURI recipeUri = new RecipeURI(key);
        String fileName = fileNameGenerator.generate(recipeUri.getImageUrl());

        File cachedFile;
        if (recipeUri.getRecipeId() > 0) {
            cachedFile = new File(cacheDir, recipeUri.getDir());
            if(!cachedFile.exists()){
                cachedFile.mkdirs();
            }
        } else {
            cachedFile = cacheDir;
        }
        return new File(cachedFile, fileName);
    }

    @Override
    public void put(String key, File file) {}
}
