package uk.co.syvovel.thechairmansbao.Other;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;

/**
 * Sort orders for the bookmark and word lists.
 */
public class Comparators {

    /**
     * The leading digits of a value ("1490000000000", "6+" gives 6); a value without any counts
     * as 0, so dates that failed to convert still sort.
     */
    private static long number(String value) {
        try {
            return Long.parseLong(value.replaceAll("\\D.*", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Bookmarks by their date in epoch milliseconds (as BookmarksFragment converts it), newest
     * first.
     */
    public static class BookmarkDateComparator implements Comparator<BookmarkedArticles> {
        @Override
        public int compare(BookmarkedArticles a, BookmarkedArticles b) {
            return Long.compare(number(b.getDate()), number(a.getDate()));
        }
    }

    /**
     * Words by the time they were added, newest first.
     */
    public static class DateAddedComparator implements Comparator<SavedWord> {
        @Override
        public int compare(SavedWord a, SavedWord b) {
            return Long.compare(number(b.getTimestamp()), number(a.getTimestamp()));
        }
    }

    /**
     * Words by pinyin, alphabetically; tone marks only break ties.
     */
    public static class PinyinComparator implements Comparator<SavedWord> {
        private final Collator collator = Collator.getInstance(Locale.ENGLISH);

        @Override
        public int compare(SavedWord a, SavedWord b) {
            return collator.compare(a.getPinyin(), b.getPinyin());
        }
    }

    /**
     * Words by HSK level, lowest first.
     */
    public static class DifficultyComparator implements Comparator<SavedWord> {
        @Override
        public int compare(SavedWord a, SavedWord b) {
            return Long.compare(number(a.getHsk_level()), number(b.getHsk_level()));
        }
    }
}
