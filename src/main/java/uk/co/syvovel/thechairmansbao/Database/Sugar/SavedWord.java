/*
 * A Sugar ORM record for one saved vocabulary word: its Chinese forms, pinyin, English, HSK level,
 * study progress and the article context it came from, all stored as strings. Five constructors
 * serve different sources: an empty one used by Sugar and by DatabaseHelper, which fills words
 * from dictionary rows through setters; a copy that accepts null; a full positional one; and two
 * partial ones that fill defaults for a dictionary word or for an article context.
 * convertToFlashcardWord passes every field to a FlashcardWord tagged with a
 * FlashcardsActivity.TYPE.
 */
package uk.co.syvovel.thechairmansbao.Database.Sugar;

import com.orm.SugarRecord;

import uk.co.syvovel.thechairmansbao.Activities.FlashcardsActivity;
import uk.co.syvovel.thechairmansbao.Datatypes.FlashcardWord;

public class SavedWord extends SugarRecord {
    
    private String word_id;
    /**
     * Progress values are text, not boolean or int: attempted holds "false", and times_remembered
     * holds counts such as "0".
     */
    private String attempted;
    private String english;
    private String hsk_level;
    private String notes;
    private String original_article;
    private String original_sentence;
    private String pinyin;
    private String simplified;
    private String times_remembered;
    private String timestamp;
    private String traditional;
    private String word_groups;

    /**
     * The four-argument constructor sets these three to "", while the article constructor sets
     * them to "0", so the two paths give different defaults.
     */
    private String fchinese;
    private String feng;
    private String fpinyin;

    private String post_id;

    /**
     * Used by Sugar ORM and by DatabaseHelper.findWordsBySimplified; every field stays null until
     * it is set.
     */
    public SavedWord() {}

    public SavedWord(SavedWord savedWord) {

        // A null source gives a word with every field null instead of throwing.
        if(savedWord == null)
            return;

        this.word_id = savedWord.getWord_id();
        this.attempted = savedWord.getAttempted();
        this.english = savedWord.getEnglish();
        this.hsk_level = savedWord.getHsk_level();
        this.notes = savedWord.getNotes();
        this.original_article = savedWord.getOriginal_article();
        this.original_sentence = savedWord.getOriginal_sentence();
        this.pinyin = savedWord.getPinyin();
        this.simplified = savedWord.getSimplified();
        this.times_remembered = savedWord.getTimes_remembered();
        this.timestamp = savedWord.getTimestamp();
        this.traditional = savedWord.getTraditional();
        this.word_groups = savedWord.getWord_groups();

        this.fchinese = savedWord.getFchinese();
        this.feng = savedWord.getFeng();
        this.fpinyin = savedWord.getFpinyin();

        this.post_id = savedWord.getPost_id();

    }


    /**
     * Seventeen String parameters taken by position, in the same order that convertToFlashcardWord
     * passes them on after the type.
     */
    public SavedWord(
            String word_id,
            String attempted,
            String english,
            String hsk_level,
            String notes,
            String original_article,
            String original_sentence,
            String pinyin,
            String simplified,
            String times_remembered,
            String timestamp,
            String traditional,
            String word_groups,

            String fchinese,
            String feng,
            String fpinyin,

            String post_id
    ) {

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
     * For a word taken straight from the dictionary: ids, timestamp, groups, count and article
     * become "", attempted becomes "false", the HSK level becomes "0", and notes and sentence
     * become "N/A". Note that times_remembered is "" here but "0" in the article constructor.
     */
    public SavedWord(String english,
                     String pinyin,
                     String simplified,
                     String traditional) {

        word_id = "";
        timestamp = "";
        word_groups = "";
        times_remembered = "";
        original_article = "";

        attempted = "false";
        hsk_level = "0";
        notes = "N/A";
        original_sentence = "N/A";

        this.english = english;
        this.pinyin = pinyin;
        this.simplified = simplified;
        this.traditional = traditional;

        this.post_id = "";
        this.fchinese = "";
        this.feng = "";
        this.fpinyin = "";

    }

    /**
     * Arguments arrive as post_id, article, sentence, and the last two are stored as
     * original_article and original_sentence. english, pinyin, simplified, traditional, hsk_level
     * and timestamp stay null until they are set through setters.
     */
    public SavedWord(String post_id,
                     String article,
                     String sentence) {

        word_id = "";
        word_groups = "";
        notes = "";
        attempted = "false";
        times_remembered = "0";

        this.post_id = post_id;
        this.fchinese = "0";
        this.feng = "0";
        this.fpinyin = "0";

        this.original_sentence = sentence;
        this.original_article = article;

    }

    /**
     * Passes the type first, then the seventeen strings in the full constructor's order. The
     * record itself is left unchanged.
     */
    public FlashcardWord convertToFlashcardWord(FlashcardsActivity.TYPE type) {

        return new FlashcardWord(
                type,
                word_id,
                attempted,
                english,
                hsk_level,
                notes,
                original_article,
                original_sentence,
                pinyin,
                simplified,
                times_remembered,
                timestamp,
                traditional,
                word_groups,
                fchinese,
                feng,
                fpinyin,
                post_id
        );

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

    /**
     * For dictionary rows, DatabaseHelper has already mapped "6+" to "6" before calling the
     * setter; the value is stored as given here.
     */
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

    /**
     * Holds the count as text, for example "0", so any arithmetic must convert it first.
     */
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

    /**
     * This is a separate value from the record id that Sugar ORM assigns.
     */
    public String getWord_id() {
        return word_id;
    }

    public void setWord_id(String word_id) {
        this.word_id = word_id;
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

    /**
     * Set by the article constructor, set to "" by the four-argument one, and left null by the
     * empty one.
     */
    public String getPost_id() {
        return post_id;
    }

    public void setPost_id(String post_id) {
        this.post_id = post_id;
    }

}
