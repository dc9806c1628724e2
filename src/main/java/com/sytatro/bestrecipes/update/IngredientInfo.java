/*
 * Supplies the number of ingredient rows in the app database to EntityInfo's offset and new-record
 * arithmetic.
 */
package com.sytatro.bestrecipes.update;

import com.sytatro.bestrecipes.Application;

/**
 * Информация об ингредиентах, полученных от сервера
 * */
public class IngredientInfo extends EntityInfo{
	
	public IngredientInfo(Boolean updateAllDB){
		super(updateAllDB);
	}

	@Override
	protected int getAppCountFromDB() {
		return Application.getInstance().getDB().getIngredientsCount();
	}
	
}
