package com.sytatro.bestrecipes;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.sytatro.bestrecipes2.utils.diskcache.RecipeURI;

/**
 * Names image files in the disc cache. The image loader and UpdateImages both use it, so an image
 * that an update downloads is the file the loader finds for the same link; a "recipeId||url" key
 * (RecipeURI) is named by its link.
 */
public class CustomMd5FileNameGenerator extends Md5FileNameGenerator {
	@Override
	public String generate(String imageUri) {
		return super.generate(new RecipeURI(imageUri).getImageUrl());
	}
}
