package uk.co.syvovel.thechairmansbao.Database.Dictionary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Other.Custom.PinyinToneMarkConversion;
import uk.co.syvovel.thechairmansbao.TCBApplication;

/**
 * Reads the prebuilt dictionary file that DatabaseUtils copies from assets. Queries open that file
 * directly instead of using this helper's own connection, so the empty onCreate and onUpgrade are
 * never reached by them.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    private SQLiteDatabase myDataBase;

    DatabaseHelper() {

        // The name must match the file DatabaseUtils writes. The version is fixed at 1 and no
        // cursor factory is used.
        super(TCBApplication.getContext(), DatabaseUtils.getDatabaseName(), null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the HSK level of the first row matching simplified. It returns "0" when no row
     * matches or the column is null, and it maps "6+" to "6". On a corrupt file, the one retry
     * allowed by chances runs in the copy callback, after this call has already returned "0".
     */
    String findHsk(final String simplified, final int chances) {

        // Default for no match or a corrupt file.
        String hsk_level = "0";

        // Open the database
        myDataBase = SQLiteDatabase.openDatabase(DatabaseUtils.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);

        Cursor result = null;

        try {

            // Create the query and search for simplified
            result = myDataBase.rawQuery("SELECT * FROM cedict WHERE simplified=?", new String[]{String.valueOf(simplified)});

            if (result != null) {
                if (result.moveToFirst()) {

                    // Only the first matching row is used, even when several rows share this
                    // simplified form.
                    String hsk = result.getString(result.getColumnIndex("hsk_level"));

                    // Get the hsk level
                    if(result.getString(result.getColumnIndex("hsk_level")) == null)
                        hsk_level = "0";
                    else if(hsk.equals("6+"))
                        hsk_level = "6";
                    else
                        hsk_level = hsk;
                }
                result.close();
            }

            // Close the database
            close();

        }


        // The database is corrupt, so copy it from the assets again
        catch (SQLiteDatabaseCorruptException e) {

            // Close the cursor and the database before the file is copied again
            if (result != null)
                result.close();
            close();

            DatabaseUtils.copyDataBase(
                    new DefaultCallback() {
                        @Override
                        public void onFinished(boolean successful, String message) {

                            // Retry the search once after the copy
                            if(chances > 0) {

                                // Passing 0 stops a second recopy-and-retry cycle if the file is
                                // still corrupt.
                                findHsk(simplified, 0);

                            }
                        }
                    }
            );
        }

        return hsk_level;
    }

    /**
     * Returns one SavedWord per matching row, or an empty list when none match. Unlike findHsk, a
     * null hsk_level stays null here.
     */
    ArrayList<SavedWord> findWordsBySimplified(final String simplified, final int chances) {

        ArrayList<SavedWord> savedWords = new ArrayList<>();

        // Read database
        myDataBase = SQLiteDatabase.openDatabase(
                DatabaseUtils.getDatabasePath(),
                null,
                SQLiteDatabase.OPEN_READONLY
        );

        Cursor result = null;

        try {

            // Create the query and search for simplified
            result = myDataBase.rawQuery("SELECT * FROM cedict WHERE simplified=?", new String[]{String.valueOf(simplified)});

            if (result != null) {
                if (result.moveToFirst()) {

                    // Loop through all words
                    while (!result.isAfterLast()) {

                        String hsk = result.getString(result.getColumnIndex("hsk_level"));

                        // Create a saved word from the result
                        SavedWord savedWord = new SavedWord();
                        {
                            savedWord.setSimplified(result.getString(result.getColumnIndex("simplified")));
                            savedWord.setTraditional(result.getString(result.getColumnIndex("traditional")));
                            // Stored English text has escaped apostrophes; for example, "can\'t"
                            // becomes "can't".
                            savedWord.setEnglish(result.getString(result.getColumnIndex("english")).replace("\\'", "'"));
                            savedWord.setPinyin(PinyinToneMarkConversion.convertToPinyin(result.getString(result.getColumnIndex("pinyin"))));
                        }

                        // This check is null-safe, and "6+" collapses to "6".
                        if(hsk != null && hsk.equals("6+"))
                            hsk = "6";

                        savedWord.setHsk_level(hsk);

                        savedWords.add(savedWord);

                        result.moveToNext();

                    }

                }

                // Close the opened cursor
                result.close();
            }

            // Close the database
            close();
        }

        // The database is corrupt, so copy it from the assets again
        catch (SQLiteDatabaseCorruptException e) {

            // Close the cursor and the database before the file is copied again
            if (result != null)
                result.close();
            close();

            // On corruption this call returns an empty list. The retry runs later on the main
            // thread, and its list is not passed back through this call.
            DatabaseUtils.copyDataBase(
                    new DefaultCallback() {
                        @Override
                        public void onFinished(boolean successful, String message) {

                            // Retry the search once after the copy
                            if(chances > 0) {

                                findWordsBySimplified(simplified, 0);

                            }
                        }
                    }
            );
        }

        return savedWords;

    }

    /**
     * Closes the connection opened directly by the query methods as well as any connection the
     * helper opened itself. Both queries call this after use.
     */
    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

}
