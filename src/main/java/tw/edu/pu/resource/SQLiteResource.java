/*
 * Keeps news items in a SQLite table named news, using a single helper instance. Its name, version
 * and CREATE statement come from string resources. Rows go in and come out as maps keyed by column
 * name. addNewsToDB skips any item whose serialNo is already stored, and readNewsFromDB returns
 * rows in descending serialNo order. A row can also be deleted by serialNo.
 */
package tw.edu.pu.resource;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.edu.pu.act.R;

public class SQLiteResource extends SQLiteOpenHelper {
    private static final String TAG = "SQLiteResource";
    private static SQLiteResource instance;
    private Resources res;

    /**
     * readNewsFromDB reads exactly these columns. A name missing from the table makes
     * getColumnIndex return -1 and getString throw.
     */
    public static String newsCol[] = {
            "pid","serialNo","category","title","content","dateTime","url","attachment"
            ,
    };

    /**
     * The first caller's context builds the single instance; later contexts are ignored.
     */
    public static SQLiteResource getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteResource(context);
        }
        return instance;
    }

    private SQLiteResource(Context context) {
        super(
                context                                                  // Application context
                , context.getResources().getString(R.string.DB_NAME)      // Database name
                , null                                                   // Cursor factory null is default
                , Integer.parseInt(context.getResources().getString(R.string.DB_VERSION))         // Database version
        );
        res = context.getResources();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create new tables for our application
        db.execSQL(res.getString(R.string.create_news_table));

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int currentVersion, int newVersion) {
        // Only logs the versions; no migration is done.
        Log.d("Current DB Version ",currentVersion+"");
        Log.d("New DB Version ",newVersion+"");
    }

    public void addNewsToDB(List<HashMap<String, String>> newsList){
        SQLiteDatabase db = getWritableDatabase();
        for (HashMap<String, String> map :
                newsList) {
            ContentValues c = new ContentValues();
            for (String key :
                    map.keySet()) {
                c.put(key, map.get(key));
            }
            // Each check reads the whole table again. Since inserts happen inside the loop, a
            // serialNo repeated within one list is inserted once and skipped after that. A map
            // without serialNo makes the check throw NullPointerException.
            if(checkNewsBySerialNo(map.get("serialNo"))){
                Log.d(TAG+" addNewsToDB","news is in DB and serialNo is: "+map.get("serialNo"));
            }else {
                db.insert("news", null, c);
            }
        }
    }
    /**
     * 確認SQLite裡面的資料
     *
     * @param serialNo
     */
    public Boolean checkNewsBySerialNo(String serialNo) {
        ArrayList<HashMap<String, String>> newsList = readNewsFromDB();
        for (HashMap<String, String> map: newsList) {
            if (serialNo.equals(map.get("serialNo"))) {
                Log.d(TAG, "serialNo is in DB and serialNo is " + serialNo);
                return true;
            }
        }
        return false;
    }

    public Cursor getDBNewsCursor(){
        SQLiteDatabase db = getReadableDatabase();
        // Newest items come first when serialNo grows with each item.
        String sql = "select * from news order by serialNo desc";
        return db.rawQuery(sql,null);
    }

    public ArrayList<HashMap<String, String>> readNewsFromDB(){
        ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
        Cursor c = getDBNewsCursor();
         // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
         // skipped and an empty list is returned.
         c.moveToFirst();

        while( !c.isAfterLast() ){
            HashMap<String, String> tmpData = new HashMap<String, String>();
            for(int i = 0;i < newsCol.length;i++){
                String tmpString = newsCol[i];
                tmpData.put(tmpString, c.getString(c.getColumnIndex(tmpString) ) );
            }
            dataList.add(tmpData);

            c.moveToNext();
        }
        c.close();
        return dataList;
    }

    public void deleteNewsFromDB(String serialNo){
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row whose serialNo matches; a serialNo with no rows changes nothing.
        db.delete("news", "serialNo=?", new String[] {serialNo});
    }
}
