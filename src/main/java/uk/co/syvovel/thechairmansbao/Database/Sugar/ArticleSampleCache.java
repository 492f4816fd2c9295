package uk.co.syvovel.thechairmansbao.Database.Sugar;

/**
 * Sugar record for the sample posts GetArticleSamplePosts saves. It has ArticleCache's fields
 * (Sugar reads inherited fields too and gives this class its own ARTICLE_SAMPLE_CACHE table).
 */
public class ArticleSampleCache extends ArticleCache {
}
