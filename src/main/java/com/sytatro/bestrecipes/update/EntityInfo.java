package com.sytatro.bestrecipes.update;

/**
 * Общая информация об объекте (рецепте, ингредиенте, категории, ...)  
 * */
public abstract class EntityInfo {
	/**
	 * Обновить всю таблицу или только новые рецепты
	 * */
	public Boolean updateAllDB = false;
	/**
	 * Количество записей, полученных от сервера
	 * */
	protected int serverCount = 0;
	/**
	 * Количество записей в БД приложения
	 * */
	protected int appCount = -1;
	/**
	 * Количество записей, которое вернётся с сервера (лимит)
	 * */
	protected int pageLimit = 0;
	/**
	 * Количество записей, которое пропустить при запросе на сервер
	 * */
	protected int pageOffset = 0;
	
	
	/**
	 * Paging counters for one synced table. An appCount of -1 means it has not yet been read from
	 * the database.
	 */
	public EntityInfo(Boolean updateAllDB){
		super();
		this.updateAllDB = updateAllDB;
	}
	
	public void setServerCount(int newCount){
		this.serverCount = newCount;
	}
	
	public int getServerCount(){
		return this.serverCount;
	}
	
	public void setPageLimit(int newLimit){
		this.pageLimit = newLimit;
	}

	public int getPageLimit(){
		return this.pageLimit;
	}
	
	/**
	 * The offset is 0 for a full update, an empty table or a zero limit, so paging starts from the
	 * beginning. The division is integer, so appCount 301 with pageLimit 100 gives offset 300.
	 */
	protected int calcPageOffset(int appCount, int pageLimit){
		int pageOffset = 0;
		//если работаем с БД и ранее получали данные (т.е. обновляем новые рецепты), то смещение рассчитываем
		if (!updateAllDB && appCount > 0 && pageLimit > 0) {
			// делим на лимит (количество на страницу, с учетом очередных рецептов по категории) 
			// например, если с сервер запрашиваем по 100, получили 100, 200, 301 => offset = (100) + (100) + (4) => (1) + (1) + (1)
			// далее получим "остаток" и при следующем запросе учтем поправку
			double d = appCount/pageLimit;
			pageOffset = (int)Math.round(Math.ceil(d) * pageLimit);
		}
		return pageOffset;
	}
	
	public void calcPageOffset(){
		setPageOffset( calcPageOffset(getAppCount(), getPageLimit()) );
	}
	
	/**
	 * Capped at serverCount, so the offset never passes the server total. While serverCount is
	 * still 0, the offset stays 0.
	 */
	public void setPageOffset(int pageOffset){
		this.pageOffset = pageOffset;
		// проверим смещение --> не больше серверного
		if (this.pageOffset > getServerCount()){
			this.pageOffset = getServerCount();
		}
	}
	
	/**
	 * After a page is stored, appCount is set to the new offset instead of being re-read from the
	 * database.
	 */
	public void incrementPageOffset(){
		setPageOffset(getPageOffset() + getPageLimit());
		// записали изменения в БД, значит, у нас появилось количество записей в БД - равное количеству OFFSET
		setAppCount(getPageOffset());
	}
	
	public int getPageOffset(){
		return this.pageOffset;
	}

	/**
	 * Количество записей в таблице
	 */
	public int getAppCount(){
		return getAppCount(false);
	}
	
	/**
	 * Количество записей в таблице
	 * @param updateFromDB Получить актуальное количество из базы, а не из переменной
	 */
	public int getAppCount(boolean updateFromDB){
		// если обновление из БД или еще не запрашивали
		if (updateFromDB || this.appCount<0){
			this.appCount = getAppCountFromDB();
		}
		return this.appCount;
	}
	
	protected abstract int getAppCountFromDB();
	
	public void setAppCount(int newCount){
		this.appCount = newCount;
	}
	
	/**
	 * Stays 0 until the server count is known. It is negative if the table holds more rows than
	 * the server reports.
	 */
	public int getNewServerCount(){
		int count = 0;
		if (getServerCount() > 0){
			count = getServerCount() - getAppCount();
		}
		return count;
	}
	
}
