/*
 * Keeps a worker's app data in a local SQLite database: one workTimeData row per user holds
 * profile and session fields, and nine child tables point at its id through foreign keys. Most
 * setters share one pattern: insert with conflicts ignored, and when the insert returns -1, update
 * the matching row instead, so UNIQUE(name) or the id primary key decides whether a call creates
 * or changes a row. Most getters query by name, id or child key, walk every returned row, keep the
 * last non-null value and fall back to a per-method default string when nothing matches. getUserId
 * turns a name into the id that the id-keyed and child-table methods take, and child rows need
 * that id to exist in workTimeData because foreign keys are enforced.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the userData database at version 13 through SQLiteOpenHelper, which calls onConfigure,
 * then onCreate for a new file or onUpgrade for an older version, then onOpen. Each public method
 * gets the readable or writable database from the helper itself and leaves it open; only the
 * cursors it creates are closed.
 */
class WorkTimeDatabaseHelper extends SQLiteOpenHelper{
    /**
     * File name handed to SQLiteOpenHelper; a different name would make the helper open or create
     * a separate database file, leaving existing data behind.
     */
    public static final String DATABASE_NAME = "userData";
    /**
     * Raising this number makes onUpgrade run on installs that hold the older number, so each new
     * version needs a matching case in onUpgrade and the same change in onCreate, because fresh
     * installs run only onCreate.
     */
    private static final int DATABASE_VERSION = 13;

    /**
     * A null cursor factory makes every query below return the platform's default cursor type.
     */
    WorkTimeDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this before onCreate, onUpgrade and onOpen, so foreign key rules
        // are already on while tables are created or migrated and while rows are written later.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=1");
        // id is the INTEGER PRIMARY KEY alias of the rowid, so SQLite assigns it when insertName
        // or a name-keyed setter leaves it out, and UNIQUE(name) is what makes a name-keyed
        // setter's insert clash and fall back to an update. SQLite lets several rows hold a NULL
        // name, so rows created by the id-keyed setters never clash on name.
        String workTimeData = "CREATE TABLE workTimeData (" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT," +
                "real_name TEXT," +
                "phone_number TEXT," +
                "email_address TEXT," +
                "company_name TEXT," +
                "balance TEXT," +
                "notification_status TEXT," +
                "current_user_name TEXT," +
                "login_state TEXT," +
                "currentDate TEXT," +
                "current_language TEXT," +
                "current_status TEXT," +
                "all_token_data_json TEXT," +
                "firebase_registration_id TEXT," +
                "punch_notification_last_query_time TEXT," +
                "button_update_status_from_server TEXT," +
                "daily_sums_last_update_date TEXT," +
                "UNIQUE(name))";

        // No primary key or unique column is declared, so an insert never clashes on uniqueness
        // and saving the same button twice leaves two rows. The numbered comments give each
        // column's position in the table, not its index in any query projection.
        String favButtonTable = "CREATE TABLE favButtonTable (" +
                "foreign_key_user_id INTEGER," + //0
                "fav_buttons TEXT," + //1
                "fav_button_id TEXT," + //2
                "fav_button_return_time_status TEXT," + //3
                "fav_button_number TEXT," + //4
                "fav_button_melvotra_number TEXT," + //5
                "fav_button_group_identity TEXT," + //6
                " FOREIGN KEY (foreign_key_user_id) REFERENCES workTimeData(id));";

        // Rows are looked up by user key plus daily_sums_date, but nothing makes that pair unique,
        // so one day can hold several rows, for example one written by setDailySumsBalance and
        // another by saveDailySums.
        String dailySumsTable = "CREATE TABLE dailySumsTable (" +
                "foreign_key_daily_sums INTEGER," + //0
                "daily_sums_date TEXT," + //1
                "daily_sums_entry_date TEXT," + //2
                "daily_sums_work_time TEXT," + //3
                "daily_sums_overtime TEXT," + //4
                "daily_sums_balance TEXT," + //5
                "daily_sums_total_hour_for_week TEXT," + //6
                "daily_sums_json_data TEXT," + //7
                " FOREIGN KEY (foreign_key_daily_sums) REFERENCES workTimeData (id));";

        // button_click_primary_key is the rowid alias and the map key of getButtonClickRecords,
        // while button_click_uuid is what single-click updates and deletes match on. The queries
        // below compare the work number and future punch status columns with the literal strings
        // "true" and "false".
        String buttonClickInfoTable = "CREATE TABLE buttonClickInfoTable (" +
                "foreign_key_button_click_info INTEGER," + //0
                "button_click_primary_key INTEGER PRIMARY KEY," + //1
                "button_click_name TEXT," + //2
                "button_number TEXT," + //3
                "button_click_time TEXT," + //4
                "button_click_return_time TEXT," + //5
                "button_click_multi_punch_status TEXT," + //6
                "button_click_uuid TEXT," + //7
                "button_click_server_status TEXT," + //8
                "button_click_record_date TEXT," + //9
                "button_click_record_time TEXT," + //10
                "button_click_edit_status TEXT," + //11
                "button_click_generated_status TEXT," + //12
                "button_click_comment TEXT," + //13
                "button_click_off_line_status TEXT," + //14
                "button_return_time_short_form TEXT," + //15
                "button_click_work_number_status TEXT," + //16
                "button_click_work_number_duration TEXT," + //17
                "button_click_work_number_amount TEXT," + //18
                "button_click_work_number_save_as_fav_status TEXT," + //19
                "button_click_future_punch_status TEXT," + //20
                " FOREIGN KEY (foreign_key_button_click_info) REFERENCES workTimeData (id));";

        // getAllButtons keys its result by all_button_primary_key, so buttons that share an
        // all_button_id still come back as separate entries.
        String allButtonTable = "CREATE TABLE allButtonTable(" +
                "all_button_primary_key INTEGER PRIMARY KEY," + //0
                "foreign_key_all_button INTEGER," + //1
                "all_button_name TEXT," + //2
                "all_button_id TEXT," + //3
                "all_button_number TEXT," + //4
                "all_button_melvotra_number TEXT," + //5
                "all_button_group_identity TEXT," + //6
                "all_button_return_time_status TEXT," + //7
                " FOREIGN KEY (foreign_key_all_button) REFERENCES workTimeData (id));";

        // Same layout as the other child tables: a user key referencing workTimeData and its own
        // rowid alias.
        String mainViewListTable = "CREATE TABLE mainViewListTable(" +
                "foreign_key_main_view_list INTEGER," +//0
                "main_view_list_primary_key INTEGER PRIMARY KEY," +//1
                "main_view_list_item_name TEXT," +//2
                "main_view_list_click_time TEXT," +//3
                "main_view_list_return_time TEXT," +//4
                "main_view_list_uuid TEXT," +//5
                "main_view_list_server_status TEXT," +//6
                " FOREIGN KEY (foreign_key_main_view_list) REFERENCES workTimeData (id));";

        // Each notification is its own row; getPunchNotificationMessages reads arrival time and
        // message back as a map keyed by arrival time.
        String punchNotificationManagementTable = "CREATE TABLE punchNotificationManagementTable(" +
                "foreign_key_punch_notification INTEGER," +//0
                "punch_notification_primary_key INTEGER PRIMARY KEY," +//1
                "punch_notification_arrival_time TEXT," +//2
                "punch_notification_message TEXT," +//3
                " FOREIGN KEY (foreign_key_punch_notification) REFERENCES workTimeData (id));";

        // The user key is declared TEXT although it references the integer id, so an int written
        // into it is stored under TEXT affinity as its decimal text, and the queries bind the id
        // as a string as well.
        String userPermissionTable = "CREATE TABLE userPermissionTable (" +
                "foreign_key_user_permission TEXT," +//0
                "user_permission_primary_key INTEGER PRIMARY KEY," +//1
                "accepted_permission_for_user TEXT," +//2
                " FOREIGN KEY (foreign_key_user_permission) REFERENCES workTimeData (id));";

        // Uses the same TEXT-declared user key as userPermissionTable; one user can hold many work
        // numbers, each with a name of its own.
        String favWorkNumberTable = "CREATE TABLE favWorkNumberTable (" +
                "foreign_key_fav_work_number TEXT," +//0
                "fav_work_number_primary_key INTEGER PRIMARY KEY," +//1
                "fav_work_number TEXT," +//2
                "given_name_of_fav_work_number_by_user TEXT," +//3
                " FOREIGN KEY (foreign_key_fav_work_number) REFERENCES workTimeData (id));";

