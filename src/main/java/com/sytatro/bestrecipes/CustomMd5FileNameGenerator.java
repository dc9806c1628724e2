package com.sytatro.bestrecipes;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * Names image files in the disc cache. The image loader and UpdateImages both use it, so an image
 * that an update downloads is the file the loader finds for the same link.
 */
public class CustomMd5FileNameGenerator extends Md5FileNameGenerator {
}
