/*
 * Downloads the signed-in user's word groups, replaces the WordGroup table and rewrites each saved
 * word's group membership. The path runs from getWordGroups through an AsyncTask that first
 * fetches the account credentials, then to download, which retries until three requests have
 * failed. A worker thread then parses, saves and relinks words before posting success to the main
 * thread. Static isSyncing and a one-shot static tempCallback are shared across instances, and
 * each reported outcome goes to both tempCallback and the callback passed in. Saved words are
 * relinked only when GetWordLibrary is not syncing at that moment.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetWordGroups {

    /**
     * noNetworkConnection is used only for the offline check at the start; credential and download
     * failures arrive as onFinished(false, null).
     */
    public static interface GroupCallback {
        void noNetworkConnection();
        void onFinished(boolean successful, List<WordGroup> list);
    }

    private static GroupCallback tempCallback = null;
    private static boolean isSyncing = false;

    /**
     * Uses execute() rather than the thread pool executor, so the task runs on AsyncTask's default
     * serial executor; the callback may be null.
     */
    public void getWordGroups(final GroupCallback callback) {
        isSyncing = true;

        if(GeneralUtils.isOnline(TCBApplication.getContext())) {
            new background(0, callback).execute();
        } else {
            isSyncing = false;

            if(tempCallback != null) {
                tempCallback.noNetworkConnection();
                tempCallback = null;
            }

            if(callback != null) {
                callback.noNetworkConnection();
            }
        }
    }

    /**
     * Each attempt sends the user ID from AccountSyncUtils along with the username and password in
     * the query string. Attempts 0 and 1 retry with the same credentials, and attempt 2 reports
     * failure.
     */
    private void download(final int attempt, final GroupCallback callback, final String username, final String password) {
        Ion.with(TCBApplication.getContext())
                .load("GET", String.format("https://www.newsreader.example/wp-json/users/%s/playlist?username=%s&password=%s", AccountSyncUtils.getUserId(), username, password))
                .noCache()
                .as(JsonElement.class).withResponse()
                .setCallback(new FutureCallback<Response<JsonElement>>() {
                    @Override
                    public void onCompleted(Exception e, final Response<JsonElement> result) {
                        if (e == null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonArray()) {
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    // Cleared on the worker thread before parsing, so isSyncing
                                    // turns false while the table and the saved words are still
                                    // being rewritten.
                                    isSyncing = false;
                                    final List<WordGroup> wordGroups = parseResults(result.getResult().getAsJsonArray());
                                    // When GetWordLibrary reports a sync in progress, relinking is
                                    // skipped and every saved word keeps its previous word_groups
                                    // value.
                                    if(!GetWordLibrary.isSyncing()) {
                                        List<SavedWord> savedWords = SavedWord.listAll(SavedWord.class);
                                        for (SavedWord savedWord : savedWords) {
                                            // Each saved word's groups are recomputed from scratch
                                            // against the new list, so a word found in no playlist
                                            // ends with an empty string.
                                            savedWord.setWord_groups(groups(savedWord.getTraditional(), wordGroups));
                                            savedWord.save();
                                        }
                                    }

                                    // Notify that the word groups have been updated.
                                    android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (tempCallback != null) {
                                                tempCallback.onFinished(true, wordGroups);
                                                tempCallback = null;
                                            }

                                            if (callback != null) {
                                                callback.onFinished(true, wordGroups);
                                            }
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            });
                            thread.start();
                        } else {
                            if (attempt < 2) {
                                download(attempt + 1, callback, username, password);
                            } else {
                                isSyncing = false;
                                if (tempCallback != null) {
                                    tempCallback.onFinished(false, null);
                                    tempCallback = null;
                                }

                                if (callback != null) {
                                    callback.onFinished(false, null);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Finds which groups list a word. Each group's playlist key is parsed as JSON, and if it is a
     * non-empty array containing the traditional form (also parsed as JSON), that group's id is
     * kept. Matching ids are joined with "|": matches in groups "4" and "9" give "4|9", and no
     * match gives "". A JsonSyntaxException skips only the group being checked.
     */
    private String groups(String traditional, List<WordGroup> wordGroups) {
        ArrayList<String> new_groups = new ArrayList<>();

        for(WordGroup wordGroup : wordGroups) {
            try {
                JsonParser parser = new JsonParser();
                JsonElement keyArr = parser.parse(wordGroup.getGroup_playlist_key());

                if(keyArr != null && keyArr.isJsonArray()) {
                    if (keyArr.getAsJsonArray().size() != 0) {
                        if (keyArr.getAsJsonArray().contains(parser.parse(traditional))) {
                            new_groups.add(wordGroup.getGroup_id());
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return TextUtils.join("|", new_groups);
    }

    /**
     * Rows are built for the whole array before deleteAll, so an entry missing name, id or
     * playlistKey throws before the table changes. After a complete pass, the table holds exactly
     * this response's groups.
     */
    private List<WordGroup> parseResults(JsonArray jsonArray) {
        List<WordGroup> wordGroups = new ArrayList<>();

        for(JsonElement jsonElement : jsonArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            WordGroup wordGroup = new WordGroup();
            wordGroup.setGroup_name(jsonObject.get("name").getAsString());
            wordGroup.setGroup_id(jsonObject.get("id").getAsString());
            // playlistKey is stored as a string, and groups reparses it as JSON for every saved
            // word.
            wordGroup.setGroup_playlist_key(jsonObject.get("playlistKey").getAsString());
            wordGroups.add(wordGroup);
        }
        WordGroup.deleteAll(WordGroup.class);
        WordGroup.saveInTx(wordGroups);

        return wordGroups;
    }

    public static boolean isSyncing() {
        return isSyncing;
    }

    /**
     * One-shot listener for the next outcome; replacing it before then drops the earlier one.
     */
    public static void setTempCallback(GroupCallback tempCallback) {
        GetWordGroups.tempCallback = tempCallback;
    }

    private class background extends AsyncTask<String, Void, String> {
        private int attempt;
        private GroupCallback callback;

        public background(int attempt, GroupCallback callback) {
            this.attempt = attempt;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Credentials are fetched first, and the download starts from inside this callback
            // with the task's attempt count, so retries reuse these credentials rather than
            // fetching new ones.
            AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback() {

                @Override
                public void onFinished(boolean successful, final String user, String pass) {
                    if(successful) {
                        download(attempt, callback, user, pass);
                    } else {
                        // A credential failure ends the sync without any request: it clears
                        // isSyncing and reports onFinished(false, null) to both callbacks.
                        isSyncing = false;
                        if (tempCallback != null) {
                            tempCallback.onFinished(false, null);
                            tempCallback = null;
                        }

                        if (callback != null) {
                            callback.onFinished(false, null);
                        }
                    }
                }
            });
            return null;
        }
    }

}
