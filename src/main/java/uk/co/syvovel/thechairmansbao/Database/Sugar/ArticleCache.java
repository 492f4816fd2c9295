/*
 * Holds one article's content, titles, dates, HSK level and categories as a Sugar record, and
 * passes it between screens as a Parcelable. The main constructor, writeToParcel, the Parcel
 * constructor and convertToBookmark all list the same seventeen strings in the same order, and the
 * Parcel form adds the title_is_chinese byte at the end. Adding or moving a field therefore means
 * changing all four, or values end up in the wrong fields. The audio link is not stored:
 * getAudioUrl searches the simplified content again on each call, and hasAudio depends on it.
 */
package uk.co.syvovel.thechairmansbao.Database.Sugar;

import android.os.Parcel;
import android.os.Parcelable;

import com.orm.SugarRecord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sugar record for an article of the feed, with BookmarkedArticles' fields and the title language
 * flag. It travels between screens as a Parcelable (the Sugar id stays behind); Sugar stores no
 * static field, so CREATOR and AUDIO are not columns.
 */
public class ArticleCache extends SugarRecord implements Parcelable {

    /**
     * Captures the path between single or double quotes after href= or src=, with optional spaces
     * around "=". For example, src='clip.MP3' matches because of CASE_INSENSITIVE and captures
     * clip.MP3, and the path itself may not contain a quote.
     */
    private static final Pattern AUDIO = Pattern.compile("(?:href|src)\\s*=\\s*[\"']([^\"']+\\.mp3)[\"']", Pattern.CASE_INSENSITIVE);

    private String content_simplified;
    private String content_traditional;
    /**
     * Defaults to false, so a newly built article shows its English title until it is toggled.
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
    /**
     * One string holding the article's categories, which BlogViewActivity passes to
     * canViewArticle.
     */
    private String categories;

    /**
     * date_day and date_short_month are displayed together as "day month" on the article screen.
     */
    private String date_day;
    private String date_short_month;
    private String short_description;

    /**
     * Sugar builds records from rows through the no-argument constructor, and SliderCache and
     * ArticleSampleCache reach it through their implicit super call.
     */
    public ArticleCache() {}

    /**
     * The same order as BookmarkedArticles' constructor and convertToArticleCache.
     */
    public ArticleCache(String content_simplified,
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

        // title_is_chinese is not a parameter, so it keeps its default of false here.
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
     * Copies every field and the title language, but not the Sugar id. A SliderCache is an
     * ArticleCache too, so slider entries are copied here.
     */
    public ArticleCache(ArticleCache article) {
        this(article.content_simplified, article.content_traditional, article.date, article.grammar, article.hsk_level, article.idioms, article.image_url, article.keywords,
                article.post_link, article.title_english, article.title_simplified, article.title_traditional, article.uid, article.categories,
                article.date_day, article.date_short_month, article.short_description);
        // Set after this(...) because the seventeen-argument constructor has no parameter for the
        // title flag.
        this.title_is_chinese = article.title_is_chinese;
    }

    /**
     * Copies every field except title_is_chinese, which BookmarkedArticles' conversions never pass
     * on either.
     */
    public ArticleCache(BookmarkedArticles bookmark) {
        this(bookmark.getContent_simplified(), bookmark.getContent_traditional(), bookmark.getDate(), bookmark.getGrammar(), bookmark.getHsk_level(), bookmark.getIdioms(),
                bookmark.getImage_url(), bookmark.getKeywords(), bookmark.getPost_link(), bookmark.getTitle_english(), bookmark.getTitle_simplified(),
                bookmark.getTitle_traditional(), bookmark.getUid(), bookmark.getCategories(), bookmark.getDate_day(), bookmark.getDate_short_month(),
                bookmark.getShort_description());
    }

    /**
     * Reads what writeToParcel wrote, in the same order.
     */
    protected ArticleCache(Parcel in) {
        // Java evaluates arguments from left to right, so the seventeen reads fill the parameters
        // in the same order writeToParcel wrote them, and the trailing byte is read only after
        // that.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        // Any non-zero byte means true; writeToParcel writes only 1 or 0.
        this.title_is_chinese = in.readByte() != 0;
    }

    /**
     * Android calls this to rebuild the article from an Intent extra, for example in
     * BlogViewActivity's getParcelableExtra call.
     */
    public static final Creator<ArticleCache> CREATOR = new Creator<ArticleCache>() {
        @Override
        public ArticleCache createFromParcel(Parcel in) {
            return new ArticleCache(in);
        }

        @Override
        public ArticleCache[] newArray(int size) {
            return new ArticleCache[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and a byte, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the main constructor's parameter order, because the Parcel
        // constructor reads them back in that order; writeString accepts null, and readString
        // returns null for it.
        for (String value : new String[]{content_simplified, content_traditional, date, grammar, hsk_level, idioms, image_url,
                keywords, post_link, title_english, title_simplified, title_traditional, uid, categories, date_day,
                date_short_month, short_description})
            dest.writeString(value);
        // The boolean is written as one byte, after all the strings, and read back in that last
        // position.
        dest.writeByte((byte) (title_is_chinese ? 1 : 0));
    }

    /**
     * A bookmark with the same fields; title_is_chinese and the Sugar id are not passed on.
     */
    public BookmarkedArticles convertToBookmark() {
        // Passes the seventeen fields in the same order as the main constructor, so the bookmark
        // holds the same values under the same names.
        return new BookmarkedArticles(content_simplified, content_traditional, date, grammar, hsk_level, idioms, image_url,
                keywords, post_link, title_english, title_simplified, title_traditional, uid, categories, date_day,
                date_short_month, short_description);
    }

    /**
     * The simplified title when title_is_chinese is true, the English title otherwise.
     */
    public String getCurrentTitle() {
        // Only the simplified title is ever returned for Chinese, even while the content is shown
        // in traditional script.
        return this.title_is_chinese ? this.title_simplified : this.title_english;
    }

    /**
     * The article's audio: the first link (href or src) in its content that ends in .mp3, or null.
     */
    public String getAudioUrl() {
        // Null content is searched as an empty string, so it gives no match and null; the
        // traditional content is never searched.
        Matcher matcher = AUDIO.matcher(content_simplified == null ? "" : content_simplified);
        // find stops at the first match, so with two .mp3 links only the earlier one is returned,
        // without its quotes.
        return matcher.find() ? matcher.group(1) : null;
    }

    public boolean hasAudio() {
        // Runs the regex search again on every call; nothing is cached.
        return getAudioUrl() != null;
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

    public boolean isTitle_is_chinese() {
        return title_is_chinese;
    }

    public void setTitle_is_chinese(boolean title_is_chinese) {
        this.title_is_chinese = title_is_chinese;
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

    public String getShort_description() {
        return short_description;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }
}
