package com.sytatro.bestrecipes.update;

import com.sytatro.bestrecipes.Application;

/**
 * Информация о рецептах, полученных от сервера
 * */
public class RecipeInfo extends EntityInfo{
	/**
	 * Количество доступных рецептов на аккаунте пользователя
	 * */
	protected int availableAccountCount = 0;
	
	public RecipeInfo(Boolean updateAllDB){
		super(updateAllDB);
		
	}
	
	@Override
	protected int getAppCountFromDB(){
		return Application.getInstance().getDB().getRecipesCount();
	}
	
	public int getAvailableAccountCount() {
		return availableAccountCount;
	}
	
	public void setAvailableAccountCount(int availableCount) {
		this.availableAccountCount = availableCount;
	}
	
	/**
	 * Количество рецептов, которые можно добавить (нарастить)
	 * */
	public int getNewAvailableAccountCount() {
		int newCount = 0;
		// если без ограничений, возвращаем сколько нашли на сервере
		if (Application.getInstance().getAccount().isPremium()){
			newCount = getNewServerCount();
		} else {
			if (getAppCount() < getAvailableAccountCount()){
				newCount = getAvailableAccountCount() - getAppCount();
			} 
		}
		return newCount;
	}
}