        // The Boolean written by saveTenantConfiguration is bound as 1 or 0 and, under the TEXT
        // affinity of real_time_multi_punch_status, kept as the text "1" or "0".
        String tenantConfigurationTable = "CREATE TABLE tenantConfigurationTable (" +
                "foreign_key_tenant_configuration TEXT," +//0
                "tenant_configuration_primary_key INTEGER PRIMARY KEY," +//1
                "real_time_multi_punch_status TEXT," +//2
                "history_work_number_punch_hours TEXT," +//3
                " FOREIGN KEY (foreign_key_tenant_configuration) REFERENCES workTimeData (id));";

        // The parent table is created first, then the children; a fresh install gets the full
        // version 13 layout here and never runs onUpgrade.
        db.execSQL(workTimeData);
        db.execSQL(favButtonTable);
        db.execSQL(dailySumsTable);
        db.execSQL(buttonClickInfoTable);
        db.execSQL(allButtonTable);
        db.execSQL(mainViewListTable);
        db.execSQL(punchNotificationManagementTable);
        db.execSQL(userPermissionTable);
        db.execSQL(favWorkNumberTable);
        db.execSQL(tenantConfigurationTable);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, after any create or upgrade, turning foreign key enforcement on
        // again for the connection alongside onConfigure.
        db.execSQL("PRAGMA foreign_keys = 1;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Downgrades and equal versions do nothing here; SQLiteOpenHelper sends downgrades to
        // onDowngrade, which by default throws.
        if (newVersion > oldVersion) {
            // each step falls through so that all later migrations run as well
            switch (oldVersion) {
                // Worked trace: an install at version 10 enters at case 10 and runs cases 10, 11
                // and 12, adding two click columns and creating tenantConfigurationTable, while an
                // install at 7 runs every case. A version below 7 matches no case and goes
                // straight to default.
                case 7: {
                    // ADD COLUMN appends to the end of the table, so upgraded tables order their
                    // columns differently from onCreate; the getters name columns in their
                    // projections and read by projection index, so both layouts read alike.
                    db.execSQL("ALTER TABLE workTimeData ADD COLUMN daily_sums_last_update_date TEXT");
                }
                case 8: {
                    // Click rows stored before this step get NULL in the three new columns, so
                    // they match neither the "true" nor the "false" filters on work number status.
                    db.execSQL("ALTER TABLE buttonClickInfoTable ADD COLUMN button_click_work_number_status TEXT");
                    db.execSQL("ALTER TABLE buttonClickInfoTable ADD COLUMN button_click_work_number_duration TEXT");
                    db.execSQL("ALTER TABLE buttonClickInfoTable ADD COLUMN button_click_work_number_amount TEXT");


                    // Must match the definition in onCreate so that upgraded and freshly created
                    // databases end up with the same table.
                    String userPermissionTable = "CREATE TABLE userPermissionTable(" +
                            "foreign_key_user_permission TEXT," +//0
                            "user_permission_primary_key INTEGER PRIMARY KEY," +//1
                            "accepted_permission_for_user TEXT," +//2
                            " FOREIGN KEY (foreign_key_user_permission) REFERENCES workTimeData(id));";

                    db.execSQL(userPermissionTable);

                    // Kept identical to the onCreate definition for the same reason as
                    // userPermissionTable above.
                    String favWorkNumberTable = "CREATE TABLE favWorkNumberTable(" +
                            "foreign_key_fav_work_number TEXT," +//0
                            "fav_work_number_primary_key INTEGER PRIMARY KEY," +//1
                            "fav_work_number TEXT," +//2
                            "given_name_of_fav_work_number_by_user TEXT," +//3
                            " FOREIGN KEY (foreign_key_fav_work_number) REFERENCES workTimeData(id));";

                    db.execSQL(favWorkNumberTable);
                }
                case 9: {
                    // In upgraded databases this column sits after the work number columns added
                    // at version 8, while onCreate places it earlier; reads by column name are
                    // unaffected.
                    db.execSQL("ALTER TABLE buttonClickInfoTable ADD COLUMN button_click_multi_punch_status TEXT");
                }
                case 10: {
                    // Existing clicks get NULL here; updateButtonClickStatus later writes this
                    // column by uuid.
                    db.execSQL("ALTER TABLE buttonClickInfoTable ADD COLUMN button_click_work_number_save_as_fav_status TEXT");
                }
                case 11: {
                    // Existing clicks get NULL, which the "true" filter in
                    // getFuturePunchRecordDates does not match.
                    db.execSQL("ALTER TABLE buttonClickInfoTable ADD COLUMN button_click_future_punch_status TEXT");
                }
                case 12: {
                    // A table added in a later version needs both a new case here and the same
                    // statement in onCreate.
                    String tenantConfigurationTable = "CREATE TABLE tenantConfigurationTable (" +
                            "foreign_key_tenant_configuration TEXT," +//0
                            "tenant_configuration_primary_key INTEGER PRIMARY KEY," +//1
                            "real_time_multi_punch_status TEXT," +//2
                            "history_work_number_punch_hours TEXT," +//3
                            " FOREIGN KEY (foreign_key_tenant_configuration) REFERENCES workTimeData (id));";

                    db.execSQL(tenantConfigurationTable);
                }
                // Reached by fall-through after the last migration, or directly when no case names
                // the old version.
                default: break;
            }
        }
    }

    /**
     * Adds a row for the name with a generated id, or changes nothing when the name is already
     * stored, since OR IGNORE turns the UNIQUE(name) clash into a no-op. String.valueOf turns a
     * null name into the text "null", so null is stored as that word rather than as SQL NULL.
     */
    public void insertName(String name) {
        String sql;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        sql = "INSERT OR IGNORE INTO workTimeData('name') VALUES(?)";

        db.execSQL(sql, new Object[]{String.valueOf(name)});
    }

    /**
     * Looks the id up by name and returns -10 when no row has that name. UNIQUE(name) allows at
     * most one row, so the loop runs at most once. The name is bound as a selection argument, and
     * the platform rejects a null bind value with an IllegalArgumentException, so callers must
     * pass a non-null name here and in the other getters.
     */
    public int getUserId(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        int userId = -10;

        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{"id", "name"},
                whereValues,whereValueParams,null,null,null,null);

