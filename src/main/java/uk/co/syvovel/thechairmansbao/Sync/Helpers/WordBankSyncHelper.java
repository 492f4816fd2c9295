/*
 * Refreshes the word bank: syncAll fetches word groups and, once they arrive, the word library,
 * then reports both lists to one WordBankDataCallback. The two fetches run in sequence, so words
 * are requested only from inside the groups callback. Static isSyncing queries and temp-callback
 * setters expose syncs already running in GetWordGroups and GetWordLibrary.
 */
package uk.co.syvovel.thechairmansbao.Sync.Helpers;

import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetWordGroups;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetWordLibrary;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class WordBankSyncHelper {

    /**
     * Finds out if the word groups and word library are currently being synced
     */
    public static boolean isSyncing(){
        return GetWordGroups.isSyncing() || GetWordLibrary.isSyncing();
    }

    /**
     * Finds out if the word groups are currently being synced
     */
    public static boolean isSyncingWordGroups(){
        return GetWordGroups.isSyncing();
    }

    /**
     * Finds out if the word library is currently being synced
     */
    public static boolean isSyncingWordLibrary(){
        return GetWordLibrary.isSyncing();
    }

    /**
     * Ready to sync everything necessary
     */
    public static void syncAll(final WordBankDataCallback callback){
        // The callback may be null throughout; when offline, no fetch starts and only
        // noNetworkConnection is reported, if a callback was given.
        if(GeneralUtils.isOnline(TCBApplication.getContext())) {
            syncGroups(new GetWordGroups.GroupCallback() {
                @Override
                public void onFinished(boolean success, final List<WordGroup> groups) {
                    // Words are requested after groups report, whatever the groups success flag;
                    // the groups list is captured for the final report.
                    syncWords(new GetWordLibrary.WordsCallback() {
                        @Override
                        public void onFinished(boolean success, List<SavedWord> words) {
                            // Success flags are not consulted here; null or empty lists are
                            // reported as null. Example: 3 groups and 0 words gives (groups,
                            // null).
                            if(callback != null)
                                callback.onFinished(groups == null || groups.size() == 0 ? null : groups,
                                                    words == null || words.size() == 0 ? null : words);
                        }

                        @Override
                        public void noNetworkConnection() {
                            if(callback != null)
                                callback.noNetworkConnection();
                        }
                    });
                }

                @Override
                public void noNetworkConnection() {
                    // A no-network report from groups ends the chain, so the word library is not
                    // requested.
                    if(callback != null)
                        callback.noNetworkConnection();

                }
            });
        }else{
            if(callback != null)
                callback.noNetworkConnection();
        }
    }

    /**
     * Sets a temporary callback to receive the word groups that are being synced in another callback
     */
    public static void setGroupsTempCallback(final WordBankDataCallback callback){
        if(callback != null){
            GetWordGroups.setTempCallback(new GetWordGroups.GroupCallback() {
                @Override
                public void onFinished(boolean success, List<WordGroup> groups) {
                    // A failed group sync is reported as null groups; the words slot is always
                    // null in this adapter.
                    callback.onFinished(!success ? null : groups, null);
                }

                @Override
                public void noNetworkConnection() {
                    callback.noNetworkConnection();
                }
            });
        }else{
            // Passing null clears the temp callback registered in GetWordGroups.
            GetWordGroups.setTempCallback(null);
        }
    }

    /**
     * Sets a temporary callback to receive the words that are being synced in another callback
     */
    public static void setWordsTempCallback(final WordBankDataCallback callback){
        if(callback != null){
            GetWordLibrary.setTempCallback(new GetWordLibrary.WordsCallback() {
                @Override
                public void onFinished(boolean success, List<SavedWord> words) {
                    // Mirror of the groups adapter: only the words slot is filled, null on
                    // failure.
                    callback.onFinished(null, !success ? null : words);
                }

                @Override
                public void noNetworkConnection() {
                    callback.noNetworkConnection();
                }
            });
        }else{
            GetWordLibrary.setTempCallback(null);
        }
    }

    /**
     * Synchronises only the word groups
     */
    private static void syncGroups(GetWordGroups.GroupCallback callback){
        new GetWordGroups().getWordGroups(callback);
    }

    /**
     * Synchronises only the words
     */
    private static void syncWords(GetWordLibrary.WordsCallback callback){
        new GetWordLibrary().getWordLibrary(callback);
    }

    /**
     * Either list may be null in onFinished, which covers empty, failed or not part of that
     * delivery.
     */
    public interface WordBankDataCallback{
        void onFinished(List<WordGroup> groups, List<SavedWord> words);
        void noNetworkConnection();
    }
}
