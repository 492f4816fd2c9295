/*
 * Holds one flashcard's word data as strings, plus a FlashcardsActivity.TYPE and a correct flag,
 * behind plain getters and setters. convertToSavedWord copies the string fields into a new
 * SavedWord, but type and correct are not passed, so they exist only on this object.
 */
package uk.co.syvovel.thechairmansbao.Datatypes;

import uk.co.syvovel.thechairmansbao.Activities.FlashcardsActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;

public class FlashcardWord {

    /**
     * Card kind, set by the constructor and setType and left out of convertToSavedWord.
     */
    private FlashcardsActivity.TYPE type;
    private String attempted;
    private String english;
    private String hsk_level;
    private String notes;
    private String original_article;
    private String original_sentence;
    private String pinyin;
    private String simplified;
    /**
     * Kept as a String, like attempted and hsk_level; nothing here parses it, so callers must
     * convert it before counting with it.
     */
    private String times_remembered;
    private String timestamp;
    private String traditional;
    private String word_groups;
    private String word_id;
    /**
     * Declared as fchinese, fpinyin, feng, but the constructor and convertToSavedWord take them as
     * fchinese, feng, fpinyin; since all are Strings, swapping two arguments would compile and put
     * pinyin in the English slot.
     */
    private String fchinese;
    private String fpinyin;
    private String feng;
    /**
     * Not set by the constructor, so it starts false until setCorrect is called;
     * convertToSavedWord does not carry it.
     */
    private boolean correct;
    /**
     * Written by the constructor and setPost_id and read only by convertToSavedWord, which passes
     * it last; there is no getter.
     */
    private String post_id;

    /**
     * Assigns each argument to its field with no checks, so nulls are stored as given; word_id
     * comes right after type here, and feng comes before fpinyin.
     */
    public FlashcardWord(FlashcardsActivity.TYPE type, String word_id, String attempted, String english, String hsk_level, String notes, String original_article,
                         String original_sentence, String pinyin, String simplified, String times_remembered, String timestamp, String traditional, String word_groups,
                         String fchinese, String feng, String fpinyin, String post_id) {
        this.type = type;
        this.word_id = word_id;
        this.attempted = attempted;
        this.english = english;
        this.hsk_level = hsk_level;
        this.notes = notes;
        this.original_article = original_article;
        this.original_sentence = original_sentence;
        this.pinyin = pinyin;
        this.simplified = simplified;
        this.times_remembered = times_remembered;
        this.timestamp = timestamp;
        this.traditional = traditional;
        this.word_groups = word_groups;
        this.fchinese = fchinese;
        this.feng = feng;
        this.fpinyin = fpinyin;
        this.post_id = post_id;
    }

    /**
     * Builds a fresh SavedWord from the current field values in the order word_id, attempted,
     * english and so on through fchinese, feng, fpinyin, post_id; the new object is not saved
     * here, and later setter calls on this card do not change it.
     */
    public SavedWord convertToSavedWord() {
        return new SavedWord(word_id, attempted, english, hsk_level, notes, original_article, original_sentence, pinyin, simplified, times_remembered, timestamp, traditional,
                word_groups, fchinese, feng, fpinyin, post_id);
    }

    public String getAttempted() {
        return attempted;
    }

    public void setAttempted(String attempted) {
        this.attempted = attempted;
    }

    public String getEnglish() {
        return english;
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public String getHsk_level() {
        return hsk_level;
    }

    public void setHsk_level(String hsk_level) {
        this.hsk_level = hsk_level;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getOriginal_article() {
        return original_article;
    }

    public void setOriginal_article(String original_article) {
        this.original_article = original_article;
    }

    public String getOriginal_sentence() {
        return original_sentence;
    }

    public void setOriginal_sentence(String original_sentence) {
        this.original_sentence = original_sentence;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getSimplified() {
        return simplified;
    }

    public void setSimplified(String simplified) {
        this.simplified = simplified;
    }

    public String getTimes_remembered() {
        return times_remembered;
    }

    public void setTimes_remembered(String times_remembered) {
        this.times_remembered = times_remembered;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTraditional() {
        return traditional;
    }

    public void setTraditional(String traditional) {
        this.traditional = traditional;
    }

    public String getWord_groups() {
        return word_groups;
    }

    public void setWord_groups(String word_groups) {
        this.word_groups = word_groups;
    }

    public String getWord_id() {
        return word_id;
    }

    public void setWord_id(String word_id) {
        this.word_id = word_id;
    }

    public FlashcardsActivity.TYPE getType() {
        return type;
    }

    public void setType(FlashcardsActivity.TYPE type) {
        this.type = type;
    }

    public String getFchinese() {
        return fchinese;
    }

    public void setFchinese(String fchinese) {
        this.fchinese = fchinese;
    }

    public String getFeng() {
        return feng;
    }

    public void setFeng(String feng) {
        this.feng = feng;
    }

    public String getFpinyin() {
        return fpinyin;
    }

    public void setFpinyin(String fpinyin) {
        this.fpinyin = fpinyin;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }
}
