package uk.co.syvovel.thechairmansbao.Database.Sugar;

/**
 * Sugar record for a featured post of the Home slider. It has ArticleCache's fields (Sugar reads
 * inherited fields too and gives this class its own SLIDER_CACHE table).
 */
public class SliderCache extends ArticleCache {

    /**
     * A plain ArticleCache with the same fields, for the article screen.
     */
    public ArticleCache convertToArticle() {
        return new ArticleCache(this);
    }
}
