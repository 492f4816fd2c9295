package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;

/**
 * Deletes a saved word on the server (DELETE on the word's URL, as PutWord addresses it).
 */
public class DeleteWord {

    public void deleteWord(int wordId, DefaultCallback defaultCallback){
        new DeleteUserItem("keywords", "Word Deleted").delete(wordId, defaultCallback);
    }
}
