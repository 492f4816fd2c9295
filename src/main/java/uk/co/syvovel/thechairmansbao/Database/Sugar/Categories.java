package uk.co.syvovel.thechairmansbao.Database.Sugar;

import com.orm.SugarRecord;

/**
 * Sugar record for an article category: its display name and the slug the posts filter takes.
 */
public class Categories extends SugarRecord {

    private String category;
    private String slug;

    public Categories() {}

    public Categories(String category, String slug) {
        this.category = category;
        this.slug = slug;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
