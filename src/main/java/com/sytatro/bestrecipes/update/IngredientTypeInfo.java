/*
 * Supplies the number of ingredient-type rows in the app database to EntityInfo's offset and
 * new-record arithmetic.
 */
package com.sytatro.bestrecipes.update;

import com.sytatro.bestrecipes.Application;

/**
 * Информация об типах ингредиентов, полученных от сервера
 * */
public class IngredientTypeInfo extends EntityInfo{
	public IngredientTypeInfo(Boolean updateAllDB) {
		super(updateAllDB);
	}

	@Override
	protected int getAppCountFromDB() {
		return Application.getInstance().getDB().getIngredientTypesCount();
	}
	
}
