/*
 * Copies the bundled dictionary database out of the app assets into the external files directory,
 * and runs dictionary lookups off the main thread. The path built here is the one DatabaseHelper
 * opens read-only. When a query hits SQLiteDatabaseCorruptException, DatabaseHelper calls
 * copyDataBase, and that callback retries the search once. Each lookup entry point starts an
 * AsyncTask that creates a fresh DatabaseHelper, runs the query in the background and passes the
 * result to the caller's callback on the main thread. Those entry points and their task classes
 * are not static, so callers need a DatabaseUtils instance to use them.
 */
package uk.co.syvovel.thechairmansbao.Database.Dictionary;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.TCBApplication;

public class DatabaseUtils {



    /**
     * DatabaseHelper passes this same name to SQLiteOpenHelper, and it is also the file name of
     * the copy. Changing it points both at a new file, which does not exist until copyDataBase
     * writes it.
     */
    static String getDatabaseName() {
        return "dictionary_v1.sqlite";
    }

    /**
     * Joins the app's external files directory and the file name, giving for example "<external
     * files dir>/dictionary_v1.sqlite". The context is asked for the directory again on every call
     * rather than caching it.
     */
    static String getDatabasePath() {
        return String.format("%s/%s", TCBApplication.getContext().getExternalFilesDir(null), getDatabaseName());
    }


    /**
     * The work runs on a new thread, but every outcome reaches the callback on the main thread
     * through a Handler. On a copy or an earlier copy the callback gets true with a short message.
     * On an IOException it gets false with the exception's message.
     */
    public static void copyDataBase(final DefaultCallback defaultCallback) {

        // Create a new thread
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The copy is skipped whenever the existing file opens as a database, so this
                // method never overwrites a file that opens.
                if(hasCopiedDatabase()) {

                    // Update the UI with success
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            defaultCallback.onFinished(true, "Already copied!");

                        }
                    });

                    // Return and end thread
                    return;
                }

                // The streams are resources, so a failed open, read or write closes them too
                try (
                    //  open local db as input stream
                    InputStream myInput = TCBApplication.getContext().getAssets().open("dictionary.sqlite");

                    // Open output stream to path of the database
                    OutputStream myOutput = new FileOutputStream(getDatabasePath())
                ) {

                    //transfer bytes from the input file to the output file
                    byte[] buffer = new byte[1024];
                    // Holds how many bytes the last read filled, which can be fewer than the
                    // buffer size.
                    int length;
                    // read returns -1 at the end of the stream, and the > 0 test stops there. Each
                    // write covers only the bytes just read, so for example a 2500-byte asset is
                    // written as 1024, 1024 and 452 bytes.
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }

                    //close the streams before success is reported
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();

                    // Update the UI with success
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            defaultCallback.onFinished(true, "Copied database!");

                        }
                    });

                }

                // Error
                catch (final IOException e) {

                    // Update the UI with the failure
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        // The exception is declared final so this posted runnable can read its
                        // message after the worker thread has moved on.
                        @Override
                        public void run() {

                            defaultCallback.onFinished(false, e.getMessage());

                        }
                    });

                }
            }
        });

        // Start the new thread
        thread.start();


    }

    /**
     * Counts a file as copied when it can be opened read-only. Any exception, such as a missing
     * file, leaves checkDB null and gives false. The handle is closed at once, because only
     * whether it opened matters.
     */
    private static boolean hasCopiedDatabase() {
        SQLiteDatabase checkDB = null;

        try {
            checkDB = SQLiteDatabase.openDatabase(getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception ignored) { }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    private class getHskLevel extends AsyncTask<Void, Integer, String> {

        private final String simplified;
        private final HSK_Search hsk_search;
        private final DatabaseHelper databaseHelper;

        getHskLevel(String simplified, HSK_Search hsk_search) {

            this.simplified = simplified;
            this.hsk_search = hsk_search;
            this.databaseHelper = new DatabaseHelper();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Passing 1 gives findHsk one retry after a copy triggered by corruption. findHsk
            // returns "0" when no row matches or the level is null, and maps "6+" to "6".
            return databaseHelper.findHsk(simplified, 1);
        }

        @Override
        protected void onPostExecute(String hsk_level) {
            super.onPostExecute(hsk_level);

            // onPostExecute runs on the main thread, and a null callback simply drops the result.
            if(hsk_search != null)
                hsk_search.onFinished(hsk_level);

        }
    }

    /**
     * Receives the level as text, where "0" stands for no level found.
     */
    public interface HSK_Search {
        void onFinished(String hsk);
    }

    /**
     * Builds a new task, with its own helper, on each call, because an AsyncTask instance can be
     * executed only once.
     */
    public void getHskLevel(String simplified, HSK_Search hsk_search) {

        new getHskLevel(simplified, hsk_search).execute();

    }

    private class getWordsSimplified extends AsyncTask<Void, Integer, ArrayList<SavedWord>> {

        private final String simplified;
        private final SavedWordSearch savedWordSearch;
        private final DatabaseHelper databaseHelper;

        getWordsSimplified(String simplified, SavedWordSearch savedWordSearch) {

            this.simplified = simplified;
            this.savedWordSearch = savedWordSearch;
            this.databaseHelper = new DatabaseHelper();

        }

        @Override
        protected ArrayList<SavedWord> doInBackground(Void... params) {
            // Returns every row whose simplified form matches, or an empty list when none do.
            // Pinyin is converted by PinyinToneMarkConversion, and a "6+" level becomes "6".
            return databaseHelper.findWordsBySimplified(simplified, 1);
        }

        @Override
        protected void onPostExecute(ArrayList<SavedWord> savedWords) {
            super.onPostExecute(savedWords);

            // As with the HSK lookup, a null callback makes the search silent.
            if(savedWordSearch != null)
                savedWordSearch.onFinished(savedWords);

        }
    }

    /**
     * Receives the list built by findWordsBySimplified, which may be empty but is never null on
     * the paths shown.
     */
    public interface SavedWordSearch {
        void onFinished(ArrayList<SavedWord> savedWords);
    }

    /**
     * Each call gets its own task and DatabaseHelper, so calls made at the same time do not share
     * a cursor.
     */
    public void getWordsSimplified(String simplified, SavedWordSearch savedWordSearch) {

        new getWordsSimplified(simplified, savedWordSearch).execute();

    }



}