        // moveToFirst is false for an empty result, which skips the loop and keeps the default
        // value.
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    // The id is read as text and parsed back with Integer.valueOf; as the rowid
                    // alias the column only ever holds integers.
                    userId = Integer.valueOf(mCursor.getString(0));
                }
            }while (mCursor.moveToNext());
        }

        // Only the cursor is closed; the database object stays open for the helper to hand out
        // again.
        if (mCursor != null) {
            mCursor.close();
        }

        return userId;
    }

    /**
     * Returns "no_name_available" when the name has no row or its real_name is NULL.
     */
    public String getRealName(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_name_available";

        String real_name = "real_name";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{real_name},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Upsert keyed by name: for a new name the insert creates the row with real_name set; for an
     * existing name UNIQUE(name) makes the insert ignored and return -1, and the update writes
     * name and real_name onto that row. A null name never clashes, so each such call adds another
     * row.
     */
    public void setRealName(String name, String real_name){
        SQLiteDatabase db = this.getWritableDatabase();
        String real_name_column = "real_name";
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put(real_name_column, real_name);

        // insertWithOnConflict returns a long row id; casting to int keeps -1 as -1, and -1 is the
        // only value the check below looks at.
        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Same lookup as getRealName on phone_number, with "no_number_available" when nothing non-null
     * is found.
     */
    public String getPhoneNumber(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_number_available";

        String phoneNumber = "phone_number";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{phoneNumber},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Same name-keyed upsert as setRealName: a known name is updated, an unknown one gets a new
     * row holding only the name and phone_number.
     */
    public void setPhoneNumber(String name, String phone_number){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("phone_number", phone_number);

        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "no_email_address_available" when the name has no row or its email_address is NULL.
     */
    public String getEmailAddress(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_email_address_available";

        String emailAddress = "email_address";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{emailAddress},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Name-keyed upsert of email_address; the update also rewrites name with the value it already
     * holds.
     */
    public void setEmailAddress(String name, String email_address){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("email_address", email_address);

        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "no_company_name" when the name has no row or company_name is NULL.
     */
    public String getCompanyName(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_company_name";

        String companyName = "company_name";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{companyName},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Name-keyed upsert of company_name, following the same insert-then-update order as the other
     * name setters.
     */
    public void setCompanyName(String name, String company_name){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("company_name", company_name);

        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Projects id and balance and reads index 1; the result is the empty string, not a named
     * default, when the name has no row or balance is NULL.
     */
    public String getBalance(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedColumn = "balance";
        String selectedString = "";

        String whereColumn = "id";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{whereColumn,selectedColumn},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(1);
                if(value!=null){
                    selectedString = mCursor.getString(1);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * The current user name lives on the row whose id is 1: the first call creates row 1 when it
     * is absent, later calls update it. insertName also gives id 1 to the first name added to an
     * empty table, so that row can hold both a user's fields and this value.
     */
    public void setCurrentUserName(String currentUserName){
        SQLiteDatabase db = this.getWritableDatabase();
        String id = "id";
        String current_user_name_column = "current_user_name";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id, 1);
        contentValues.put(current_user_name_column, currentUserName);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(1)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Reads current_user_name from row 1 and returns "noUserName" before setCurrentUserName has
     * stored a non-null value.
     */
    public String getCurrentUserName(){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noUserName";

        String id = "id";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(1)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{id, "current_user_name"},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(1);
                if(value!=null){
                    selectedString = mCursor.getString(1);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Name-keyed upsert of current_language; an unknown name gets a new row holding only name and
     * language.
     */
    public void setCurrentLanguage(String name, String current_language){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("current_language",current_language);

        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "no_language_available" when the name has no row or current_language is NULL.
     */
    public String getCurrentLanguage(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_language_available";

        String currentLanguage = "current_language";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{currentLanguage},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Upsert keyed by id: an existing id makes the primary key insert ignored, so the update runs;
     * an id with no row inserts a new row with exactly that id and a NULL name, which the
     * name-keyed methods cannot reach.
     */
    public void setCurrentDate(int id, String currentDate){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put("currentDate", currentDate);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns the empty string when the id has no row or currentDate is NULL; id is the primary
     * key, so at most one row matches.
     */
    public String getCurrentDate(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "";

        String currentDate = "currentDate";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{"id",currentDate},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(1);
                if(value!=null){
                    selectedString = mCursor.getString(1);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Same id-keyed upsert as setCurrentDate, writing current_status.
     */
    public void setCurrentStatus(int id, String currentStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        String current_status_column = "current_status";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put(current_status_column, currentStatus);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "noStatus" when the id has no row or current_status is NULL.
     */
    public String getCurrentStatus(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noStatus";

        String currentStatus = "current_status";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{"id",currentStatus},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(1);
                if(value!=null){
                    selectedString = mCursor.getString(1);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Has no null check, unlike the other getters: it returns "" when the id has no row but null
     * when the row exists and the column is NULL, so callers must handle both.
     */
    public String getAllTokenDataJson(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "";

        String tokenDataJson = "all_token_data_json";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{"id", tokenDataJson},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                selectedString = mCursor.getString(1);
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Id-keyed upsert of all_token_data_json; a null argument stores SQL NULL, which
     * getAllTokenDataJson hands back as null.
     */
    public void setAllTokenDataJson(int id, String tokenDataJson){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        String allTokenDataJsonColumn = "all_token_data_json";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put(allTokenDataJsonColumn, tokenDataJson);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Id-keyed upsert of the registration id column, following the same insert-then-update order
     * as setCurrentDate.
     */
    public void setFirebaseRegistrationId(int id, String firebaseRegistrationId){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        String firebase_registration_id_column = "firebase_registration_id";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put(firebase_registration_id_column, firebaseRegistrationId);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "noRegId" when the id has no row or the registration id is NULL.
     */
    public String getFirebaseRegistrationId(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noRegId";

        String firebase_registration_id_column = "firebase_registration_id";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{"id", firebase_registration_id_column},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(1);
                if(value!=null){
                    selectedString = mCursor.getString(1);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Id-keyed upsert of punch_notification_last_query_time.
     */
    public void setPunchNotificationLastQueryTime(int id, String punchNotificationLastQueryTime){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        String punch_notification_last_query_time_column = "punch_notification_last_query_time";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put(punch_notification_last_query_time_column, punchNotificationLastQueryTime);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Projects only the one column, so the value is at index 0; returns "no_query_time" when
     * nothing non-null is found.
     */
    public String getPunchNotificationLastQueryTime(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_query_time";

        String punch_notification_last_query_time_column = "punch_notification_last_query_time";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{punch_notification_last_query_time_column},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Name-keyed upsert of button_update_status_from_server, the one name-keyed setter among the
     * status fields.
     */
    public void setButtonUpdateStatusFromServer(String name, String buttonUpdateStatusFromServer){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("button_update_status_from_server",buttonUpdateStatusFromServer);

        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "no_button_update_time" when the name has no row or the column is NULL.
     */
    public String getButtonUpdateStatusFromServer(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "no_button_update_time";

        String button_update_status_from_server = "button_update_status_from_server";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData",
                new String[]{button_update_status_from_server},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Id-keyed upsert of daily_sums_last_update_date, a column that upgraded databases gained at
     * version 8.
     */
    public void setDailySumsLastUpdateDate(int id, String dailySumsLastUpdateDate){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        String daily_sums_last_update_date_column = "daily_sums_last_update_date";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put(daily_sums_last_update_date_column, dailySumsLastUpdateDate);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "noDailySumEntryDate" when the id has no row or the date is NULL.
     */
    public String getDailySumsLastUpdateDate(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noDailySumEntryDate";

        String daily_sums_last_update_date_column = "daily_sums_last_update_date";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData",
                new String[]{daily_sums_last_update_date_column},
                whereValues,whereValueParams,null,null,null,null);

        // moveToLast lands on the single row an id can match, and the loop then stops because
        // moveToNext past the last row returns false.
        if (mCursor != null && mCursor.moveToLast()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Stores whatever string the caller passes; getLoginState treats it as true only when it reads
     * "true" in any letter case.
     */
    public void setLoginState(int id, String loginState){
        SQLiteDatabase db = this.getWritableDatabase();
        String id_column = "id";
        String loginStateColumn = "login_state";
        ContentValues contentValues = new ContentValues();
        contentValues.put(id_column, id);
        contentValues.put(loginStateColumn, loginState);

        int ids = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(ids == -1)
        {
            String whereClause = "id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Boolean.valueOf(String) is true only for "true" ignoring case, so "yes", "1" or NULL read as
     * false, and so does an id with no row.
     */
    public boolean getLoginState(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        boolean selectedBoolean = false;
        String loginState = "login_state";
        String whereValues = "id=?";
        String[] whereValueParams = new String[]{String.valueOf(id)};
        Cursor mCursor = db.query("workTimeData", new String[]{"id",loginState},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(1);
                if(value!=null){
                    selectedBoolean = Boolean.valueOf(mCursor.getString(1));
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedBoolean;
    }

    /**
     * The boolean is stored as the text "true" or "false", which getNotificationStatus parses back
     * with Boolean.valueOf.
     */
    public void setNotificationStatus(String name, boolean notificationStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("notification_status", String.valueOf(notificationStatus));

        int id = (int) db.insertWithOnConflict("workTimeData", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "name=?";
            String[] whereArgs = new String[]{String.valueOf(name)};
            db.update("workTimeData", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns false when the name has no row, when the column is NULL, or when it holds anything
     * other than "true" in some letter case.
     */
    public boolean getNotificationStatus(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        boolean selectedBoolean = false;
        String notificationStatus = "notification_status";
        String whereValues = "name=?";
        String[] whereValueParams = new String[]{name};
        Cursor mCursor = db.query("workTimeData", new String[]{notificationStatus},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedBoolean = Boolean.valueOf(mCursor.getString(0));
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedBoolean;
    }

    /**
     * Adds one favourite button row for the user; with no unique column in favButtonTable, saving
     * the same button again adds a second row, so a full replacement goes through deleteFavButtons
     * first.
     */
    public void saveFavButton(int user_id, String fav_buttons, String fav_button_id, String fav_button_return_time_status,
                       String fav_button_number, String fav_button_melvotra_number, String fav_button_group_identity){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_user_id", user_id);
        contentValues.put("fav_buttons", fav_buttons);
        contentValues.put("fav_button_id", fav_button_id);
        contentValues.put("fav_button_return_time_status", fav_button_return_time_status);
        contentValues.put("fav_button_number", fav_button_number);
        contentValues.put("fav_button_melvotra_number", fav_button_melvotra_number);
        contentValues.put("fav_button_group_identity", fav_button_group_identity);

        int id = (int) db.insertWithOnConflict("favButtonTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        // When this branch runs, the update matches on the user key alone and writes these values
        // into every favourite row of that user.
        if(id == -1)
        {
            String whereClause = "foreign_key_user_id=?";
            String[] whereArgs = new String[]{String.valueOf(user_id)};
            db.update("favButtonTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Changes fav_buttons, and rewrites the user key with the same value, on each row matching all
     * five fields; nothing is inserted when no row matches. A stored NULL in any of those fields
     * never matches, because NULL = ? is never true in SQL.
     */
    public void updateFavButton(int user_id, String fav_buttons, String fav_button_id,
                         String fav_button_number, String fav_button_melvotra_number,
                         String fav_button_group_identity){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_user_id", user_id);
        contentValues.put("fav_buttons", fav_buttons);

        String whereClause = "foreign_key_user_id=? AND " +
                "fav_button_id=? AND " +
                "fav_button_number=? AND " +
                "fav_button_melvotra_number=? AND " +
                "fav_button_group_identity=?";
        String[] whereArgs = new String[]{String.valueOf(user_id), fav_button_id,
                fav_button_number, fav_button_melvotra_number, fav_button_group_identity};
        db.update("favButtonTable", contentValues, whereClause, whereArgs);

    }

    /**
     * The map is keyed by fav_button_id. Two rows with the same id collapse to whichever comes
     * last from the cursor. Each list holds, in order: fav_buttons, id, return-time status,
     * number, melvotra number, group identity.
     */
    public HashMap<String, List<String>> getFavButtons(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, List<String>> favButtonHashMap = new HashMap<String, List<String>>();

        String favButton = "fav_buttons";
        String fav_button_id = "fav_button_id";
        String fav_button_return_time_status = "fav_button_return_time_status";
        String fav_button_number = "fav_button_number";
        String fav_button_melvotra_number = "fav_button_melvotra_number";
        String fav_button_group_identity = "fav_button_group_identity";
        String whereValues = "foreign_key_user_id=?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        Cursor mCursor = db.query("favButtonTable",
                new String[]{favButton,fav_button_id,fav_button_return_time_status,
                        fav_button_number, fav_button_melvotra_number,
                        fav_button_group_identity},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {

            do {
                // Rows with a NULL fav_button_id are skipped, since they would have no usable map
                // key.
                String value = mCursor.getString(1);
                if (value != null) {
                    // Wrapping Arrays.asList in an ArrayList gives callers a list they can grow or
                    // shrink; the fixed-size list from Arrays.asList alone would throw on add or
                    // remove.
                    List<String> favButtonList = new ArrayList<>(Arrays.asList(
                            mCursor.getString(0),
                            mCursor.getString(1),
                            mCursor.getString(2),
                            mCursor.getString(3),
                            mCursor.getString(4),
                            mCursor.getString(5)));
                    favButtonHashMap.put(mCursor.getString(1),favButtonList);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return favButtonHashMap;
    }

    /**
     * Removes every favourite button row of the user; no table references favButtonTable, so the
     * foreign key checks never block this delete.
     */
    public void deleteFavButtons(int userId){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereValues = "foreign_key_user_id = ?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        db.delete("favButtonTable",whereValues,whereValueParams);

    }

    /**
     * True when at least one row matches all five fields and has a non-null fav_buttons. The =
     * comparisons use SQLite's default binary collation, so letter case and spacing must match
     * exactly.
     */
    public boolean hasFavButton(int userId, String buttonId,
                         String buttonNumber, String melvotraNumber, String groupId){
        SQLiteDatabase db = this.getReadableDatabase();
        boolean hasFavButton = false;

        String whereValues = "foreign_key_user_id=? AND " +
                "fav_button_id=? AND " +
                "fav_button_number=? AND " +
                "fav_button_melvotra_number=? AND " +
                "fav_button_group_identity=?";
        String[] whereValueParams = new String[]{String.valueOf(userId), buttonId,
                buttonNumber, melvotraNumber, groupId};
        Cursor mCursor = db.query("favButtonTable",
                new String[]{"fav_buttons"},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    hasFavButton = true;
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return hasFavButton;
    }

    /**
     * Adds one row per call, like saveFavButton; allButtonTable has only the generated key as a
     * unique column, so repeated saves of one button keep accumulating rows until deleteAllButtons
     * clears them.
     */
    public void saveAllButton(int user_id, String allButtons, String allButtonId,
                       String all_button_return_time_status, String allButtonNumber,
                       String allButtonMelvotraNumber, String allButtonGroupIdentity){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_all_button", user_id);
        contentValues.put("all_button_name", allButtons);
        contentValues.put("all_button_id", allButtonId);
        contentValues.put("all_button_number", allButtonNumber);
        contentValues.put("all_button_melvotra_number", allButtonMelvotraNumber);
        contentValues.put("all_button_group_identity", allButtonGroupIdentity);
        contentValues.put("all_button_return_time_status", all_button_return_time_status);

        int id = (int) db.insertWithOnConflict("allButtonTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        // When this branch runs, the update matches on the user key alone and rewrites every
        // button row of that user.
        if(id == -1)
        {
            String whereClause = "foreign_key_all_button=?";
            String[] whereArgs = new String[]{String.valueOf(user_id)};
            db.update("allButtonTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns the name of the last row the cursor gives for this user and all_button_id, or
     * "notAvailable" when none matches.
     */
    public String getAllButtonName(int userId, String allButtonId){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "notAvailable";

        String allButtonName = "all_button_name";
        String allButtonIdString = "all_button_id";
        String whereValues = "foreign_key_all_button =? AND all_button_id =?";
        String[] whereValueParams = new String[]{String.valueOf(userId), allButtonId};
        Cursor mCursor = db.query("allButtonTable",
                new String[]{"foreign_key_all_button",allButtonName,allButtonIdString},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                // The null check reads the id column at index 2, which the WHERE clause already
                // forces to equal the argument, so every matching row passes.
                String value = mCursor.getString(2);
                if(value!=null){
                    // Index 1 is the name; index 0, the user key, is projected but not read.
                    selectedString = mCursor.getString(1);                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Removes all of the user's button rows; nothing references allButtonTable, so foreign keys do
     * not block it.
     */
    public void deleteAllButtons(int userId){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereValues = "foreign_key_all_button = ?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        db.delete("allButtonTable",whereValues,whereValueParams);

    }

    /**
     * The map is keyed by all_button_primary_key, so every row gets its own entry. Each list
     * holds, in order: name, id, return-time status, number, melvotra number, group identity.
     */
    public HashMap<String, List<String>> getAllButtons(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, List<String>> allButtonHashMap = new HashMap<String, List<String>>();

        String allButtonPrimaryKey = "all_button_primary_key";
        String allButtonName = "all_button_name";
        String allButtonId = "all_button_id";
        String allButtonReturnTime = "all_button_return_time_status";
        String allButtonNumber = "all_button_number";
        String allButtonMelvotraNumber = "all_button_melvotra_number";
        String allButtonGroupIdentity = "all_button_group_identity";

        String whereValues = "foreign_key_all_button=?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};
        Cursor mCursor = db.query("allButtonTable",
                new String[]{allButtonPrimaryKey,allButtonName,allButtonId,
                        allButtonReturnTime, allButtonNumber,
                        allButtonMelvotraNumber, allButtonGroupIdentity},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                // The primary key is never NULL, so every row of the user gets an entry in the
                // map.
                String value = mCursor.getString(0);
                if(value!=null){
                    List<String> allButtonList = new ArrayList<>(Arrays.asList(
                            mCursor.getString(1),
                            mCursor.getString(2),
                            mCursor.getString(3),
                            mCursor.getString(4),
                            mCursor.getString(5),
                            mCursor.getString(6)));
                    allButtonHashMap.put(mCursor.getString(0),allButtonList);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return allButtonHashMap;
    }

    /**
     * Each call adds a notification row; the rowid alias is the table's only unique column, so the
     * update branch is not reached through a uniqueness clash.
     */
    public void savePunchNotification(int userId, String punch_notification_arrival_time,
                               String punch_notification_content){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_punch_notification", userId);
        contentValues.put("punch_notification_arrival_time", punch_notification_arrival_time);
        contentValues.put("punch_notification_message", punch_notification_content);

        int id = (int) db.insertWithOnConflict("punchNotificationManagementTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        // When this branch runs, the update matches on the user key alone and rewrites every
        // notification row of that user.
        if(id == -1)
        {
            String whereClause = "foreign_key_punch_notification=?";
            String[] whereArgs = new String[]{String.valueOf(userId)};
            db.update("punchNotificationManagementTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Builds a map from arrival time to message for the user; rows missing either field are left
     * out, and two messages with the same arrival time keep only the one the cursor returns last.
     */
    public HashMap<String, String> getPunchNotificationMessages(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, String> punchNotificationHashMap = new HashMap<>();

        String punchNotificationArrivalTime = "punch_notification_arrival_time";
        String punchNotificationMessage = "punch_notification_message";

        String whereValues = "foreign_key_punch_notification=?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};
        Cursor mCursor = db.query("punchNotificationManagementTable",
                new String[]{punchNotificationArrivalTime, punchNotificationMessage},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String arrivalTime = mCursor.getString(0);
                if(arrivalTime!=null){
                    String message = mCursor.getString(1);
                    if(message!=null) {
                        punchNotificationHashMap.put(mCursor.getString(0), mCursor.getString(1));
                    }
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return punchNotificationHashMap;
    }

    /**
     * Clears every notification row of the user; the map from getPunchNotificationMessages is
     * empty afterwards.
     */
    public void deletePunchNotifications(int userId){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereValues = "foreign_key_punch_notification = ?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        db.delete("punchNotificationManagementTable",whereValues,whereValueParams);

    }

    /**
     * Adds one accepted permission row; adding the same permission twice stores it twice, and
     * getUserPermissions then lists it twice.
     */
    public void addUserPermission(int userId, String userAcceptedPermission){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_user_permission", userId);
        contentValues.put("accepted_permission_for_user", userAcceptedPermission);

        int id = (int) db.insertWithOnConflict("userPermissionTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "foreign_key_user_permission=?";
            String[] whereArgs = new String[]{String.valueOf(userId)};
            db.update("userPermissionTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * The returned builder's userId is the one that was asked for. Its items are the accepted
     * permissions in cursor order, and they are empty when the user has none.
     */
    public ItemListBuilder getUserPermissions(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        ItemListBuilder itemListBuilderToReturn = new ItemListBuilder();
        List<String> userPermissionList = new ArrayList<>();

        String userAcceptedPermission = "accepted_permission_for_user";
        String whereValues = "foreign_key_user_permission=?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        Cursor mCursor = db.query("userPermissionTable",
                new String[]{userAcceptedPermission},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {

            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    // NULL permissions are skipped, so the list length can be smaller than the
                    // number of rows.
                    userPermissionList.add(mCursor.getString(0));
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        itemListBuilderToReturn.withUserId(userId);
        itemListBuilderToReturn.withItems(userPermissionList);

        return itemListBuilderToReturn;
    }

    /**
     * Removes all permission rows of the user, after which getUserPermissions returns an empty
     * item list.
     */
    public void deleteUserPermissions(int userId){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereValues = "foreign_key_user_permission=?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        db.delete("userPermissionTable",whereValues,whereValueParams);

    }

    /**
     * Adds a row that holds only the balance for this user and date, leaving the other daily-sum
     * columns NULL; since (user, date) is not unique, each call adds a row rather than replacing
     * one.
     */
    public void setDailySumsBalance(int foreignKeyDailySums, String dailySumsDate, String dailySumsBalance){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_daily_sums", foreignKeyDailySums);
        contentValues.put("daily_sums_date", dailySumsDate);
        contentValues.put("daily_sums_balance", dailySumsBalance);

        int id = (int) db.insertWithOnConflict("dailySumsTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        // When this branch runs, the update matches user and date and writes the key, date and
        // balance into each matching row.
        if(id == -1)
        {
            String whereClause = "foreign_key_daily_sums=? AND " +
                    "daily_sums_date=?";
            String[] whereArgs =
                    new String[]{String.valueOf(foreignKeyDailySums),dailySumsDate};
            db.update("dailySumsTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Keeps the last non-null balance across every row for this user and date. Worked trace: a
     * balance row followed by a saveDailySums row for the same date yields the first row's
     * balance, because the second row's balance is NULL and is skipped.
     */
    public String getDailySumsBalance(int fkDailySums, String dailySumsDate){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noBalanceDataAvailable";

        String dailySumsBalance = "daily_sums_balance";
        String whereClause = "foreign_key_daily_sums=? AND daily_sums_date=?";
        String[] whereArgs = {String.valueOf(fkDailySums),dailySumsDate};

        Cursor mCursor = db.query("dailySumsTable",
                new String[]{dailySumsBalance},
                whereClause,whereArgs,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Writes json, entry date, work time and overtime for one user and date into a new row;
     * balance stays NULL in that row and comes from the rows written by setDailySumsBalance.
     */
    public void saveDailySums(int foreignKeyDailySums,
                       String dailySumsDate,
                       String dailySumsJsonData,
                       String dailySumsEntryDate,
                       String dailySumsWorkTime,
                       String dailySumsOvertime){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_daily_sums", foreignKeyDailySums);
        contentValues.put("daily_sums_json_data", dailySumsJsonData);
        contentValues.put("daily_sums_date", dailySumsDate);
        contentValues.put("daily_sums_entry_date", dailySumsEntryDate);
        contentValues.put("daily_sums_work_time", dailySumsWorkTime);
        contentValues.put("daily_sums_overtime", dailySumsOvertime);

        int id = (int) db.insertWithOnConflict("dailySumsTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "foreign_key_daily_sums=? AND " +
                    "daily_sums_date=?";
            String[] whereArgs =
                    new String[]{String.valueOf(foreignKeyDailySums),dailySumsDate};
            db.update("dailySumsTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns "noDailyDataAvailable" when no row for that user and date has non-null json; rows
     * written by setDailySumsBalance hold NULL here and are skipped.
     */
    public String getDailySumsJsonData(int fkDailySums, String dailySumsDate){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noDailyDataAvailable";

        String daily_sums_json_data = "daily_sums_json_data";
        String whereClause = "foreign_key_daily_sums=? AND daily_sums_date=?";
        String[] whereArgs = {String.valueOf(fkDailySums),dailySumsDate};

        Cursor mCursor = db.query("dailySumsTable",
                new String[]{daily_sums_json_data},
                whereClause,whereArgs,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Keeps the last non-null work time among the rows of that user and date, or "noWorkTime" when
     * there is none.
     */
    public String getDailySumsWorkTime(int fkDailySums, String dailySumsDate){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noWorkTime";

        String daily_sums_work_time = "daily_sums_work_time";
        String whereClause = "foreign_key_daily_sums=? AND daily_sums_date=?";
        String[] whereArgs = {String.valueOf(fkDailySums),dailySumsDate};

        Cursor mCursor = db.query("dailySumsTable",
                new String[]{daily_sums_work_time},
                whereClause,whereArgs,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Same lookup as getDailySumsWorkTime on the overtime column, falling back to "noOverTime".
     */
    public String getDailySumsOvertime(int fkDailySums, String dailySumsDate){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectedString = "noOverTime";

        String daily_sums_overtime = "daily_sums_overtime";
        String whereClause = "foreign_key_daily_sums=? AND daily_sums_date=?";
        String[] whereArgs = {String.valueOf(fkDailySums),dailySumsDate};

        Cursor mCursor = db.query("dailySumsTable",
                new String[]{daily_sums_overtime},
                whereClause,whereArgs,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    selectedString = mCursor.getString(0);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return selectedString;
    }

    /**
     * Returns every click of the user keyed by button_click_primary_key. Each list holds, in
     * order: name, number, click time, return time, uuid, server status, record date, edit,
     * generated, comment, offline, multi punch, work number status, duration, amount, save-as-fav
     * and future punch status; record time and the short return form are not read.
     */
    public HashMap<String, List<String>> getButtonClickRecords(int fkButtonClick){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, List<String>> buttonHashMap = new HashMap<String, List<String>>();

        String button_click_primary_key = "button_click_primary_key";
        String button_click_name = "button_click_name";
        String button_number = "button_number";
        String button_click_time = "button_click_time";
        String button_click_return_time = "button_click_return_time";
        String button_click_uuid = "button_click_uuid";
        String button_click_server_status = "button_click_server_status";
        String button_click_record_date = "button_click_record_date";
        String button_click_edit_status = "button_click_edit_status";
        String button_click_generated_status = "button_click_generated_status";
        String button_click_comment = "button_click_comment";
        String button_click_off_line_status = "button_click_off_line_status";
        String button_click_multi_punch_status = "button_click_multi_punch_status";
        String button_click_work_number_status = "button_click_work_number_status";
        String button_click_work_number_duration = "button_click_work_number_duration";
        String button_click_work_number_amount = "button_click_work_number_amount";
        String button_click_work_number_save_as_fav_status = "button_click_work_number_save_as_fav_status";
        String button_click_future_punch_status = "button_click_future_punch_status";

        String whereValues = "foreign_key_button_click_info =?";
        String[] whereValueParams = new String[]{String.valueOf(fkButtonClick)};

        Cursor mCursor = db.query("buttonClickInfoTable",
                new String[]{button_click_primary_key, button_click_name, button_number,
                        button_click_time, button_click_return_time,
                        button_click_uuid, button_click_server_status,
                        button_click_record_date, button_click_edit_status,
                        button_click_generated_status,
                        button_click_comment, button_click_off_line_status,
                        button_click_multi_punch_status,
                        button_click_work_number_status,
                        button_click_work_number_duration,
                        button_click_work_number_amount,
                        button_click_work_number_save_as_fav_status,
                        button_click_future_punch_status},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {

            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    List<String> buttonList = new ArrayList<>(Arrays.asList(
                                                                            mCursor.getString(1),
                                                                            mCursor.getString(2),
                                                                            mCursor.getString(3),
                                                                            mCursor.getString(4),
                                                                            mCursor.getString(5),
                                                                            mCursor.getString(6),
                                                                            mCursor.getString(7),
                                                                            mCursor.getString(8),
                                                                            mCursor.getString(9),
                                                                            mCursor.getString(10),
                                                                            mCursor.getString(11),
                                                                            mCursor.getString(12),
                                                                            mCursor.getString(13),
                                                                            mCursor.getString(14),
                                                                            mCursor.getString(15),
                                                                            mCursor.getString(16),
                                                                            mCursor.getString(17)));

                    // The key is the primary key read as text, so every row has its own entry.
                    buttonHashMap.put(mCursor.getString(0),buttonList);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return buttonHashMap;
    }

    /**
     * Returns one record date's clicks keyed by button_click_time, so two clicks with the same
     * time collapse to the one read last. Each list holds, in order: name, server status, record
     * time, short return form, uuid, click time, number, edit, generated, comment, offline, work
     * number status, duration, amount and future punch status; the primary key only decides
     * whether a row is kept.
     */
    public HashMap<String, List<String>> getButtonClickRecordsByDate(int fkButtonClick, String buttonClickRecordDate){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, List<String>> buttonHashMap = new HashMap<String, List<String>>();

        String button_click_name = "button_click_name";
        String button_click_primary_key = "button_click_primary_key";
        String button_click_server_status = "button_click_server_status";
        String button_click_record_time = "button_click_record_time";
        String button_click_return_time_short_form = "button_return_time_short_form";
        String button_click_uuid = "button_click_uuid";
        String button_click_time = "button_click_time";
        String button_number = "button_number";
        String button_click_edit_status = "button_click_edit_status";
        String button_click_generated_status = "button_click_generated_status";
        String button_click_comment = "button_click_comment";
        String button_click_off_line_status = "button_click_off_line_status";
        String button_click_work_number_status = "button_click_work_number_status";
        String button_click_work_number_duration = "button_click_work_number_duration";
        String button_click_work_number_amount = "button_click_work_number_amount";
        String button_click_future_punch_status = "button_click_future_punch_status";

        String whereValues = "foreign_key_button_click_info =? AND " +
                "button_click_record_date =?";
        String[] whereValueParams = new String[]{String.valueOf(fkButtonClick), buttonClickRecordDate};

        Cursor mCursor = db.query("buttonClickInfoTable",
                new String[]{button_click_primary_key,button_click_name,
                         button_click_server_status, button_click_record_time,
                        button_click_return_time_short_form, button_click_uuid, button_click_time,
                        button_number, button_click_edit_status,
                        button_click_generated_status,
                        button_click_comment, button_click_off_line_status,
                        button_click_work_number_status,
                        button_click_work_number_duration,
                        button_click_work_number_amount, button_click_future_punch_status},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {

            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    List<String> buttonList = new ArrayList<>(Arrays.asList(
                            mCursor.getString(1),
                            mCursor.getString(2),
                            mCursor.getString(3),
                            mCursor.getString(4),
                            mCursor.getString(5),
                            mCursor.getString(6),
                            mCursor.getString(7),
                            mCursor.getString(8),
                            mCursor.getString(9),
                            mCursor.getString(10),
                            mCursor.getString(11),
                            mCursor.getString(12),
                            mCursor.getString(13),
                            mCursor.getString(14),
                            mCursor.getString(15)));

                    // Index 6 is button_click_time, which also appears as element 5 of the list.
                    buttonHashMap.put(mCursor.getString(6),buttonList);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return buttonHashMap;
    }

    /**
     * Same projection, key and list order as getButtonClickRecordsByDate, limited to rows whose
     * work number status is the text "false"; a NULL status matches neither this method nor
     * getWorkNumberButtonClicks.
     */
    public HashMap<String, List<String>> getButtonClickRecordsWithoutWorkNumber(int fkButtonClick, String buttonClickRecordDate){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, List<String>> buttonHashMap = new HashMap<>();

        String button_click_name = "button_click_name";
        String button_click_primary_key = "button_click_primary_key";
        String button_click_server_status = "button_click_server_status";
        String button_click_record_time = "button_click_record_time";
        String button_click_return_time_short_form = "button_return_time_short_form";
        String button_click_uuid = "button_click_uuid";
        String button_click_time = "button_click_time";
        String button_number = "button_number";
        String button_click_edit_status = "button_click_edit_status";
        String button_click_generated_status = "button_click_generated_status";
        String button_click_comment = "button_click_comment";
        String button_click_off_line_status = "button_click_off_line_status";
        String button_click_work_number_status = "button_click_work_number_status";
        String button_click_work_number_duration = "button_click_work_number_duration";
        String button_click_work_number_amount = "button_click_work_number_amount";
        String button_click_future_punch_status = "button_click_future_punch_status";

        String whereValues = "foreign_key_button_click_info =? AND " +
                "button_click_record_date =? AND " +
                "button_click_work_number_status =?";
        String[] whereValueParams = new String[]{String.valueOf(fkButtonClick),
                buttonClickRecordDate, "false"};

        Cursor mCursor = db.query("buttonClickInfoTable",
                new String[]{button_click_primary_key,button_click_name,
                        button_click_server_status, button_click_record_time,
                        button_click_return_time_short_form, button_click_uuid, button_click_time,
                        button_number, button_click_edit_status,
                        button_click_generated_status,
                        button_click_comment, button_click_off_line_status,
                        button_click_work_number_status,
                        button_click_work_number_duration,
                        button_click_work_number_amount,
                        button_click_future_punch_status},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    List<String> buttonList = new ArrayList<>(Arrays.asList(
                            mCursor.getString(1),
                            mCursor.getString(2),
                            mCursor.getString(3),
                            mCursor.getString(4),
                            mCursor.getString(5),
                            mCursor.getString(6),
                            mCursor.getString(7),
                            mCursor.getString(8),
                            mCursor.getString(9),
                            mCursor.getString(10),
                            mCursor.getString(11),
                            mCursor.getString(12),
                            mCursor.getString(13),
                            mCursor.getString(14),
                            mCursor.getString(15)));

                    buttonHashMap.put(mCursor.getString(6),buttonList);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return buttonHashMap;
    }

    /**
     * The counterpart of getButtonClickRecordsWithoutWorkNumber for rows whose work number status
     * is "true", with the same list order and the same click-time key.
     */
    public HashMap<String, List<String>> getWorkNumberButtonClicks(int fkButtonClick, String buttonClickRecordDate){
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap<String, List<String>> buttonHashMap = new HashMap<>();

        String button_click_name = "button_click_name";
        String button_click_primary_key = "button_click_primary_key";
        String button_click_server_status = "button_click_server_status";
        String button_click_record_time = "button_click_record_time";
        String button_click_return_time_short_form = "button_return_time_short_form";
        String button_click_uuid = "button_click_uuid";
        String button_click_time = "button_click_time";
        String button_number = "button_number";
        String button_click_edit_status = "button_click_edit_status";
        String button_click_generated_status = "button_click_generated_status";
        String button_click_comment = "button_click_comment";
        String button_click_off_line_status = "button_click_off_line_status";
        String button_click_work_number_status = "button_click_work_number_status";
        String button_click_work_number_duration = "button_click_work_number_duration";
        String button_click_work_number_amount = "button_click_work_number_amount";
        String button_click_future_punch_status = "button_click_future_punch_status";

        String whereValues = "foreign_key_button_click_info =? AND " +
                "button_click_record_date =? AND " +
                "button_click_work_number_status=?";
        String[] whereValueParams = new String[]{String.valueOf(fkButtonClick),
                buttonClickRecordDate, "true"};

        Cursor mCursor = db.query("buttonClickInfoTable",
                new String[]{button_click_primary_key,button_click_name,
                        button_click_server_status, button_click_record_time,
                        button_click_return_time_short_form, button_click_uuid, button_click_time,
                        button_number, button_click_edit_status,
                        button_click_generated_status,
                        button_click_comment, button_click_off_line_status,
                        button_click_work_number_status,
                        button_click_work_number_duration,
                        button_click_work_number_amount,
                        button_click_future_punch_status},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    List<String> buttonList = new ArrayList<>(Arrays.asList(
                            mCursor.getString(1),
                            mCursor.getString(2),
                            mCursor.getString(3),
                            mCursor.getString(4),
                            mCursor.getString(5),
                            mCursor.getString(6),
                            mCursor.getString(7),
                            mCursor.getString(8),
                            mCursor.getString(9),
                            mCursor.getString(10),
                            mCursor.getString(11),
                            mCursor.getString(12),
                            mCursor.getString(13),
                            mCursor.getString(14),
                            mCursor.getString(15)));

                    buttonHashMap.put(mCursor.getString(6),buttonList);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return buttonHashMap;
    }

    /**
     * Lists the record date of each future punch that is not a work number click, one entry per
     * row in cursor order, so a date holding three such clicks appears three times.
     */
    public List<String> getFuturePunchRecordDates(int fkButtonClick){
        SQLiteDatabase db = this.getReadableDatabase();
        List<String> recordDateList = new ArrayList<>();

        String whereValues = "foreign_key_button_click_info =? AND " +
                "button_click_future_punch_status =? AND " +
                "button_click_work_number_status =?";
        String[] whereValueParams = new String[]{String.valueOf(fkButtonClick), "true", "false"};

        Cursor mCursor = db.query("buttonClickInfoTable",
                new String[]{"button_click_primary_key", "button_click_record_date"},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    recordDateList.add(mCursor.getString(1));
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return recordDateList;
    }

    /**
     * True when the user has a work number click at exactly this click time; the time must match
     * the stored text character for character.
     */
    public boolean hasWorkNumberButtonClick(int fkButtonClick, String buttonClickTime){
        SQLiteDatabase db = this.getReadableDatabase();
        boolean button_click_time_boolean = false;

        String button_click_time = "button_click_time";

        String whereValues = "foreign_key_button_click_info=? AND " +
                "button_click_time=? AND " +
                "button_click_work_number_status=?";
        String[] whereValueParams = new String[]{String.valueOf(fkButtonClick), buttonClickTime, "true"};

        Cursor mCursor = db.query("buttonClickInfoTable",
                new String[]{button_click_time},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if(value!=null){
                    button_click_time_boolean = true;
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }
        return button_click_time_boolean;
    }

    /**
     * Each builder carries the work number as its first value and the user's given name as its
     * second; rows with a NULL work number are skipped.
     */
    public List<PunchDetailsBuilder> getFavWorkNumbers(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        List<PunchDetailsBuilder> punchDetailsBuilderList = new ArrayList<>();

        String favWorkNumber = "fav_work_number";
        String givenNameOfFavWorkNumberByUser = "given_name_of_fav_work_number_by_user";

        String whereValues = "foreign_key_fav_work_number=?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        Cursor mCursor = db.query("favWorkNumberTable",
                new String[]{favWorkNumber, givenNameOfFavWorkNumberByUser},
                whereValues,whereValueParams,null,null,null,null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String value = mCursor.getString(0);
                if (value != null) {
                    PunchDetailsBuilder punchDetailsBuilder = new PunchDetailsBuilder();
                    punchDetailsBuilder.withFirstValue(mCursor.getString(0));
                    punchDetailsBuilder.withSecondValue(mCursor.getString(1));
                    punchDetailsBuilderList.add(punchDetailsBuilder);
                }
            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return punchDetailsBuilderList;
    }

    /**
     * Removes all favourite work numbers of the user; getFavWorkNumbers then returns an empty
     * list.
     */
    public void deleteFavWorkNumbers(int userId){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereValues = "foreign_key_fav_work_number = ?";
        String[] whereValueParams = new String[]{String.valueOf(userId)};

        db.delete("favWorkNumberTable",whereValues,whereValueParams);

    }

    /**
     * Adds a favourite work number row; (user, work number) is not unique, so saving the same
     * number again adds a second entry instead of renaming the first.
     */
    public void saveFavWorkNumber(int foreignKeyFavWorkNumber, String inputtedWorkNumber, String favWorkNumberGivenName){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_fav_work_number", foreignKeyFavWorkNumber);
        contentValues.put("fav_work_number", inputtedWorkNumber);
        contentValues.put("given_name_of_fav_work_number_by_user", favWorkNumberGivenName);

        int id = (int) db.insertWithOnConflict("favWorkNumberTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        // When this branch runs, the update matches user and work number and writes the given name
        // into each matching row.
        if(id == -1)
        {
            String whereClause = "foreign_key_fav_work_number=? AND " +
                    "fav_work_number=?";
            String[] whereArgs =
                    new String[]{String.valueOf(foreignKeyFavWorkNumber),inputtedWorkNumber};
            db.update("favWorkNumberTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Returns a fresh configuration with its default values when no row exists. With several rows,
     * the last non-null one wins.
     */
    public IndexedFlagBuilder getTenantConfiguration(int foreignKeyTenant){
        SQLiteDatabase db = this.getReadableDatabase();
        IndexedFlagBuilder tenantConfiguration = new IndexedFlagBuilder();

        String whereValues = "foreign_key_tenant_configuration=?";
        String realTimeMultiPunchStatus = "real_time_multi_punch_status";
        String historyWorkNumberPunchHours = "history_work_number_punch_hours";

        String[] whereValueParams = new String[]{String.valueOf(foreignKeyTenant)};

        Cursor mCursor = db.query("tenantConfigurationTable",
                new String[]{realTimeMultiPunchStatus, historyWorkNumberPunchHours},
                whereValues, whereValueParams, null, null, null, null);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                // Skipping a NULL status keeps getInt, which reads NULL as 0, from overwriting the
                // builder's defaults with false.
                String value = mCursor.getString(0);
                if (value != null) {
                    // Trace: true was bound as 1 and kept as the text "1" in the TEXT column;
                    // getInt reads it as 1 and 1 != 0 gives true, while "0" gives false.
                    tenantConfiguration.withRealTimeMultiPunchEnabled(mCursor.getInt(0) != 0);
                    tenantConfiguration.withHistoryWorkNumberPunchHours(mCursor.getInt(1));
                }

            }while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return tenantConfiguration;
    }

    /**
     * foreign_key_tenant_configuration is not unique, so each call adds a row, and
     * getTenantConfiguration reads the values of the last row with a non-null status.
     */
    public void saveTenantConfiguration(int foreignKeyTenantConfiguration,
                                         IndexedFlagBuilder tenantConfiguration){

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("foreign_key_tenant_configuration",
                foreignKeyTenantConfiguration);
        // ContentValues keeps the Boolean as given, and the framework binds it to SQLite as 1 or
        // 0.
        contentValues.put("real_time_multi_punch_status",
                tenantConfiguration.isRealTimeMultiPunchEnabled());
        contentValues.put("history_work_number_punch_hours",
                tenantConfiguration.getHistoryWorkNumberPunchHours());

        int id = (int) db.insertWithOnConflict("tenantConfigurationTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        if(id == -1)
        {
            String whereClause = "foreign_key_tenant_configuration=?";
            String[] whereArgs =
                    new String[]{String.valueOf(foreignKeyTenantConfiguration)};
            db.update("tenantConfigurationTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Adds one click row with all twenty columns taken from the arguments, leaving
     * button_click_primary_key for SQLite to assign. Record dates need the YYYY-MM-DD text form,
     * since the date-based deletes below compare them as text with date('now').
     */
    public void saveButtonClick(int fk_button_click_info,
                         String buttonClickName,
                         String buttonNumber,
                         String buttonClickTime,
                         String buttonClickReturnTime,
                         String buttonReturnTimeShortForm,
                         String buttonClickMultiPunchStatus,
                         String buttonClickUuid,
                         String buttonClickServerStatus,
                         String buttonClickRecordDate,
                         String buttonClickRecordTime,
                         String buttonClickEditStatus,
                         String buttonClickGeneratedStatus,
                         String buttonClickComment,
                         String buttonClickOffLineStatus,
                         String buttonClickWorkNumberStatus,
                         String buttonClickWorkNumberDuration,
                         String buttonClickWorkNumberAmount,
                         String buttonClickWorkNumberSaveAsFavStatus,
                         String buttonClickFuturePunchStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_button_click_info", fk_button_click_info);
        contentValues.put("button_click_name", buttonClickName);
        contentValues.put("button_number", buttonNumber);
        contentValues.put("button_click_time", buttonClickTime);
        contentValues.put("button_click_return_time", buttonClickReturnTime);
        contentValues.put("button_return_time_short_form", buttonReturnTimeShortForm);
        contentValues.put("button_click_multi_punch_status", buttonClickMultiPunchStatus);
        contentValues.put("button_click_uuid", buttonClickUuid);
        contentValues.put("button_click_server_status", buttonClickServerStatus);
        contentValues.put("button_click_record_date", buttonClickRecordDate);
        contentValues.put("button_click_record_time", buttonClickRecordTime);
        contentValues.put("button_click_edit_status", buttonClickEditStatus);
        contentValues.put("button_click_generated_status", buttonClickGeneratedStatus);
        contentValues.put("button_click_comment", buttonClickComment);
        contentValues.put("button_click_off_line_status", buttonClickOffLineStatus);
        contentValues.put("button_click_work_number_status", buttonClickWorkNumberStatus);
        contentValues.put("button_click_work_number_duration", buttonClickWorkNumberDuration);
        contentValues.put("button_click_work_number_amount", buttonClickWorkNumberAmount);
        contentValues.put("button_click_work_number_save_as_fav_status", buttonClickWorkNumberSaveAsFavStatus);
        contentValues.put("button_click_future_punch_status", buttonClickFuturePunchStatus);

        int id = (int) db.insertWithOnConflict("buttonClickInfoTable", null, contentValues,
                SQLiteDatabase.CONFLICT_IGNORE);

        // When this branch runs, the update matches on the user key alone and writes these values
        // into every click row of that user.
        if(id == -1){
            String whereClause = "foreign_key_button_click_info =?";
            String[] whereArgs = new String[]{String.valueOf(fk_button_click_info)};
            db.update("buttonClickInfoTable", contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Rewrites the click found by user and uuid: return time and short form become "notAvailable"
     * and server status becomes "OK", while multi punch, offline, work number, save-as-fav and
     * future punch columns keep their values. Nothing changes when no row has that uuid.
     */
    public void updateButtonClickRecord(int fk_button_click_info,
                         String buttonClickName,
                         String buttonNumber,
                         String buttonClickTime,
                         String buttonClickUuid,
                         String buttonClickRecordDate,
                         String buttonClickRecordTime,
                         String buttonClickEditStatus,
                         String buttonClickGeneratedStatus,
                         String buttonClickComment){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_button_click_info", fk_button_click_info);
        contentValues.put("button_click_name", buttonClickName);
        contentValues.put("button_number", buttonNumber);
        contentValues.put("button_click_time", buttonClickTime);
        contentValues.put("button_click_return_time", "notAvailable");
        contentValues.put("button_return_time_short_form", "notAvailable");
        contentValues.put("button_click_server_status", "OK");
        contentValues.put("button_click_record_date", buttonClickRecordDate);
        contentValues.put("button_click_record_time", buttonClickRecordTime);
        contentValues.put("button_click_edit_status", buttonClickEditStatus);
        contentValues.put("button_click_generated_status", buttonClickGeneratedStatus);
        contentValues.put("button_click_comment", buttonClickComment);

        String whereClause = "foreign_key_button_click_info=? AND button_click_uuid=?";
        String[] whereArgs = new String[]{String.valueOf(fk_button_click_info),buttonClickUuid};
        db.update("buttonClickInfoTable", contentValues, whereClause, whereArgs);

    }

    /**
     * Renames every click of the user with this button number on every date, as long as its work
     * number status is "false"; work number clicks and rows with a NULL status keep their names.
     */
    public void updateButtonClickName(int fk_button_click_info,
                         String displayButtonName,
                         String buttonNumber){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("foreign_key_button_click_info", fk_button_click_info);
        contentValues.put("button_click_name", displayButtonName);

        String whereClause = "foreign_key_button_click_info =? AND " +
                "button_number =? AND button_click_work_number_status =?";
        String[] whereArgs = new String[]{String.valueOf(fk_button_click_info),buttonNumber,"false"};
        db.update("buttonClickInfoTable", contentValues, whereClause, whereArgs);

    }

    /**
     * Sets the server status and save-as-fav status of the single click identified by user and
     * uuid; other columns stay as they are.
     */
    public void updateButtonClickStatus(int fkButtonClick,
                                 String buttonClickUuid,
                                 String buttonClickServerStatus,
                                 String buttonClickWorkNumberSaveAsFavStatus){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put("button_click_server_status", buttonClickServerStatus);
        contentValues.put("button_click_work_number_save_as_fav_status",
                buttonClickWorkNumberSaveAsFavStatus);
        String whereClause = "foreign_key_button_click_info =? AND button_click_uuid =?";
        String[] whereArgs = new String[]{String.valueOf(fkButtonClick),buttonClickUuid};
        db.update("buttonClickInfoTable", contentValues, whereClause, whereArgs);
    }

    /**
     * date('now') gives today's UTC date as YYYY-MM-DD, and > compares text, so rows dated after
     * today go while today's rows stay; dates stored in another format would not order correctly.
     */
    public void deleteFutureButtonClicks(int fkButtonClick){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "foreign_key_button_click_info" +
                " =? and "+"button_click_record_date"+" > date('now')";
        String[] whereArgs = new String[]{String.valueOf(fkButtonClick)};
        db.delete("buttonClickInfoTable", whereClause, whereArgs);
    }

    /**
     * Deletes clicks dated on or before the UTC date 60 days ago: a row dated exactly 60 days back
     * is removed, one dated 59 days back is kept.
     */
    public void deleteOldButtonClicks(int fkButtonClick){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "foreign_key_button_click_info =? and button_click_record_date <= date('now','-60 days')";
        String[] whereArgs = new String[]{String.valueOf(fkButtonClick)};
        db.delete("buttonClickInfoTable", whereClause, whereArgs);
    }

    /**
     * BETWEEN includes both ends, so rows dated fromDate or toDate are deleted too. Rows whose
     * server status is "notOK" survive, as do rows with a NULL server status, since NULL != ? is
     * never true; String.valueOf turns a null date into the text "null".
     */
    public void deleteButtonClicksInRange(int fkButtonClick, String fromDate, String toDate, String buttonClickWorkNumberStatus){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "foreign_key_button_click_info =? and button_click_record_date" +
                " BETWEEN ? AND ?" + " and " + "button_click_server_status" + "!=? and " +
        "button_click_work_number_status" + "=?";

        String[] whereArgs = new String[]{String.valueOf(fkButtonClick), String.valueOf(fromDate),
                String.valueOf(toDate), "notOK", buttonClickWorkNumberStatus};
        db.delete("buttonClickInfoTable", whereClause, whereArgs);

    }

    /**
     * Removes the click with this uuid for the user; a uuid not found deletes nothing.
     */
    public void deleteButtonClickByUuid(int fkButtonClick, String buttonClickUuid){
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "foreign_key_button_click_info =? AND button_click_uuid=?";
        String[] whereArgs = new String[]{String.valueOf(fkButtonClick), buttonClickUuid};
        db.delete("buttonClickInfoTable", whereClause, whereArgs);
    }

}
