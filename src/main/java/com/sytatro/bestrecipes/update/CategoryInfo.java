/*
 * Supplies the number of category rows in the app database to EntityInfo's offset and new-record
 * arithmetic.
 */
package com.sytatro.bestrecipes.update;

import com.sytatro.bestrecipes.Application;

/**
 * Информация о категориях, полученных от сервера
 * */
public class CategoryInfo extends EntityInfo {
	

	public CategoryInfo(Boolean updateAllDB){
		super(updateAllDB);
	}
	
	@Override
	protected int getAppCountFromDB(){
		return Application.getInstance().getDB().getCategoriesCount();
	}
	
}
