/*
 * Stores sign-up records of id, password and email in a SQLite table called userinfo, which is
 * created on the first open. Each insert adds a new row, and getResult reads back only the newest
 * row, chosen by the highest _id.
 */
package sgn.sangganet;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** 가입자 정보(아이디, 비밀번호, 이메일)를 저장하는 SQLite 도우미 */
public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id rising with each insert, which is what lets getResult treat the
        // highest _id as the latest record.
        db.execSQL("CREATE TABLE userinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, pass TEXT, email TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String id, String pass, String email) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("pass", pass);
        values.put("email", email);
        // Nothing here checks for duplicates, so saving the same id twice adds a second row, and
        // only the later row is returned by getResult.
        getWritableDatabase().insert("userinfo", null, values);
    }

    /** 가장 최근에 저장한 가입자의 아이디, 비밀번호, 이메일 (저장된 것이 없으면 빈 목록) */
    public ArrayList<String> getResult() {
        ArrayList<String> result = new ArrayList<>();
        // Sorting by "_id DESC" with a limit of "1" returns at most the single newest row, and an
        // empty table gives an empty list.
        Cursor cursor = getReadableDatabase().query("userinfo", new String[]{"id", "pass", "email"},
                null, null, null, null, "_id DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                // Cursor columns 0 to 2 follow the projection order, so the list always holds id,
                // pass, email in that order.
                for (int i = 0; i < 3; i++) {
                    result.add(cursor.getString(i));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
