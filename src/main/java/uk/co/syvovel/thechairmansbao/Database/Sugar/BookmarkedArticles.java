/*
 * A Sugar ORM record holding one bookmarked article: its content and titles in several forms,
 * metadata and display fields. All of these are strings except one flag, which chooses which title
 * to show. A bookmark can be built field by field, copied from another bookmark, or turned into an
 * ArticleCache carrying the same seventeen string values. Fields are read and written only through
 * plain getters and setters.
 */
package uk.co.syvovel.thechairmansbao.Database.Sugar;

import com.orm.SugarRecord;

public class BookmarkedArticles extends SugarRecord {

    private String content_simplified;
    private String content_traditional;
    /**
     * No constructor sets this flag, so it starts false. Only setTitle_is_chinese changes it, and
     * getCurrentTitle is the only method here that reads it.
     */
    private boolean title_is_chinese;
    private String date;
    private String grammar;
    private String hsk_level;
    private String idioms;
    private String image_url;
    private String keywords;
    private String post_link;
    private String title_english;
    private String title_simplified;
    private String title_traditional;
    private String uid;
    private String categories;

    /**
     * These three display fields come last in every constructor and in the conversion, and are
     * always kept in this order.
     */
    private String date_day;
    private String date_short_month;
    private String short_description;

    /**
     * Sugar ORM builds loaded records through this empty constructor, so it must stay public and
     * take no arguments.
     */
    public BookmarkedArticles() {}

    /**
     * Takes seventeen String parameters by position, so swapping two of them still compiles.
     * Callers must match this exact order. title_is_chinese is not a parameter and stays false.
     */
    public BookmarkedArticles(String content_simplified,
                   String content_traditional,
                   String date,
                   String grammar,
                   String hsk_level,
                   String idioms,
                   String image_url,
                   String keywords,
                   String post_link,
                   String title_english,
                   String title_simplified,
                   String title_traditional,
                   String uid,
                   String categories,
                   String date_day,
                   String date_short_month,
                   String short_description) {

        this.content_simplified = content_simplified;
        this.content_traditional = content_traditional;
        this.date = date;
        this.grammar = grammar;
        this.hsk_level = hsk_level;
        this.idioms = idioms;
        this.image_url = image_url;
        this.keywords = keywords;
        this.post_link = post_link;
        this.title_english = title_english;
        this.title_simplified = title_simplified;
        this.title_traditional = title_traditional;
        this.uid = uid;
        this.categories = categories;

        this.date_day = date_day;
        this.date_short_month = date_short_month;
        this.short_description = short_description;


    }

    /**
     * Copies the seventeen string values through the source's getters. title_is_chinese is not
     * copied, so the copy shows the English title until the flag is set again.
     */
    public BookmarkedArticles(BookmarkedArticles bookmarkedArticles) {
        this.content_simplified = bookmarkedArticles.getContent_simplified();
        this.content_traditional = bookmarkedArticles.getContent_traditional();
        this.date = bookmarkedArticles.getDate();
        this.grammar = bookmarkedArticles.getGrammar();
        this.hsk_level = bookmarkedArticles.getHsk_level();
        this.idioms = bookmarkedArticles.getIdioms();
        this.image_url = bookmarkedArticles.getImage_url();
        this.keywords = bookmarkedArticles.getKeywords();
        this.post_link = bookmarkedArticles.getPost_link();
        this.title_english = bookmarkedArticles.getTitle_english();
        this.title_simplified = bookmarkedArticles.getTitle_simplified();
        this.title_traditional = bookmarkedArticles.getTitle_traditional();
        this.uid = bookmarkedArticles.getUid();
        this.categories = bookmarkedArticles.getCategories();

        this.date_day = bookmarkedArticles.getDate_day();
        this.date_short_month = bookmarkedArticles.getDate_short_month();
        this.short_description = bookmarkedArticles.getShort_description();
    }

    /**
     * Calls the ArticleCache constructor by position, in the same order as this class's long
     * constructor, and the flag is not passed. Each call returns a new object, and this method
     * itself saves nothing.
     */
    public ArticleCache convertToArticleCache() {

        return new ArticleCache(
                this.content_simplified,
                this.content_traditional,
                this.date,
                this.grammar,
                this.hsk_level,
                this.idioms,
                this.image_url,
                this.keywords,
                this.post_link,
                this.title_english,
                this.title_simplified,
                this.title_traditional,
                this.uid,
                this.categories,

                this.date_day,
                this.date_short_month,
                this.short_description
        );
    }

    public String getContent_simplified() {
        return content_simplified;
    }

    public void setContent_simplified(String content_simplified) {
        this.content_simplified = content_simplified;
    }

    public String getContent_traditional() {
        return content_traditional;
    }

    public void setContent_traditional(String content_traditional) {
        this.content_traditional = content_traditional;
    }

    /**
     * Returns the simplified title when the flag is true and the English title otherwise; the
     * traditional title is never chosen here. For example, with the flag false and title_english
     * "News", the result is "News".
     */
    public String getCurrentTitle() {
        return this.title_is_chinese ? this.title_simplified : this.title_english;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getGrammar() {
        return grammar;
    }

    public void setGrammar(String grammar) {
        this.grammar = grammar;
    }

    /**
     * The HSK level is stored exactly as given; nothing here parses or normalises it.
     */
    public String getHsk_level() {
        return hsk_level;
    }

    public void setHsk_level(String hsk_level) {
        this.hsk_level = hsk_level;
    }

    public String getIdioms() {
        return idioms;
    }

    public void setIdioms(String idioms) {
        this.idioms = idioms;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * The link is stored as given; it is not checked or built here.
     */
    public String getPost_link() {
        return post_link;
    }

    public void setPost_link(String post_link) {
        this.post_link = post_link;
    }

    public String getTitle_english() {
        return title_english;
    }

    public void setTitle_english(String title_english) {
        this.title_english = title_english;
    }

    public String getTitle_simplified() {
        return title_simplified;
    }

    public void setTitle_simplified(String title_simplified) {
        this.title_simplified = title_simplified;
    }

    public String getTitle_traditional() {
        return title_traditional;
    }

    public void setTitle_traditional(String title_traditional) {
        this.title_traditional = title_traditional;
    }

    /**
     * uid is only stored and copied here; nothing in this class derives or checks it.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    /**
     * The boolean getter uses the "is" prefix, unlike the other accessors, which use "get".
     */
    public boolean isTitle_is_chinese() {
        return title_is_chinese;
    }

    public void setTitle_is_chinese(boolean title_is_chinese) {
        this.title_is_chinese = title_is_chinese;
    }


    /**
     * Nothing here derives date_day or date_short_month from date. Each changes only through its
     * own setter or the constructors.
     */
    public String getDate_day() {
        return date_day;
    }

    public void setDate_day(String date_day) {
        this.date_day = date_day;
    }

    public String getDate_short_month() {
        return date_short_month;
    }

    public void setDate_short_month(String date_short_month) {
        this.date_short_month = date_short_month;
    }

    /**
     * Nothing here cuts the content down into short_description; it holds whatever was passed in.
     */
    public String getShort_description() {
        return short_description;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

}
