package com.selbedor.voicestart_free;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseConnector {

	// Таблицы БД
	static final String TABLE_NAME_PRIL = "prilogen";              // Приложения
	static final String TABLE_NAME_KONT = "kontaktov";             // Контакты
	static final String TABLE_NAME_IZBR = "izbrannoe";             // Избранное - Приложения и Контакты
	static final String TABLE_NAME_NASTR = "nastroek" ;            // Настройки
	static final String TABLE_NAME_COMANDS = "comands";            // Узкоспециализированные приложения
	static final String TABLE_NAME_DEISTV = "deistv";              // Действия
	static final String TABLE_NAME_SLOVA = "index_slov";           // Индекс всех слов
	static final String TABLE_NAME_SSILKI = "ssilki_slov";         // Ссылки для всех слов

	private static final String DATABASE_NAME = "VoiceStartBaza";  // Имя БД
	private static final String TAG = "myLogs";                    // Для логов

	SharedPreferences sp;
	public static final String WIDGET_PREF = "widget_pref";
	public static final String VERSIY_OLD_DB = "versiy_old_db";

	// Перемины, для подключения БД
	private DatabaseOpenHelper databaseOpenHelper; // Создание экземпляра DatabaseOpenHelper
	private SQLiteDatabase database; // Переменная для соединения с БД ( есть метод close() )

    // Номер версии БД. Нужно повышать для вызова onUpgrade()
	final int DB_VERSION = 5;

	// Конструктор класса
	public DatabaseConnector(Context context)
	{
		// Create a new DatabaseOpenHelper
		databaseOpenHelper = new DatabaseOpenHelper(context, DATABASE_NAME, null, DB_VERSION);

		/*
		 * The DatabaseOpenHelper constructor has four arguments:
			1. The app Context (in this case, the Activity that created this DatabaseConnector)
			2. The database's name
			3. A CursorFactory
			4. The database version number (must be 1 or higher)
		 */
	}

	// Подключение к базе данных
	public void open() throws SQLException
	{
		// Create or open a database for reading/writing:
		database = databaseOpenHelper.getWritableDatabase();
	}

	// Закрыть соединение с БД	
	public void close()
	{
		// close may be called before open, in which case there is nothing to close.
		if (database != null)
			database.close(); // Закрываем базу данных
	}

	// Перенос контактов из временной таблицы после обновления БД
	public void upgreidKont14(){
		databaseOpenHelper.upgreidKont14();
	}
	public void upgreidKont24(){
		databaseOpenHelper.upgreidKont24();
	}

	// Этот метод удаляет таблицу по имени.
	public void deleteTbl(String tbl)
	{	databaseOpenHelper.deleteTable(tbl); }

	// Делает выборку данных таблицы переданной в параметрах
	public Cursor getAll(String siltka)
	{
		// Метод query предназначен для выборки данных из БД
		// Получить все данные в таблице из переданных параметров
		return database.query(siltka, null, null, null, null, null, null);
	}

	// Удаляет запись по внутренней ссылке ( _id ). Таблица должна быть указана в siltka
	public void delete_po_id(long value, String siltka)
	{ delete_po_id(value, siltka, database); }
	public void delete_po_id(long value, String siltka, SQLiteDatabase db)
	{
		// The id is pasted directly into the WHERE clause. This is fine for a numeric long, but it
		// must stay numeric.
		db.delete(siltka, "_id=" + value, null);

		// Без переустановки "_id" (AUTOINCREMENT) при удалении записей -
		// подсчет ID назначается еще большего значения, чем до удаления.
	}

	// Удаляет записи слов таблицы переданой переменной, отыскав эти слова в индексной таблице TABLE_NAME_SLOVA
	// Под номером ID - это номер обновляемой строки.
	public void sverkaSlov(String[] s, String siltka, int ID)
	{ sverkaSlov(s, siltka, ID, database); }
	public void sverkaSlov(String[] s, String siltka, int ID, SQLiteDatabase db)
	{
		// c is the number of spoken words to process. It is 1 when slots 1 and 2 are both null, 2
		// when only slot 2 is null, and 3 otherwise. s must have at least three elements.
		int c = 3; // Колличество выборок = количество произносимых слов
		if( s[1] == null & s[2] == null )
			c = 1;
		else if( s[2] == null )
			c = 2;
		for( int i = 0; i < c; i++ ){ // Ищу ссылки для каждого слова переданной строки в индексной таблице
			if( s[i] != null ){
				Cursor kurs1 = search_slovo(s[i], db);
				if( kurs1.moveToFirst() ){
					// Получили значение слова, теперь ищем ссылки на это слово в таблице ссылок на слова
					int ind = kurs1.getColumnIndex("_id");
					int slovo_id = kurs1.getInt(ind);
					kurs1.close();

					Cursor kurs2 = search_ssilka(slovo_id, db);
					if( kurs2.moveToFirst() ){
						int id_d = kurs2.getColumnIndex("_id");        // номер метки в табл ссылок
						int tbl_d = kurs2.getColumnIndex("tbl_ssilka");  // название таблицы, где находится слово
						int id_zap_d = kurs2.getColumnIndex("id_zapis"); //номер записи в __строке__ таблицы "tbl_ssilka"

						// When the word is shared by several rows, only the link for this table
						// and this ID is deleted and the word stays. The loop stops at the first
						// match.
						if( kurs2.getCount() > 1 ){ // в случае если много обнаружено записей ищу одну подходящую по коду табилцы и номеру строки (ID)
							do{
								String tblDat = kurs2.getString(tbl_d);    // название таблицы
								int id_zapisi = kurs2.getInt(id_zap_d); // номер записи в табл поиска
								if( tblDat.equals(siltka) & id_zapisi == ID ){
									int id_sslk = kurs2.getInt(id_d);
									// удаляю ссылку на строку с искомой таблицей и ее _ид
									delete_po_id(id_sslk, TABLE_NAME_SSILKI, db);
									break;                             // выхожу из цикла
								}
							}while(kurs2.moveToNext());
						}else{
							// в случае когда обнаружена только 1-на запись, то
							// удаляю эту строку и само слово
							int id_sslk = kurs2.getInt(id_d);
							// удаляю ссылку на строку с искомой таблицей и ее _ид
							delete_po_id(id_sslk, TABLE_NAME_SSILKI, db);
							// удаляю само слово
							delete_po_id(slovo_id, TABLE_NAME_SLOVA, db);
						}
					}
					kurs2.close();
				}else kurs1.close();
			}
		}
	}

	public void createTableComand( String nameTbl ){
		databaseOpenHelper.createTableComand( nameTbl );
	}

	public void add_new_str_comand_deistv( Visitka vs ){
		// Имя таблицы передается в vs.activityName_or_ssilka
		ContentValues cv = new ContentValues();
		cv.put("flag", vs.flag);

		// A dop of zero or less is stored as -1 in both uslznachen and znachen, meaning no value.
		// Otherwise uslznachen is 1 and znachen holds dop.
		if( vs.dop <= 0 ){
			cv.put("uslznachen",-1);
			cv.put("znachen",-1);
		}else{
			cv.put("uslznachen", 1);
			cv.put("znachen", vs.dop);
		}

		// The target table name comes from vs.activityName_or_ssilka. It must be a table made by
		// createTableComand, because only those tables have flag, uslznachen and znachen.
		database.insert( vs.activityName_or_ssilka, null, cv );
	}

	public void update_str_comand_deistv( Visitka vs ){
		// Имя таблицы передается в vs.activityName_or_ssilka, номер строки - в vs.dop2
		ContentValues cv = new ContentValues();

		if( vs.dop <= 0 ){
			cv.put("uslznachen",-1);
			cv.put("znachen",-1);
		}else{
			cv.put("uslznachen", 1);
			cv.put("znachen", vs.dop);
		}

		// vs.dop2 holds the _id of the row to update. flag is not changed.
		database.update( vs.activityName_or_ssilka, cv, "_id=" + vs.dop2, null);
	}

	/**
	 * The result has a single activityName_ssilka column, with a row for each match.
	 */
	public Cursor getSilkiComands( String act ){
		// Будет возвращен Курсор с одним столбцом, содержащим только ActivityName.
		return database.query( TABLE_NAME_COMANDS, new String[]{"activityName_ssilka"},
		   "activityName_ssilka = ?", new String[] {act}, null, null, null);
	}

	// Этот метод служит для того, чтобы обновлять существующую запись в таблице
	// Для этого надо указать переменную с записью класса Visitka и номер строки
	// на которуб нужно записать Visitka и имя таблицы
	public void update_str(long ID, Visitka vs, String siltka){

		ContentValues cv = new ContentValues();

		cv.put("name", vs.name_one);
		cv.put("ikon", vs.ikon);
		cv.put("golos_one", vs.golos_one);
		cv.put("golos_two", vs.golos_two);
		cv.put("golos_three", vs.golos_three);
		// The izbrannoe table holds every kind of entry, so it always gets all columns plus tipe.
		// The other tables get only the columns their schema has, chosen by tipe.
		if( siltka.equals( TABLE_NAME_IZBR ) ){
			cv.put("packageName_id", vs.packageName_or_id);
			cv.put("activityName_ssilka", vs.activityName_or_ssilka);
			cv.put("flag", vs.flag);
			cv.put("tipe", vs.tipe);
		}else{
			switch( vs.tipe ){
				case 0: // Приложения
					cv.put("packageName_id", vs.packageName_or_id);
					cv.put("activityName_ssilka", vs.activityName_or_ssilka);
					break;
				case 1: // Контакты
					cv.put("name_two", vs.name_two);
					cv.put("packageName_id", vs.packageName_or_id);
					cv.put("activityName_ssilka", vs.activityName_or_ssilka);
					break;
				case 2: // Настройки
					// Only the settings branch of update writes flag + 1, while add_new_str stores
					// vs.flag unchanged. Callers have to pass the flag with that offset in mind.
					cv.put("flag", vs.flag + 1);
					break;
				case 3:
					// The actions table has only the flag besides the shared columns, as the
					// inserts write it.
					cv.put("flag", vs.flag);
					break;
				default:
					break;
			}
		}

		database.update(siltka, cv, "_id=" + ID, null);
	}

	// Обновление только полей с голосом.
	public void update_golos(long ID, String[] temp, String siltka){

		ContentValues cv = new ContentValues();

		cv.put("golos_one", temp[0]);
		cv.put("golos_two", temp[1]);
		cv.put("golos_three", temp[2]);

		database.update(siltka, cv, "_id=" + ID, null);
	}

	/* Добавляет в таблицу сразу несколько записей из списка объектов Visitka. Если в записи есть
	 * произносимые слова, то они также записываются в таблицу слов TABLE_NAME_SLOVA и в таблицу
	 * ссылок TABLE_NAME_SSILKI */

	public void add_new_str(ArrayList<Visitka> list, String siltka){

		// Создаем экземпляр, кат-й используется для добавления записей в таблицу с помощью метода insert.
		ContentValues cv = new ContentValues();

		// Запускам цикл из того, что пришло в переменной
		for(Visitka vs : list){

			cv.clear(); // Очищаем значения предыдущей записи

			cv.put("name", vs.name_one);
			cv.put("ikon", vs.ikon);
			cv.put("golos_one", vs.golos_one);
			cv.put("golos_two", vs.golos_two);
			cv.put("golos_three", vs.golos_three);
			if( siltka.equals( TABLE_NAME_IZBR ) ){
				cv.put("packageName_id", vs.packageName_or_id);
				cv.put("activityName_ssilka", vs.activityName_or_ssilka);
				cv.put("flag", vs.flag);
				cv.put("tipe", vs.tipe);
			}else{
				switch( vs.tipe ){
					case 0: // Приложения
						cv.put("packageName_id", vs.packageName_or_id);
						cv.put("activityName_ssilka", vs.activityName_or_ssilka);
						break;
					case 1: // Контакты
						cv.put("name_two", vs.name_two);
						cv.put("packageName_id", vs.packageName_or_id);
						cv.put("activityName_ssilka", vs.activityName_or_ssilka);
						break;
					case 2: // Настройки
						cv.put("flag", vs.flag);
						break;
					case 3:
						cv.put("flag", vs.flag);
						break;
					case 6: // Спец приложения
						cv.put("activityName_ssilka", vs.activityName_or_ssilka);
						break;
					default:
						break;
				}
			}

			// Добавляем данные в таблицу и получаем _id новой строки
			long ind = database.insert(siltka, null, cv);

			// Дальше идет проверка есть ли в переданных голосовах что-нибудь и если есть, то записываю
			// эту информацию в таблицу поиска.
			if( vs.golos_one != null  ) {
				// Link rows record a word's position (1 to 3) and the total word count. For
				// example, "позвонить маме" gives (1,2) and (2,2). A record with golos_one null
				// gets no links.
				if (vs.golos_two == null & vs.golos_three == null) {
					scerka_insert_slovo(vs.golos_one, siltka, ind, vs.tipe, 1, 1);
				} else if (vs.golos_three == null) {
					scerka_insert_slovo(vs.golos_one, siltka, ind, vs.tipe, 1, 2);
					scerka_insert_slovo(vs.golos_two, siltka, ind, vs.tipe, 2, 2);
				} else {
					scerka_insert_slovo(vs.golos_one, siltka, ind, vs.tipe, 1, 3);
					scerka_insert_slovo(vs.golos_two, siltka, ind, vs.tipe, 2, 3);
					scerka_insert_slovo(vs.golos_three, siltka, ind, vs.tipe, 3, 3);
				}
			}
		}
	}

	/* Добавляет в таблицу одну запись из объекта Visitka и записывает ее произносимые слова
	 * в таблицу слов и таблицу ссылок. */

	public void add_new_str(Visitka vs, String siltka ){

		// Создаем экземпляр, кат-й используется для добавления записей в таблицу с помощью метода insert.
		ContentValues cv = new ContentValues();

		cv.put("name", vs.name_one);
		cv.put("ikon", vs.ikon);
		cv.put("golos_one", vs.golos_one);
		cv.put("golos_two", vs.golos_two);
		cv.put("golos_three", vs.golos_three);

		if( siltka.equals( TABLE_NAME_IZBR ) ){
			cv.put("packageName_id", vs.packageName_or_id);
			cv.put("activityName_ssilka", vs.activityName_or_ssilka);
			cv.put("ikon", vs.ikon);
			cv.put("flag", vs.flag);
			cv.put("tipe", vs.tipe);
		}else {
			switch( vs.tipe ){
				case 0: // Приложения
					cv.put("packageName_id", vs.packageName_or_id);
					cv.put("activityName_ssilka", vs.activityName_or_ssilka);
					break;
				case 1: // Контакты
					cv.put("name_two", vs.name_two);
					cv.put("packageName_id", vs.packageName_or_id);
					cv.put("activityName_ssilka", vs.activityName_or_ssilka);
					break;
				case 2: // Настройки
					cv.put("flag", vs.flag);
					break;
				case 3:
					cv.put("flag", vs.flag);
					break;
				case 6: // Спец приложения
					cv.put("activityName_ssilka", vs.activityName_or_ssilka);
					break;
				default:
					break;
			}
		}

		// insert returns -1 when it fails. The links would then point at _id -1.
		int ind = (int)database.insert(siltka, null, cv);

		// Дальше идет проверка есть ли в переданных голосовах что-нибудь и если есть, то записываю
		// эту информацию в таблицу поиска. A record with golos_one null gets no links.
		if( vs.golos_one == null ) return;
		if( vs.golos_two == null & vs.golos_three == null ){
			scerka_insert_slovo( vs.golos_one, siltka, ind, vs.tipe, 1, 1 );
		}else if( vs.golos_three == null ){
			scerka_insert_slovo( vs.golos_one, siltka, ind, vs.tipe, 1, 2 );
			scerka_insert_slovo( vs.golos_two, siltka, ind, vs.tipe, 2, 2 );
		}else{
			scerka_insert_slovo( vs.golos_one, siltka, ind, vs.tipe, 1, 3 );
			scerka_insert_slovo( vs.golos_two, siltka, ind, vs.tipe, 2, 3 );
			scerka_insert_slovo( vs.golos_three, siltka, ind, vs.tipe, 3, 3 );
		}
	}

	// Возвращает курсор с записями таблицы tab с указанным packageName_id
	public Cursor sverka_packageName_id(String siltka, String tab ){
		return database.query(tab, null, "packageName_id = ?", new String[] {siltka}, null, null, null );
	}

	// Возвращает курсор с записями таблицы tab с указанным _id
	public Cursor sverka_id(String siltka, String tab ){
		return database.query( tab, null, "_id = ?", new String[]{siltka}, null, null, null );
	}

	// Возвразает курсов с записями, в которыйх будет место с одинаковыми метками
	public Cursor sverka_flag(int indf, String tab ){
		// The flag is compared as text through a bound argument. SQLite's type affinity still
		// matches the integer column.
		return database.query( tab, null, "flag = ?", new String[]{Integer.toString( indf )}, null, null, null);
	}

	// Получить строку в таблице по указанному _id ( все значения )
	public Cursor search_one(String tabl, int position){
		return database.query(tabl, null, "_id = ?", new String[]{Integer.toString(position)}, null, null, null);
	}

	// Обновляет только одно поле - номер позиции в списке избранного - "index_stroki"
	public void update_izbr(long ID, int index){
		ContentValues cv = new ContentValues();
		cv.put("index_stroki", index);
		// Only the list position is changed, which is how the favourites list is reordered without
		// touching the word links.
		database.update("izbrannoe", cv, "_id=" + ID, null);
	}

	/* МЕТОДЫ ТАБЛИЦЫ СО ВСЕМИ СЛОВАМИ, УПОМИНАНИЯ В ОСТАЛЬНЫХ ТАБЛИЦАХ:
	 * если слова еще нет в таблице слов, то оно добавляется, затем добавляется ссылка на него */
	public void scerka_insert_slovo(String slovo, String tabl, long ID, int metka, int kolOdSlova, int kolSlov){

		long id = sverka_slovo( slovo );

		// -1 from sverka_slovo means the word is new. It is inserted first so that its fresh _id
		// can be stored in the link.
		if( id == -1 ){
			id = insert_slovo( slovo ); // получить _id (num string)
			insert_ssilka(id, tabl, ID, metka, kolOdSlova, kolSlov);
		}else
			insert_ssilka(id, tabl, ID, metka, kolOdSlova, kolSlov);
	}

	// Этот метод для однойго слова произносимого в функции. Он добавит слово в таблицу
	public long insert_slovo( String slovo ){
		ContentValues cv = new ContentValues();

		cv.put("slovo", slovo);
		// The long _id is cast to int, and -1 is returned when the insert fails.
		return (int)database.insert( TABLE_NAME_SLOVA, null, cv ); // Добавляем данные в таблицу
	}

	// Возвращает _id слова в таблице слов или -1, если слова нет
	public long sverka_slovo(String slovo){
		// -1 is never a valid AUTOINCREMENT _id, so it can serve as the not-found mark. Only the
		// first matching row is read.
		long id = -1; // если курсов пустой - то будет возвращен -1

		Cursor kursor = database.query( TABLE_NAME_SLOVA, null, "slovo = ?", new String[] {slovo}, null, null, null);

		if ( kursor.moveToFirst() ) {
			int ind = kursor.getColumnIndex("_id");
			id = kursor.getInt(ind);
		}
		kursor.close();

		return id;
	}

	public Cursor search_slovo( String slovo ){
		return search_slovo(slovo, database);
 	}

	// Метод поиска слова, но возвразает сразу весь курсор.
	public Cursor search_slovo( String slovo, SQLiteDatabase db ){
		return db.query( TABLE_NAME_SLOVA, null, "slovo = ?", new String[] {slovo}, null, null, null);
	}

	// Этот метод для обычного insert ( добавления одной ссылки на записть )
	public void insert_ssilka( long ID_slova, String tabl, long ID_str, int met, int strSl, int strKol ){
			ContentValues cv = new ContentValues();

			cv.put("ssilka_slovo", ID_slova);
			cv.put("tbl_ssilka", tabl);
			cv.put("id_zapis", ID_str);
			cv.put("ind_slova", strSl);      // Находится ли строка на 1, 2 или 3 месте
			cv.put("count_slov", strKol);   // Вообще количество произносимых слов в строке
			cv.put("tipe", met);

			database.insert( TABLE_NAME_SSILKI, null, cv );
	}
	// Получить ссылки на слово по его _id
	public Cursor search_ssilka(int id_sl ){
		return search_ssilka(id_sl, database);
	}

	// Метод поиска ссылок по _id слова, но возвразает сразу весь курсор.
	public Cursor search_ssilka(int id_sl, SQLiteDatabase db){
		return db.query(TABLE_NAME_SSILKI, null, "ssilka_slovo = ?", new String[] {Integer.toString(id_sl)}, null, null, null);
	}
	/* КОНЕЦ ДЕРЖАТЕЛЯ МЕТОДОВ ТАБЛИЦЫ СО ВСЕМИ СЛОВАМИ, УПОМИНАНИЯМИ И ССЫЛКАМИ */

	public void ferst_metka( String siltka ){
		ContentValues cv = new ContentValues(); // Создаем экземпляр

		cv.put("name", siltka);
		cv.put("index_metki", 0);

		database.insert( "metki", null, cv ); // Добавляем данные в таблицу
	}

	// Этот метод ищет имя в таблице metki и возвращает курсор с найденными строками
	public Cursor metka_sverka(String siltka){
		return database.query("metki", null, "name = ?", new String[] {siltka}, null, null, null);
	}






	/*******************************************************************************************
	 * Помощник для создания и обновления БД.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper
	{
		Context ctx;

		// Public constructor
		public DatabaseOpenHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version)
		{
			// When the stored version is lower than the version passed here, onUpgrade runs on the
			// first getWritableDatabase.
			super(context, name, factory, version);
			ctx = context;
		}

		// Основной метод.
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Every searchable table shares name, ikon and golos_one to golos_three, so the same
			// insert code serves all of them.
			String query = "CREATE TABLE " + TABLE_NAME_PRIL+ " (_id integer primary key autoincrement, "
					+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
					+ "packageName_id TEXT, activityName_ssilka TEXT); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE " + TABLE_NAME_KONT + " (_id integer primary key autoincrement, "
					+ "name TEXT, name_two TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
					+ "packageName_id TEXT, activityName_ssilka TEXT, ikon TEXT); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE " + TABLE_NAME_IZBR + " (_id integer primary key autoincrement, "
					+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
					+ "packageName_id TEXT, activityName_ssilka TEXT, flag integer, tipe integer, "
					+ "index_stroki integer); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE " + TABLE_NAME_NASTR  + " (_id integer primary key autoincrement, "
					+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, flag integer); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE " + TABLE_NAME_COMANDS  + " (_id integer primary key autoincrement, "
					+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
					+ "activityName_ssilka TEXT); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE " + TABLE_NAME_DEISTV  + " (_id integer primary key autoincrement, "
					+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, flag integer); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE metki (_id integer primary key autoincrement, name TEXT, "
					+ "index_metki integer); ";

			db.execSQL(query); // execute the query

			query = "CREATE TABLE " + TABLE_NAME_SLOVA  + " (_id integer primary key autoincrement, "
					+ "slovo TEXT); ";

			db.execSQL(query); // execute the query

			// Each row links one word (ssilka_slovo) to one row (tbl_ssilka, id_zapis), together
			// with its position and the word count.
			query = "CREATE TABLE " + TABLE_NAME_SSILKI  + " (_id integer primary key autoincrement, "
					+ "ssilka_slovo integer, tbl_ssilka TEXT, id_zapis integer, tipe integer, "
					+ "ind_slova integer, count_slov integer); ";

			db.execSQL(query); // execute the query
		}

		public void deleteTable(String siltka)
		{
			SQLiteDatabase upd = getReadableDatabase();
			// The name is pasted into SQL, and dropping a missing table throws.
			upd.execSQL("DROP TABLE " + siltka + ";");
		}

		public void createTableComand( String nameTbl ){
			SQLiteDatabase upd = getReadableDatabase();
			// Command tables hold only flag and the uslznachen/znachen pair written by
			// add_new_str_comand_deistv.
			upd.execSQL("CREATE TABLE " + nameTbl
					+ " (_id integer primary key autoincrement, flag integer, uslznachen integer, znachen integer); ");
		}

		/* Этот метод принимает
		 * строку, котораю необходимо разбить на слова. Проверит на количество слов и
		 * поместит во вновь созданный массив. Вернет массив.
		 * Если слов больше трех, то берутся первые два слова длиннее двух букв. */
		public String[] getGolos( String golos ){

			Log.d(TAG, "getGolos = " + golos);
			// The text is lowercased, trimmed and split on runs of whitespace. For a single word,
			// the untrimmed lowercase original is returned, so any surrounding spaces stay in it.
			String[] myMas = golos.toLowerCase().trim().split("\\s+");
			String[] tempMas = new String[0];

			if( myMas.length == 1)
				tempMas = new String[]{ golos.toLowerCase() };
			else if( myMas.length == 2)
				tempMas = new String[]{ myMas[0], myMas[1] };
			else if( myMas.length == 3)
				tempMas = new String[]{ myMas[0], myMas[1], myMas[2] };
			else{
				// With more than three words, the first two words longer than two letters are
				// taken. For example, "open the big red box" gives "open", "the". i never goes
				// past 2.
				int i = 0;

				String[] tempMas2 = new String[3];
				for( int j = 0; i < 2 & j < myMas.length; j++ ){
					if( myMas[j].length() > 2 ) {      //слова больше 2 букв
						tempMas2[i] = myMas[j];
						i++;
					}
				}

				// If none of the words is longer than two letters, the first three words are used.
				if (i == 0) {
					tempMas = new String[]{myMas[0], myMas[1], myMas[2]};
				}else if (i == 1) {
					tempMas = new String[]{tempMas2[0]};
				}else if (i == 2) {
					tempMas = new String[]{tempMas2[0], tempMas2[1]};
				}else if (i == 3) {
					tempMas = new String[]{tempMas2[0], tempMas2[1], tempMas2[2]};
				}
			}

			return tempMas;
		}

		// An icon of any drawable class (adaptive, vector, bitmap) drawn onto a new ARGB bitmap at
		// its own size, so that it can be encoded as Base64.
		public String ikonka(Drawable re){
			Bitmap icon = Bitmap.createBitmap(re.getIntrinsicWidth(),re.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(icon);
			re.setBounds(0,0, canvas.getWidth(), canvas.getHeight());
			re.draw(canvas);
			return ConvertImage.toBase64( icon );
		}

		/* Берет переданное слово и проверяет, есть ли оно в таблице, если нет, то добавляет,
		 * если есть ссылку. */
		public void scerka_insert_slovo_upgr(SQLiteDatabase db, String slovo, String table, int ID, int metka, int index, int tSlov){

			int id = sverka_slovo_upgr(db, slovo);

			if( id == -1 ){
				id = insert_slovo_upgr( db, slovo );
				insert_ssilka_upgr(db, id, table, ID, metka, index, tSlov);
			}else
				insert_ssilka_upgr(db, id, table, ID, metka, index, tSlov);
		}

		public int insert_slovo_upgr( SQLiteDatabase db, String slovo ){
			ContentValues cv = new ContentValues();

			cv.put("slovo", slovo);
			return (int)db.insert(TABLE_NAME_SLOVA, null, cv);
		}

		public int sverka_slovo_upgr(SQLiteDatabase db, String slovo){
			int id = -1; // если курсов пустой - то будет возвращен -1

			Cursor kursor = db.query(TABLE_NAME_SLOVA, null, "slovo = ?", new String[] {slovo}, null, null, null);

			if ( kursor.moveToFirst() ) {
				int ind = kursor.getColumnIndex("_id");
				id = kursor.getInt(ind);
			}
			kursor.close();
			return id;
		}

		public void insert_ssilka_upgr(SQLiteDatabase db, int id, String tab, int id_str, int met, int ind, int countSl ){

			ContentValues cv = new ContentValues();

			cv.put("ssilka_slovo", id);
			cv.put("tbl_ssilka", tab);
			cv.put("id_zapis", id_str);
			cv.put("ind_slova", ind);         // Находится ли строка на 1, 2 или 3 месте
			cv.put("count_slov", countSl);   // Вообще количество произносимых слов в строке
			cv.put("tipe", met);

			db.insert(TABLE_NAME_SSILKI, null, cv);
		}

		/* Переносит все контакты устройства в таблицу контактов. Голос берется из временной
		 * таблицы kontaktov_prom (по имени контакта), если он там есть, иначе из имени контакта.
		 * После переноса временная таблица удаляется.
		 */
		public void upgreidKont14(){
			// This runs on its own transaction after the database has opened. It must be called
			// once, after an upgrade from 1, since it drops kontaktov_prom at the end.
			SQLiteDatabase db = getReadableDatabase();

			ContentValues cv = new ContentValues();

			db.beginTransaction();

			try{
				Cursor kontakty = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						null, null, null, null);

				String[][] listSesona = Loader.getIcon( ctx.getContentResolver(), ctx );

				if( kontakty != null && kontakty.moveToFirst() )
				{
					int id_name = kontakty.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME );
					int _id = kontakty.getColumnIndex( ContactsContract.Contacts._ID );

					do{
						// Проверяю нет ли этого контакта в таблице Временных значений, т.к. пользователь их мог изменить
						Cursor kontaktyProm = db.query( "kontaktov_prom", null, "name_kontaktov = ?", new String[]{ kontakty.getString( id_name ) }, null, null, null );

						String[] temp = getGolos( kontakty.getString( id_name ).toLowerCase() );

						// Если удалось найти ссылку, то перезаписываем значения
						if( kontaktyProm != null & kontaktyProm.getCount() > 0 ){
							kontaktyProm.moveToFirst();
							temp = getGolos( kontaktyProm.getString( kontaktyProm.getColumnIndex( "golos_kontaktov" ) ).toLowerCase() );
						}
						kontaktyProm.close();

						int idFotos = kontakty.getColumnIndex( ContactsContract.Contacts.PHOTO_ID );
						// "person" is the default marker when a contact has no photo. Otherwise
						// the contact's content Uri is stored.
						String filePhoto = "person";

						if( idFotos != -1 && kontakty.getLong( idFotos ) != 0){
							Uri fotoUri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, kontakty.getLong( _id ) );
							filePhoto = fotoUri.toString();
						}

						cv.clear();
						cv.put("name", kontakty.getString(id_name));
						cv.put("name_two", Loader.getName2(kontakty.getString(_id), ctx.getContentResolver()));
						// Получаем ID (имя) и ищем к нему ссылку на иконку контакта
						Cursor kurNom = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{ kontakty.getString( _id ) }, null);

						// The icon address stays empty when the raw contact's account type is not
						// in listSesona.
						String adress = "";
						if( kurNom.moveToFirst() ){
							int sesId = kurNom.getColumnIndex( "account_type_and_data_set" );
							if( sesId != -1 ){
								String sessia = kurNom.getString( sesId );
								for( int i = 0; i < listSesona.length; i++ ){
									// The first element of each listSesona entry is the account
									// type and the second is its icon address.
									if( listSesona[i][0].equals( sessia ) ){
										adress = listSesona[i][1];
										break;
									}
								}
							}
						}
						kurNom.close();
						cv.put("ikon", adress);
						cv.put("packageName_id", kontakty.getString(_id));
						cv.put("activityName_ssilka", filePhoto);
						if( temp.length == 1 ) {
							cv.put("golos_one", temp[0]);
						}else if( temp.length == 2 ) {
							cv.put("golos_one", temp[0]);
							cv.put("golos_two", temp[1]);
						}else if( temp.length == 3 ) {
							cv.put("golos_one", temp[0]);
							cv.put("golos_two", temp[1]);
							cv.put("golos_three", temp[2]);
						}

						// Добавляем данные в таблицу и получаем _id новой строки
						int ind = (int)db.insert("kontaktov", null, cv);

						if( temp.length == 1 ){
							scerka_insert_slovo_upgr(db, temp[0], "kontaktov", ind, 1, 1, 1);
						}else if( temp.length == 2 ){
							scerka_insert_slovo_upgr(db, temp[0], "kontaktov", ind, 1, 1, 2);
							scerka_insert_slovo_upgr(db, temp[1], "kontaktov", ind, 1, 2, 2);
						}else if( temp.length == 3 ){
							scerka_insert_slovo_upgr(db, temp[0], "kontaktov", ind, 1, 1, 3);
							scerka_insert_slovo_upgr(db, temp[1], "kontaktov", ind, 1, 2, 3);
							scerka_insert_slovo_upgr(db, temp[2], "kontaktov", ind, 1, 3, 3);
						}
					}while( kontakty.moveToNext() );
				}

				kontakty.close();

				// Удаляем таблицу со временными конаткатми
				db.execSQL("drop table kontaktov_prom;");

				db.setTransactionSuccessful();
			}finally {
				db.endTransaction();
			}
		}
		
		/* Переносит в таблицу контактов только те контакты устройства, которые найдены во
		 * временной таблице kontaktov_prom (по id контакта). После переноса временная таблица удаляется.
		 */
		public void upgreidKont24(){
			// This is the same as upgreidKont14, but it matches kontaktov_prom by contact id, and
			// contacts missing from it are not added.
			SQLiteDatabase db = getReadableDatabase();

			ContentValues cv = new ContentValues();

			db.beginTransaction();

			try{
				Cursor kontakty = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						null, null, null, null);

				String[][] listSesona = Loader.getIcon( ctx.getContentResolver(), ctx );

				if( kontakty != null && kontakty.moveToFirst() )
				{
					int id_name = kontakty.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME );
					int _id = kontakty.getColumnIndex( ContactsContract.Contacts._ID );

					do{
						int idFotos = kontakty.getColumnIndex( ContactsContract.Contacts.PHOTO_ID );
						String[] temp;
						String filePhoto = "person";
						
						// Проверяю нет ли этого контакта в таблице Временных значений, т.к. пользователь их мог изменить
						Cursor kontaktyProm = db.query( "kontaktov_prom", null, "id_kontaktov = ?", new String[]{ kontakty.getString( _id ) }, null, null, null );

						// Если удалось найти ссылку, то записываем контакт
						if( kontaktyProm != null & kontaktyProm.getCount() > 0 ){
							kontaktyProm.moveToFirst();
							
							if( idFotos != -1 && kontakty.getLong( idFotos ) != 0){
								Uri fotoUri = ContentUris.withAppendedId( ContactsContract.Contacts.CONTENT_URI, kontakty.getLong( _id ) );
								filePhoto = fotoUri.toString();
							}

							cv.clear();
							cv.put("name", kontakty.getString(id_name));
							cv.put("name_two", Loader.getName2(kontakty.getString(_id), ctx.getContentResolver()));
							// Получаем ID (имя) и ищем к нему ссылку на иконку контакта
							Cursor kurNom = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{ kontakty.getString( _id ) }, null);
							String adress = "";
							if( kurNom.moveToFirst() ){
								int sesId = kurNom.getColumnIndex( "account_type_and_data_set" );
								if( sesId != -1 ){
									String sessia = kurNom.getString( sesId );
									for( int i = 0; i < listSesona.length; i++ ){
										if( listSesona[i][0].equals( sessia ) ){
											adress = listSesona[i][1];
											break;
										}
									}
								}
							}
							kurNom.close();
							cv.put("ikon", adress);
							temp = getGolos( kontaktyProm.getString( kontaktyProm.getColumnIndex( "golos_kontaktov" ) ).toLowerCase() );
							cv.put("packageName_id", kontakty.getString(_id));
							cv.put("activityName_ssilka", filePhoto);
							if( temp.length == 1 ) {
								cv.put("golos_one", temp[0]);
							}else if( temp.length == 2 ) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
							}else if( temp.length == 3 ) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
								cv.put("golos_three", temp[2]);
							}

							// Добавляем данные в таблицу и получаем _id новой строки
							int ind = (int) db.insert("kontaktov", null, cv);

							if (temp.length == 1) {
								scerka_insert_slovo_upgr(db, temp[0], "kontaktov", ind, 1, 1, 1);
							} else if (temp.length == 2) {
								scerka_insert_slovo_upgr(db, temp[0], "kontaktov", ind, 1, 1, 2);
								scerka_insert_slovo_upgr(db, temp[1], "kontaktov", ind, 1, 2, 2);
							} else if (temp.length == 3) {
								scerka_insert_slovo_upgr(db, temp[0], "kontaktov", ind, 1, 1, 3);
								scerka_insert_slovo_upgr(db, temp[1], "kontaktov", ind, 1, 2, 3);
								scerka_insert_slovo_upgr(db, temp[2], "kontaktov", ind, 1, 3, 3);
							}
						}
						kontaktyProm.close();
					}while( kontakty.moveToNext() );
				}

				kontakty.close();

				// Удаляем таблицу со временными конаткатми
				db.execSQL("drop table kontaktov_prom;");

				db.setTransactionSuccessful();
			}finally {
				db.endTransaction();
			}
		}

		/*******************************************************************************************
		 * Этот метод переводит старые значения поля "flag" таблицы настроек в новые номера.
		 * Если настройка со старым flag отсутствует в новом списке, то она удаляется из таблиц
		 * настроек и избранного вместе со ссылками на слова. Если настройка с таким же именем
		 * уже встречалась, то повторная строка тоже удаляется.
		 * Вызывается в конце onUpgrade(...).
		 */

		public void upgreidNastr( SQLiteDatabase db ){

			// Position in this array is the flag number the settings table used before version 5,
			// so its order must not change.
			String[] puti = new String[]{	"android.settings.ACCESSIBILITY_SETTINGS", "android.settings.ADD_ACCOUNT_SETTINGS",
					"android.settings.AIRPLANE_MODE_SETTINGS", "android.settings.APN_SETTINGS",
					"android.settings.APPLICATION_DETAILS_SETTINGS",
					"android.settings.APPLICATION_DEVELOPMENT_SETTINGS", "android.settings.APPLICATION_SETTINGS",
					"android.settings.BLUETOOTH_SETTINGS", "android.settings.DATA_ROAMING_SETTINGS",
					"android.settings.DATE_SETTINGS", "android.settings.DEVICE_INFO_SETTINGS",
					"android.settings.DISPLAY_SETTINGS", "android.settings.INPUT_METHOD_SETTINGS",
					"android.settings.INTERNAL_STORAGE_SETTINGS", "android.settings.LOCALE_SETTINGS",
					"android.settings.LOCATION_SOURCE_SETTINGS", "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS",
					"android.settings.MANAGE_APPLICATIONS_SETTINGS", "android.settings.MEMORY_CARD_SETTINGS",
					"android.settings.NETWORK_OPERATOR_SETTINGS", "android.settings.NFCSHARING_SETTINGS",
					"android.settings.NFC_SETTINGS", "android.settings.PRIVACY_SETTINGS",
					"android.settings.QUICK_LAUNCH_SETTINGS", "android.search.action.SEARCH_SETTINGS",
					"android.settings.SECURITY_SETTINGS", "android.settings.SETTINGS",
					"android.settings.SOUND_SETTINGS", "android.settings.SYNC_SETTINGS",
					"android.settings.USER_DICTIONARY_SETTINGS", "android.settings.WIFI_IP_SETTINGS",
					"android.settings.WIFI_SETTINGS", "android.settings.WIRELESS_SETTINGS", "settings", "authorities"};

			// Position in this array is the new flag number. Names that appear only in puti are
			// treated as dropped settings.
			String[] putiStar = new String[]{   "android.settings.ACCESSIBILITY_SETTINGS", "android.settings.ADD_ACCOUNT_SETTINGS",
					"android.settings.AIRPLANE_MODE_SETTINGS", "android.settings.APN_SETTINGS",
					"android.settings.BLUETOOTH_SETTINGS", "android.settings.DATA_ROAMING_SETTINGS",
					"android.settings.DATE_SETTINGS", "android.settings.DEVICE_INFO_SETTINGS",
					"android.settings.DISPLAY_SETTINGS", "android.settings.INPUT_METHOD_SETTINGS",
					"android.settings.INTERNAL_STORAGE_SETTINGS", "android.settings.LOCALE_SETTINGS",
					"android.settings.LOCATION_SOURCE_SETTINGS", "android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS",
					"android.settings.MEMORY_CARD_SETTINGS", "android.settings.NETWORK_OPERATOR_SETTINGS",
					"android.settings.NFCSHARING_SETTINGS", "android.settings.NFC_SETTINGS",
					"android.settings.PRIVACY_SETTINGS", "android.settings.QUICK_LAUNCH_SETTINGS",
					"android.search.action.SEARCH_SETTINGS", "android.settings.SECURITY_SETTINGS",
					"android.settings.SETTINGS", "android.settings.SOUND_SETTINGS", "android.settings.SYNC_SETTINGS",
					"android.settings.USER_DICTIONARY_SETTINGS", "android.settings.WIFI_IP_SETTINGS",
					"android.settings.WIFI_SETTINGS", "android.settings.WIRELESS_SETTINGS"};

			// Новый номер flag для каждого действия
			Map<String, Integer> map = new HashMap<String, Integer>();
			for(int i = 0; i < putiStar.length; i++)
				map.put(putiStar[i], i);

			// Перечисление массива всех найденных настроек из настроечной таблицы
			Cursor favoritesCursor = db.query(TABLE_NAME_NASTR, null, null, null, null, null, null);
			ArrayList<Visitka> arrListDatabase = new ArrayList<Visitka>();

			if ( favoritesCursor != null & favoritesCursor.getCount() > 0 && favoritesCursor.moveToFirst() )
			{
				// Получаем колонки курсора с данной строкой
				int nameCol = favoritesCursor.getColumnIndex("name");
				int ikonCol = favoritesCursor.getColumnIndex("ikon");
				int golos_oneCol = favoritesCursor.getColumnIndex("golos_one");
				int golos_twoCol = favoritesCursor.getColumnIndex("golos_two");
				int golos_threeCol = favoritesCursor.getColumnIndex("golos_three");
				int flagCol = favoritesCursor.getColumnIndex("flag");
				int _idCol = favoritesCursor.getColumnIndex("_id");

				// цикл перечисления настроек
				do {
					Visitka vs = new Visitka( favoritesCursor.getString(nameCol), null,
							favoritesCursor.getString(ikonCol), favoritesCursor.getString(golos_oneCol),
							favoritesCursor.getString(golos_twoCol), favoritesCursor.getString(golos_threeCol),
							"", "", favoritesCursor.getInt(flagCol), 2 );
					vs.dop2 = favoritesCursor.getInt(_idCol);

					arrListDatabase.add( vs ); // Записываем настройку в список

				}while( favoritesCursor.moveToNext() );
 			}
			favoritesCursor.close();

			ContentValues cv = new ContentValues();

			Set<String> setNames = new HashSet<String>();

			// j is advanced only when a row is kept. After remove(j), the next element moves into
			// slot j, so skipping the increment makes sure no element is passed over.
			for( int j = 0; j < arrListDatabase.size(); ){
				// Проверяю - если такого действия нет в новом списке,
				// то удаляю строку из таблиц избранное и настроек.
				Visitka vs = arrListDatabase.get( j );
				// The old flag is used as an index into puti, and that name is then looked up in
				// map, which is built from putiStar. For example, old flag 7 gives puti[7] =
				// BLUETOOTH_SETTINGS, which sits at putiStar index 4, so the new flag becomes 4.
				// Old flag 4 (APPLICATION_DETAILS_SETTINGS) has no entry in putiStar, so that
				// setting is deleted. The old flag must lie between 0 and puti.length - 1, or an
				// ArrayIndexOutOfBoundsException is thrown.
				if( !map.containsKey( puti[ vs.flag ] ) ){
					deleteEll(db, vs, TABLE_NAME_NASTR);
					deleteEll(db, vs, TABLE_NAME_IZBR);
					arrListDatabase.remove(j);
				}else if( setNames.contains( vs.name_one ) ){
					// удаляю повторную строку с таким же именем
					deleteEll(db, vs, TABLE_NAME_NASTR);
					deleteEll(db, vs, TABLE_NAME_IZBR); // из таблицы избранное тоже
					arrListDatabase.remove(j);
				}else {
					j++;
					setNames.add( vs.name_one ); // запоминаю имя для сравнения

					cv.clear();
					cv.put( "flag", map.get( puti[ vs.flag ] ) );
					db.update(TABLE_NAME_NASTR, cv, "_id=" + vs.dop2, null);
				}
			}

			// Every row left in the list still holds its old flag in vs.flag. So this pass writes
			// the same new value that the loop above already wrote.
			for( Visitka vs : arrListDatabase ){
				cv.clear();
				cv.put( "flag", map.get( puti[ vs.flag ] ) );
				db.update(TABLE_NAME_NASTR, cv, "_id=" + vs.dop2, null);
			}
		}

		public void deleteEll( SQLiteDatabase db, Visitka vs, String tbl ){
			// The settings row is found by its _id (vs.dop2), since rows already renumbered may
			// hold the old flag of another. In izbrannoe the first settings favourite (tipe 2)
			// with the old flag is removed. Either goes together with its word links.
			Cursor kurs = tbl.equals( TABLE_NAME_IZBR )
					? db.query(tbl, null, "flag = ? AND tipe = 2", new String[]{ Integer.toString( vs.flag ) }, null, null, null)
					: db.query(tbl, null, "_id = ?", new String[]{ Integer.toString( vs.dop2 ) }, null, null, null);

			if( kurs != null && kurs.moveToFirst() ){
				int ind = kurs.getColumnIndex("_id");
				int id = kurs.getInt( ind );
				// удаление ссылок на слова
				sverkaSlov( new String[]{ vs.golos_one, vs.golos_two, vs.golos_three }, tbl, id, db );
				// удаление строки в таблице
				delete_po_id( id, tbl, db );
			}
			kurs.close();
		}

	    // Вызывается при открытии БД, если номер версии в конструкторе больше сохраненного.
	    // Переводит таблицы старых версий в новый формат.
         @Override
        public void onUpgrade(SQLiteDatabase db, int versOld, int versNew)
		{
			// Запоминаем старую версию БД
			sp = ctx.getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
			// The old version is saved before any migration runs, so other code can later decide
			// whether upgreidKont14 or upgreidKont24 has to be called.
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt( VERSIY_OLD_DB, versOld );
			// commit writes synchronously, so the value is stored before migration work begins.
			ed.commit();


			/*******************************************************************************************
			 * ОБНОВЛЕНИЕ с версии 1 на версию 4.
			 * Контакты сохраняются во временной таблице kontaktov_prom и переносятся в upgreidKont14().
			 */

			if( versOld == 1 & versNew >= 4 ){
				// All schema changes for one step share a transaction, so a failure rolls back to
				// the old tables.
				db.beginTransaction();

				try{
					// Создаю таблицу со всеми встречаемыми словами
					String query = "CREATE TABLE " + TABLE_NAME_SLOVA + " (_id integer primary key autoincrement, slovo TEXT); ";
					db.execSQL(query); // execute the query

					// Создаю таблицу ссылками на слова TABLE_NAME_SLOVA
					query = "CREATE TABLE " + TABLE_NAME_SSILKI  + " (_id integer primary key autoincrement, "
							+ "ssilka_slovo integer, tbl_ssilka TEXT, id_zapis integer, tipe integer, "
							+ "ind_slova integer, count_slov integer); ";
					db.execSQL(query); // execute the query

					/*******************************************************************************************
					 * производим ПРИЛОЖЕНИЯ
					 */

					// Заполняем временную таблицу уже записанными приложениями, с последующим
					// удалением таблицы старого формата и созданием новой.

					db.execSQL("CREATE TABLE " + TABLE_NAME_PRIL + "_prom (_id integer primary key autoincrement, name_prilogen TEXT, golos_prilogen TEXT, adres_prilogen integer); ");
					// Old rows are copied aside before the drop so that user-chosen voice text can
					// be matched against the rebuilt list.
					db.execSQL("insert into " + TABLE_NAME_PRIL + "_prom select _id, name_prilogen, golos_prilogen, adres_prilogen from " + TABLE_NAME_PRIL + ";");

					// производим удаление таблицы
					db.execSQL("drop table " + TABLE_NAME_PRIL + ";");

					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_PRIL  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "packageName_id TEXT, activityName_ssilka TEXT); ";

					db.execSQL(query); // execute the query

					// Создаем объект для данных
					ContentValues cv = new ContentValues();

					PackageManager pm = ctx.getPackageManager();

					// set the type of intent
					Intent mainIntent = new Intent("android.intent.action.MAIN", null);
					mainIntent.addCategory("android.intent.category.LAUNCHER");

					// scan for all Activies with the given intent category and type
					List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);

					for (ResolveInfo rInfo : list)	// go trough each Applications
					{
						ActivityInfo ainfo = rInfo.activityInfo;

						// In a version 1 database, apps are matched to saved voice text by label.
						// If nothing matches, the voice comes from the app label.
						Cursor kurs = db.query( TABLE_NAME_PRIL + "_prom", null, "name_prilogen = ?", new String[] {rInfo.loadLabel(pm).toString()}, null, null, null);
						String[] temp = getGolos( rInfo.loadLabel(pm).toString().toLowerCase() );

						// Если удалось найти ссылку, то перезаписываем значения
						if( kurs != null & kurs.getCount() > 0 ){
							int golosIndex = kurs.getColumnIndex( "golos_prilogen" );
							kurs.moveToFirst();
							temp = getGolos( kurs.getString( golosIndex ).toLowerCase() );
						}
						kurs.close();
						cv.clear();
						cv.put("name", rInfo.loadLabel(pm).toString());
						cv.put("ikon", ikonka(rInfo.loadIcon(pm)));
						cv.put("packageName_id", ainfo.applicationInfo.packageName);
						cv.put("activityName_ssilka", ainfo.name);
						if( temp.length == 1 ) {
							cv.put("golos_one", temp[0]);
						}else if( temp.length == 2 ) {
							cv.put("golos_one", temp[0]);
							cv.put("golos_two", temp[1]);
						}else if( temp.length == 3 ) {
							cv.put("golos_one", temp[0]);
							cv.put("golos_two", temp[1]);
							cv.put("golos_three", temp[2]);
						}

						// Добавляем данные в таблицу и получаем _id новой строки
						int ind = (int)db.insert(TABLE_NAME_PRIL, null, cv);

						if( temp.length == 1 ){
							// Metka 0 marks apps, 1 marks contacts and 2 marks settings and
							// actions in the link table's tipe column.
							scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_PRIL, ind, 0, 1, 1 );
						}else if( temp.length == 2 ){
							scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_PRIL, ind, 0, 1, 2 );
							scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_PRIL, ind, 0, 2, 2 );
						}else if( temp.length == 3 ){
							scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_PRIL, ind, 0, 1, 3 );
							scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_PRIL, ind, 0, 2, 3 );
							scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_PRIL, ind, 0, 3, 3 );
						}
					}

					// Удаляем таблицу со временными приложениями.
					db.execSQL("drop table " + TABLE_NAME_PRIL + "_prom;");

					/*******************************************************************************************
					 * производим КОНТАКТЫ - старые данные сохраняются во временной таблице,
					 * сами контакты переносятся в upgreidKont14().
					 */

					db.execSQL("CREATE TABLE " + TABLE_NAME_KONT + "_prom (_id integer primary key autoincrement, name_kontaktov TEXT, golos_kontaktov TEXT, adres_kontaktov integer); ");
					db.execSQL("insert into " + TABLE_NAME_KONT + "_prom select _id, name_kontaktov, golos_kontaktov, adres_kontaktov from " + TABLE_NAME_KONT + ";");

					// производим удаление таблицы
					db.execSQL("drop table " + TABLE_NAME_KONT + ";");

					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_KONT + " (_id integer primary key autoincrement, "
							+ "name TEXT, name_two TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "packageName_id TEXT, activityName_ssilka TEXT, ikon TEXT); ";

					db.execSQL(query); // execute the query

					/*******************************************************************************************
					 * производим НАСТРОЙКИ - настройки
					 */

					db.execSQL("CREATE TABLE " + TABLE_NAME_NASTR + "_prom (_id integer primary key autoincrement, name_nastroek TEXT, golos_nastroek integer, adres_nastroek integer); ");
					db.execSQL("insert into " + TABLE_NAME_NASTR + "_prom select _id, name_nastroek, golos_nastroek, adres_nastroek from " + TABLE_NAME_NASTR + ";");

					// производим удаление таблицы
					db.execSQL("drop table " + TABLE_NAME_NASTR + ";");

					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_NASTR  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, flag integer); ";

					db.execSQL(query); // execute the query

					pm = ctx.getPackageManager();

					// As load_nastr_device stores it, the flag is the index into Loader.flags plus 1.
					for( int i = 0; i < Loader.flags.length; i++ ){

						list.clear();
						list = pm.queryIntentActivities(Loader.flags[i], 0);

						for ( ResolveInfo rInfo : list )	// go trough each Applications
						{
							Cursor kurs = db.query( TABLE_NAME_NASTR + "_prom", null, "name_nastroek = ?",
									new String[] {rInfo.loadLabel(pm).toString()}, null, null, null);
							String[] temp = getGolos( rInfo.loadLabel(pm).toString().toLowerCase() );

							// Если удалось найти ссылку, то перезаписываем значения
							if( kurs != null & kurs.getCount() > 0 ){
								kurs.moveToFirst();
								temp = getGolos( kurs.getString( kurs.getColumnIndex( "golos_nastroek" ) ).toLowerCase() );
							}
							kurs.close();
							cv.clear();
							cv.put("name", rInfo.loadLabel(pm).toString());
							cv.put("ikon", ikonka(rInfo.loadIcon(pm)));
							cv.put("flag", i + 1);

							if( temp.length == 1 ) {
								cv.put("golos_one", temp[0]);
							}else if( temp.length == 2 ) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
							}else if( temp.length == 3 ) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
								cv.put("golos_three", temp[2]);
							}

							// Добавляем данные в таблицу и получаем _id новой строки
							int ind = (int)db.insert(TABLE_NAME_NASTR, null, cv);

							if( temp.length == 1 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_NASTR, ind, 2, 1, 1 );
							}else if( temp.length == 2 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_NASTR, ind, 2, 1, 2 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_NASTR, ind, 2, 2, 2 );
							}else if( temp.length == 3 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_NASTR, ind, 2, 1, 3 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_NASTR, ind, 2, 2, 3 );
								scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_NASTR, ind, 2, 3, 3 );
							}
						}
					}

					// Удаляем таблицу со временными настройками
					db.execSQL("drop table " + TABLE_NAME_NASTR + "_prom;");

					// Удаляем таблицу, к которой привязывались виджеты.
					db.execSQL("drop table widget;");

					/*******************************************************************************************
					 * Создаем таблицы COMANDS и DEISTV и заполняем таблицу действий.
					 */
					db.execSQL("CREATE TABLE " + TABLE_NAME_COMANDS  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "activityName_ssilka TEXT); ");
					db.execSQL("CREATE TABLE " + TABLE_NAME_DEISTV + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, flag integer); ");

					// получим массивы иконок, имен и голосов
					int[] resId = Deistvie.resId;

					String[] deistvName = ctx.getResources().getStringArray(R.array.deistv_name);
					String[] deistvGolos = ctx.getResources().getStringArray(R.array.deistv_golos);

					// будем забивать все адреса значками, именами и голосами
					for( int i = 0; i < deistvName.length; i++ ){

						String[] temp;
						// Если присутствует голос то проверяем этот голос на 1, 2 или 3 слова
						if( deistvGolos[i] != null && deistvGolos[i].length() > 0 ){
							temp = getGolos( deistvGolos[i] );
						}else temp = null;

						// resId, deistv_name and deistv_golos are indexed together, so they must
						// be the same length and in the same order.
						// Кодируем иконку в строку
						String adress = ikonka( ctx.getResources().getDrawable(resId[i]) );
						cv.clear();
						cv.put("name", deistvName[i]);
						cv.put("ikon", adress);
						// Action flags are 1-based, so flag 1 is the first entry of deistv_name.
						cv.put("flag", i + 1);
						if( temp != null ) {
							if (temp.length == 1) {
								cv.put("golos_one", temp[0]);
							} else if (temp.length == 2) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
							} else if (temp.length == 3) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
								cv.put("golos_three", temp[2]);
							}
						}

						int ind = (int)db.insert(TABLE_NAME_DEISTV, null, cv);

						// Будем добавлять самое основное слово и данные в БД
						if( temp != null ){
							if( temp.length == 1 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 1 );
							}else if( temp.length == 2 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 2 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_DEISTV, ind, 2, 2, 2 );
							}else if( temp.length == 3 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 3 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_DEISTV, ind, 2, 2, 3 );
								scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_DEISTV, ind, 2, 3, 3 );
							}
						}
					}

					// Создаем таблицы избранного и меток
					query = "CREATE TABLE " + TABLE_NAME_IZBR + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "packageName_id TEXT, activityName_ssilka TEXT, flag integer, tipe integer, "
							+ "index_stroki integer); ";

					db.execSQL(query); // execute the query

					db.execSQL("CREATE TABLE metki (_id integer primary key autoincrement, name TEXT, index_metki integer); ");

					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
				}
			}
			/*******************************************************************************************
			 * ОБНОВЛЕНИЕ с версии 2 на версию 4.
			 * Контакты сохраняются во временной таблице kontaktov_prom и переносятся в upgreidKont24().
			 */
			else if( versOld == 2 & versNew >= 4 ){

				db.beginTransaction();
				try{
					// Создаю таблицу со всеми встречаемыми словами
					String query = "CREATE TABLE " + TABLE_NAME_SLOVA + " (_id integer primary key autoincrement, slovo TEXT); ";
					db.execSQL(query); // execute the query

					// Создаю таблицу ссылками на слова TABLE_NAME_SLOVA
					query = "CREATE TABLE " + TABLE_NAME_SSILKI  + " (_id integer primary key autoincrement, "
							+ "ssilka_slovo integer, tbl_ssilka TEXT, id_zapis integer, tipe integer, "
							+ "ind_slova integer, count_slov integer); ";
					db.execSQL(query); // execute the query

					/*******************************************************************************************
					 * производим ПРИЛОЖЕНИЯ
					 */

					// Заполняем временную таблицу уже записанными приложениями, с последующим
					// удалением таблицы старого формата и созданием новой.

					db.execSQL("CREATE TABLE " + TABLE_NAME_PRIL + "_prom (_id integer primary key autoincrement, name_prilogen TEXT, ikon_prilogen TEXT, golos_prilogen TEXT, packageName_prilogen TEXT, activityName_prilogen TEXT); ");
					db.execSQL("insert into " + TABLE_NAME_PRIL + "_prom select _id, name_prilogen, ikon_prilogen, golos_prilogen, packageName_prilogen, activityName_prilogen from " + TABLE_NAME_PRIL + ";");

					// производим удаление таблицы
					db.execSQL("drop table " + TABLE_NAME_PRIL + ";");


					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_PRIL  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "packageName_id TEXT, activityName_ssilka TEXT); ";

					db.execSQL(query); // execute the query

					// Создаем объект для данных
					ContentValues cv = new ContentValues();

					PackageManager pm = ctx.getPackageManager();

					// set the type of intent
					Intent mainIntent = new Intent("android.intent.action.MAIN", null);
					mainIntent.addCategory("android.intent.category.LAUNCHER");

					// scan for all Activies with the given intent category and type
					List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);

					for (ResolveInfo rInfo : list)	// go trough each Applications
					{
						ActivityInfo ainfo = rInfo.activityInfo;    // получаем информацию о текущем ActivityInfo

						// In a version 2 database, apps are matched by package name. Apps with no
						// saved row are not added to the new table.
						Cursor kurs = db.query( TABLE_NAME_PRIL + "_prom", null, "packageName_prilogen = ?", new String[] {ainfo.applicationInfo.packageName}, null, null, null);

						// Если удалось найти ссылку, то перезаписываем значения
						if( kurs != null & kurs.getCount() > 0 ){

							kurs.moveToFirst();
							cv.clear();
							cv.put("name", rInfo.loadLabel(pm).toString());
							cv.put("ikon", ikonka(rInfo.loadIcon(pm)));

							int golosIndex = kurs.getColumnIndex( "golos_prilogen" );
							Log.d(TAG, "golosColIndex = " + golosIndex);
							String[] temp = getGolos( kurs.getString( golosIndex ).toLowerCase() );

							cv.put("packageName_id", ainfo.applicationInfo.packageName);
							cv.put("activityName_ssilka", ainfo.name);

							if( temp.length == 1 ) {
								cv.put("golos_one", temp[0]);
							}else if( temp.length == 2 ) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
							}else if( temp.length == 3 ) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
								cv.put("golos_three", temp[2]);
							}

							// Добавляем данные в таблицу и получаем _id новой строки
							int ind = (int)db.insert(TABLE_NAME_PRIL, null, cv);

							// на основе выборки
							if( temp.length == 1 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_PRIL, ind, 0, 1, 1 );
							}else if( temp.length == 2 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_PRIL, ind, 0, 1, 2 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_PRIL, ind, 0, 2, 2 );

							}else if( temp.length == 3 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_PRIL, ind, 0, 1, 3 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_PRIL, ind, 0, 2, 3 );
								scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_PRIL, ind, 0, 3, 3 );
							}
						}
						kurs.close();
					}

					// Удаляем таблицу со временными приложениями.
					db.execSQL("drop table " + TABLE_NAME_PRIL + "_prom;");

					/*******************************************************************************************
					 * производим КОНТАКТЫ - старые данные сохраняются во временной таблице,
					 * сами контакты переносятся в upgreidKont24().
					 */

					db.execSQL("CREATE TABLE " + TABLE_NAME_KONT + "_prom (_id integer primary key autoincrement, name_kontaktov TEXT, golos_kontaktov TEXT, id_kontaktov TEXT, fotossilka_kontaktov TEXT); ");
					db.execSQL("insert into " + TABLE_NAME_KONT + "_prom select _id, name_kontaktov, golos_kontaktov, id_kontaktov, fotossilka_kontaktov from " + TABLE_NAME_KONT + ";");

					// производим удаление таблицы
					db.execSQL("drop table " + TABLE_NAME_KONT + ";");

					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_KONT + " (_id integer primary key autoincrement, "
							+ "name TEXT, name_two TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "packageName_id TEXT, activityName_ssilka TEXT, ikon TEXT); ";

					db.execSQL(query); // execute the query

					/*******************************************************************************************
					 * производим НАСТРОЙКИ - настройки
					 */

					db.execSQL("CREATE TABLE " + TABLE_NAME_NASTR + "_prom (_id integer primary key autoincrement, name_nastroek TEXT, ikon_nastroek TEXT, golos_nastroek TEXT, flag_nastroek integer); ");
					db.execSQL("insert into " + TABLE_NAME_NASTR + "_prom select _id, name_nastroek, ikon_nastroek,golos_nastroek, flag_nastroek from " + TABLE_NAME_NASTR + ";");

					// производим удаление таблицы
					db.execSQL("drop table " + TABLE_NAME_NASTR + ";");

					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_NASTR  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "flag integer); ";

					db.execSQL(query); // execute the query

					pm = ctx.getPackageManager();

					// When coming from version 2, the index starts at 1 and is stored as i + 1,
					// and the old row is matched by flag_nastroek == i. Every activity for that
					// index reuses the first saved voice.
					for( int i = 1; i < Loader.flags.length; i++ ){

						list.clear();
						list = pm.queryIntentActivities( Loader.flags[i], 0 );

						for (ResolveInfo rInfo : list)	// go trough each Applications
						{
							Cursor kurs = db.query( TABLE_NAME_NASTR + "_prom", null, "flag_nastroek = ?", new String[] {Integer.toString( i )}, null, null, null);

							// Если удалось найти ссылку, то перезаписываем значения
							if( kurs != null & kurs.getCount() > 0 ){
								kurs.moveToFirst();
								cv.clear();
								cv.put("name", rInfo.loadLabel(pm).toString());
								cv.put("ikon", ikonka(rInfo.loadIcon(pm)));

								int golosIndex = kurs.getColumnIndex( "golos_nastroek" );
								String[] temp = getGolos(kurs.getString(golosIndex).toLowerCase());

								cv.put("flag", i+1);

								if( temp.length == 1 ) {
									cv.put("golos_one", temp[0]);
								}else if( temp.length == 2 ) {
									cv.put("golos_one", temp[0]);
									cv.put("golos_two", temp[1]);
								}else if( temp.length == 3 ) {
									cv.put("golos_one", temp[0]);
									cv.put("golos_two", temp[1]);
									cv.put("golos_three", temp[2]);
								}

								// Добавляем данные в таблицу и получаем _id новой строки
								int ind = (int)db.insert(TABLE_NAME_NASTR, null, cv);

								// на основе выборки
								if( temp.length == 1 ){
									scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_NASTR, ind, 2, 1, 1 );
								}else if( temp.length == 2 ){
									scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_NASTR, ind, 2, 1, 2 );
									scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_NASTR, ind, 2, 2, 2 );

								}else if( temp.length == 3 ){
									scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_NASTR, ind, 2, 1, 3 );
									scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_NASTR, ind, 2, 2, 3 );
									scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_NASTR, ind, 2, 3, 3 );
								}
							}
							kurs.close();
						}
					}

					// Удаляем таблицу со временными настройками
					db.execSQL("drop table " + TABLE_NAME_NASTR + "_prom;");

					/*******************************************************************************************
					 * производим ИЗБРАННОЕ переносим все данные о изменениях из всех таблиц и повторно их
					 * записываем.
					 */

					db.execSQL("CREATE TABLE " + TABLE_NAME_IZBR + "_prom (_id integer primary key autoincrement, name TEXT, ikon TEXT, golos TEXT, "
							+ "packageName_or_id TEXT, activityName_or_ssilka TEXT, flag integer, tipe integer, index_stroki integer); ");
					db.execSQL("insert into " + TABLE_NAME_IZBR + "_prom select _id, name, ikon, golos, packageName_or_id, activityName_or_ssilka, flag, tipe, index_stroki from " + TABLE_NAME_IZBR + "; ");

					// производим удаление таблицы со старыми значениями
					db.execSQL("drop table " + TABLE_NAME_IZBR + ";");

					// Пересоздаем таблицу с новыми данными
					query = "CREATE TABLE " + TABLE_NAME_IZBR + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "packageName_id TEXT, activityName_ssilka TEXT, flag integer, tipe integer, "
							+ "index_stroki integer); ";

					db.execSQL(query); // execute the query

					// Favourites are rebuilt only with contacts permission. Otherwise izbrannoe
					// stays empty and the old rows are dropped with izbrannoe_prom.
					if( Loader.hasPermissions(ctx, Manifest.permission.READ_CONTACTS) )
					{
						// Rows are read ordered by index_stroki, so the new _id values follow the
						// user's list order.
						Cursor kurs1 = db.query( TABLE_NAME_IZBR + "_prom", null, null, null, null, null, "index_stroki");

						String[][] listSesona = Loader.getIcon( ctx.getContentResolver(), ctx );

						if( kurs1 != null && kurs1.moveToFirst() )
						{
							// Получаем колонки курсора с данной строкой
							int nameCol = kurs1.getColumnIndex("name");
							int ikonCol = kurs1.getColumnIndex("ikon");
							int golosCol = kurs1.getColumnIndex("golos");
							int packid = kurs1.getColumnIndex("packageName_or_id");
							int actissid = kurs1.getColumnIndex("activityName_or_ssilka");
							int flagCol = kurs1.getColumnIndex("flag");
							int tipeCol = kurs1.getColumnIndex("tipe");

							// цикл выборки данных из избранного
							do {
								cv.clear();
								cv.put("name", kurs1.getString(nameCol));
								cv.put("packageName_id", kurs1.getString(packid));
								cv.put("activityName_ssilka", kurs1.getString(actissid));
								cv.put("flag", kurs1.getInt(flagCol));
								int tipe = kurs1.getInt(tipeCol);
								cv.put("tipe", tipe);

								// Contact favourites (tipe 1) get their icon from the contact's
								// account type. Other types keep the stored icon.
								if( tipe == 1 ){
									String contactId = kurs1.getString(packid);
									String adress="";
									Cursor kurNom = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{ contactId }, null);
									if( kurNom.moveToFirst() ){
										int sesId = kurNom.getColumnIndex( "account_type_and_data_set" );
										if( sesId != -1 ){
											String sessia = kurNom.getString( sesId );
											for( int i = 0; i < listSesona.length; i++ ){
												if( listSesona[i][0].equals( sessia ) ){
													adress = listSesona[i][1];
													break;
												}
											}
										}
									}
									kurNom.close();
									cv.put("ikon", adress);
								}else cv.put("ikon", kurs1.getString(ikonCol));

								// The old single golos column is split into up to three words. A
								// null value throws here and aborts the whole upgrade.
								String[] temp = getGolos( kurs1.getString( golosCol ).toLowerCase() );

								if( temp.length == 1 ) {
									cv.put("golos_one", temp[0]);
								}else if( temp.length == 2 ) {
									cv.put("golos_one", temp[0]);
									cv.put("golos_two", temp[1]);
								}else if( temp.length == 3 ) {
									cv.put("golos_one", temp[0]);
									cv.put("golos_two", temp[1]);
									cv.put("golos_three", temp[2]);
								}

								int ind = (int)db.insert(TABLE_NAME_IZBR, null, cv);

								// на основе выборки

								if( temp.length == 1 ){
									scerka_insert_slovo_upgr(db, temp[0], TABLE_NAME_IZBR, ind, tipe, 1, 1);
								}else if( temp.length == 2 ){
									scerka_insert_slovo_upgr(db, temp[0], TABLE_NAME_IZBR, ind, tipe, 1, 2);
									scerka_insert_slovo_upgr(db, temp[1], TABLE_NAME_IZBR, ind, tipe, 2, 2);
								}else if( temp.length == 3 ){
									scerka_insert_slovo_upgr(db, temp[0], TABLE_NAME_IZBR, ind, tipe, 1, 3);
									scerka_insert_slovo_upgr(db, temp[1], TABLE_NAME_IZBR, ind, tipe, 2, 3);
									scerka_insert_slovo_upgr(db, temp[2], TABLE_NAME_IZBR, ind, tipe, 3, 3);
								}

							} while (kurs1.moveToNext());
						}
						kurs1.close();
					}

					/*******************************************************************************************
					 * Создаем таблицы COMANDS и DEISTV и заполняем таблицу действий.
					 */
					db.execSQL("CREATE TABLE " + TABLE_NAME_COMANDS  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "activityName_ssilka TEXT); ");
					db.execSQL("CREATE TABLE " + TABLE_NAME_DEISTV + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, flag integer); ");

					// получим массивы иконок, имен и голосов
					int[] resId = Deistvie.resId;

					String[] deistvName = ctx.getResources().getStringArray(R.array.deistv_name);
					String[] deistvGolos = ctx.getResources().getStringArray(R.array.deistv_golos);

					// будем забивать все адреса значками, именами и голосами
					for( int i = 0; i < deistvName.length; i++ ){

						String[] temp;
						// Если присутствует голос то проверяем этот голос на 1, 2 или 3 слова
						if( deistvGolos[i] != null && deistvGolos[i].length() > 0 ){
							temp = getGolos( deistvGolos[i] );
						}else temp = null;

						// Кодируем иконку в строку
						String adress = ikonka( ctx.getResources().getDrawable(resId[i]) );
						cv.clear();
						cv.put("name", deistvName[i]);
						cv.put("ikon", adress);
						cv.put("flag", i + 1);
						if( temp != null ) {
							if (temp.length == 1) {
								cv.put("golos_one", temp[0]);
							} else if (temp.length == 2) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
							} else if (temp.length == 3) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
								cv.put("golos_three", temp[2]);
							}
						}

						int ind = (int)db.insert(TABLE_NAME_DEISTV, null, cv);
						// Будем добавлять самое основное слово и данные в БД
						if( temp != null ){
							if( temp.length == 1 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 1 );
							}else if( temp.length == 2 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 2 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_DEISTV, ind, 2, 2, 2 );
							}else if( temp.length == 3 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 3 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_DEISTV, ind, 2, 2, 3 );
								scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_DEISTV, ind, 2, 3, 3 );
							}
						}
					}

					// производим удаление таблицы со старыми значениями избранного
					db.execSQL("drop table " + TABLE_NAME_IZBR + "_prom;");

					// Удаляем таблицу, к которой привязывались виджеты.
					db.execSQL("drop table widget;");

					db.setTransactionSuccessful();
				}finally {
					db.endTransaction();
				}
			}else if( versOld == 3 & versNew >= 4 ){
				db.beginTransaction();
				try{
					/*******************************************************************************************
					 * Создаем таблицы COMANDS и DEISTV и заполняем таблицу действий.
					 */
					db.execSQL("CREATE TABLE " + TABLE_NAME_COMANDS  + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, "
							+ "activityName_ssilka TEXT); ");
					db.execSQL("CREATE TABLE " + TABLE_NAME_DEISTV + " (_id integer primary key autoincrement, "
							+ "name TEXT, ikon TEXT, golos_one TEXT, golos_two TEXT, golos_three TEXT, flag integer); ");

					// получим массивы иконок, имен и голосов
					int[] resId = Deistvie.resId;

					String[] deistvName = ctx.getResources().getStringArray(R.array.deistv_name);
					String[] deistvGolos = ctx.getResources().getStringArray(R.array.deistv_golos);

					ContentValues cv = new ContentValues();

					// будем забивать все адреса значками, именами и голосами
					for( int i = 0; i < deistvName.length; i++ ){

						String[] temp;
						// Если присутствует голос то проверяем этот голос на 1, 2 или 3 слова
						if( deistvGolos[i] != null && deistvGolos[i].length() > 0 ){
							temp = getGolos( deistvGolos[i] );
						}else temp = null;

						// Кодируем иконку в строку
						String adress = ikonka( ctx.getResources().getDrawable(resId[i]) );
						cv.clear();
						cv.put("name", deistvName[i]);
						cv.put("ikon", adress);
						cv.put("flag", i + 1);
						if( temp != null ) {
							if (temp.length == 1) {
								cv.put("golos_one", temp[0]);
							} else if (temp.length == 2) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
							} else if (temp.length == 3) {
								cv.put("golos_one", temp[0]);
								cv.put("golos_two", temp[1]);
								cv.put("golos_three", temp[2]);
							}
						}

						int ind = (int)db.insert(TABLE_NAME_DEISTV, null, cv);
						// Будем добавлять самое основное слово и данные в БД
						if( temp != null ){
							if( temp.length == 1 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 1 );
							}else if( temp.length == 2 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 2 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_DEISTV, ind, 2, 2, 2 );
							}else if( temp.length == 3 ){
								scerka_insert_slovo_upgr( db, temp[0], TABLE_NAME_DEISTV, ind, 2, 1, 3 );
								scerka_insert_slovo_upgr( db, temp[1], TABLE_NAME_DEISTV, ind, 2, 2, 3 );
								scerka_insert_slovo_upgr( db, temp[2], TABLE_NAME_DEISTV, ind, 2, 3, 3 );
							}
						}
					}

					// производим удаление таблицы
					db.execSQL("drop table widget;");

					db.setTransactionSuccessful();
				}finally {
					db.endTransaction();
				}
			}

			/*******************************************************************************************
			 * Переводим номера flag в таблице настроек в новый формат. From version 1 or 2 the
			 * settings table was just rebuilt from Loader.flags, so its flags are new already.
			 */
			if( versNew == 5 & versOld > 2 ){
				db.beginTransaction();
				try{
					upgreidNastr( db );

					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
				}
			}
		}
	}
}
