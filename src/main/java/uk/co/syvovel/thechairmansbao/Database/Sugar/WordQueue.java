/*
 * A Sugar ORM record wrapping one SavedWord; the empty constructor is for Sugar, and the other
 * wraps a given word.
 */
package uk.co.syvovel.thechairmansbao.Database.Sugar;

import com.orm.SugarRecord;

public class WordQueue extends SugarRecord {
    
    private SavedWord savedWord;

    public WordQueue() {}

    public WordQueue(SavedWord savedWord) {

        this.savedWord = savedWord;

    }

    public SavedWord getSavedWord() {
        return savedWord;
    }

    public void setSavedWord(SavedWord savedWord) {
        this.savedWord = savedWord;
    }
}
