/*
 * Shared constants: language codes, two banner sizes, a format string for the ad request URL that
 * takes three string arguments in order, and a default place id.
 */
package com.melmelix.lib;

public class SADConstants {
	
	public static final String LANGUAGE_RU = "ru";
	public static final String LANGUAGE_EN = "en";
	
	/** Размер баннера*/
	public static final int BANNERSIZE_80 = 80;
	public static final int BANNERSIZE_120 = 120;
	
	/** URL получения рекламы*/
	public static final String URL_GET_AD = "http://api.startad.mobi/ad/get/?aid=%s&pid=%s&l=%s";
	
	public static final String PLACE_ID_DEFAULT = "default";
	
}
