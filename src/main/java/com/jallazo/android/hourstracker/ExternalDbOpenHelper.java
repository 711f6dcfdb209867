package com.jallazo.android.hourstracker;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens a prebuilt database copied from assets rather than building a schema, which is why
 * onCreate and onUpgrade are empty.
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {
    public static String DB_PATH;
    public static String DB_NAME;
    public SQLiteDatabase database;
    public final Context context;
    private static ExternalDbOpenHelper mInstance = null;

    /**
     * An existing instance is returned as is and dbName is ignored. A new name only takes effect
     * after the instance is released or recreated.
     */
    public static ExternalDbOpenHelper getInstance(Context ctx, String dbName) {

    /*
     * use the application context so that an Activity's
     * context is not accidentally leaked
     */
        if (mInstance == null) {
            mInstance = new ExternalDbOpenHelper(ctx.getApplicationContext(), dbName);
        }
        return mInstance;
    }

    public static void releaseDatabaseInstance() {
        mInstance.database.close();
        mInstance = null;
    }

    /**
     * Closes the open handle and builds a fresh instance, so a replaced file at DB_PATH is opened
     * anew.
     */
    public static void recreateInstanceOnRestore(Context ctx, String dbName){
        mInstance.database.close();
        try {
            mInstance.finalize();
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        mInstance = null;
        getInstance(ctx, dbName);
    }
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     *
     * @param context of the app passed in
     * @param dbName name of the database file
     */
    public ExternalDbOpenHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
        this.context = context;

        // DB_NAME and DB_PATH are static, so the most recently constructed instance sets them for
        // every caller.
        DB_NAME = dbName;
        DB_PATH = context.getDatabasePath(dbName).getPath();

        // The database is opened right away, and the asset is copied first if no readable file
        // exists.
        this.openDataBase();
    }

    public void createDataBase() {

        //By calling this method an empty database will be created into the default system path
        //of your application.
        //This will do nothing when the database exists.

        boolean dbExist = checkDataBase();

        if (!dbExist) {
            //By calling this method an empty database will be created into the default system path
            //of your application so we are gonna be able to overwrite that database with our database.
            this.getWritableDatabase();

            try {
                this.close();
                copyDataBase();
                Log.i(getClass().toString(), "Database Copied");
            } catch (IOException e) {
                Log.e(getClass().toString(), "Copying error!");
                // Error is not caught by catch (Exception) blocks, so a failed copy stops startup.
                throw new Error("Error copying database!");
            }
        } else {
            Log.i(getClass().toString(), "Database already exists");
        }
    }

    /**
     * Check if the database already exists to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        // Any open failure, including an unreadable file, counts as "does not exist", and the
        // asset copy is then written over it.
        SQLiteDatabase checkDb = null;
        try {
            checkDb = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLException e){
            Log.e(Constants.LOG_TAG, "Error while checking db");
        }

        if (checkDb != null) {
            checkDb.close();
        }

        return checkDb != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {
        // The asset must have the same name as the database file.
        InputStream myInput = context.getAssets().open(DB_NAME);
        String outFileName = DB_PATH;
        OutputStream myOutput = new FileOutputStream(outFileName);

        // Copies in 1024-byte chunks. read() returns -1 at end of stream, which also ends the
        // loop.
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    SQLiteDatabase openDataBase() throws SQLException {

        // The file is opened at most once per instance, and later calls return the same handle.
        if (database == null) {
            createDataBase();

            database = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        }
        return this.database;
    }

    @Override
    public synchronized void close() {
        // This handle is separate from the one SQLiteOpenHelper manages, so both are closed.
        if (database != null) {
            database.close();
        }
        super.close();
    }

    public SQLiteDatabase getDb(){
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
