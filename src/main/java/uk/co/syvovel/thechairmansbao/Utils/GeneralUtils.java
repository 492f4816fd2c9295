/*
 * Static helpers for the app's data and display code. Most record changes happen locally first
 * through the record classes' find, save and delete calls, and then a sync class sends the same
 * change to the server with an empty or small callback. A word group's playlist key is a bracketed
 * list of quoted traditional forms. It is rebuilt by buildPlaylistKey or removeFromPlaylistKey,
 * stored through saveGroupIdPlaylistKey, and only then read back for PutGroup. Words saved while
 * offline go to WordQueue, and syncQueue replays them later. The rest covers text formatting, date
 * parts, category checks and push-token registration cached per app version.
 */
package uk.co.syvovel.thechairmansbao.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import uk.co.syvovel.thechairmansbao.Activities.SplashActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordQueue;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.DeleteBookmark;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.DeleteGroup;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.DeleteWord;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PostBookmark;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PostPushToken;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PostWord;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PutGroup;
import uk.co.syvovel.thechairmansbao.TCBApplication;

public class GeneralUtils
{
    /**
     * Appends each word as a quoted entry to a bracketed key. A null or bracketless key starts
     * fresh as "[". Any other key has every "]" stripped before it is reopened. Example: key ["a"]
     * with words [b] becomes ["a" with a comma pending, then ["a","b"]. Words already in the key
     * are not checked, so they are appended again.
     */
    private static String buildPlaylistKey (ArrayList<String> words, String original_pl_key)
    {
        String final_playlist_key = original_pl_key == null ? "" : original_pl_key;
        boolean comma_needed;

        // "[]" needs no comma before the first new entry, but a non-empty list does. In both cases
        // the closing bracket is removed here and added back after the loop.
        if (final_playlist_key.contains("["))
        {
            if (final_playlist_key.equals("[]"))
            {
                final_playlist_key = final_playlist_key.replaceAll("\\]", "");
                comma_needed = false;
            }
            else
            {
                final_playlist_key = final_playlist_key.replaceAll("\\]", "");
                comma_needed = true;
            }
        }
        else
        {
            final_playlist_key = "[";
            comma_needed = false;
        }

        // A comma goes before every entry after the first that is written. With an empty start and
        // words [x, y], the result is ["x","y"].
        for (int i = 0 ; i < words.size() ; i++)
        {
            if (comma_needed)
            {
                final_playlist_key = String.format("%s,", final_playlist_key);
            }

            final_playlist_key = String.format("%s\"%s\"", final_playlist_key, words.get(i));

            if (i != words.size())
            {
                comma_needed = true;
            }
        }

        final_playlist_key = String.format("%s]", final_playlist_key);

        return final_playlist_key;
    }

    /**
     * Removes each word's entry by trying three shapes in turn. A null key is not replaced here,
     * so callers must pass a non-null one. Example: ["a","b"] without b becomes ["a"], and ["a"]
     * without a becomes [].
     */
    private static String removeFromPlaylistKey (ArrayList<String> words, String original_pl_key)
    {
        String final_playlist_key = original_pl_key;

        for (String word : words)
        {
            // An entry followed by a comma is a non-final entry, so removing it together with its
            // comma keeps the list well formed.
            if (final_playlist_key.contains(String.format("\"%s\",", word)))
            {
                final_playlist_key = final_playlist_key.replaceAll(String.format("\"%s\",", word), "");
            }
            else if (final_playlist_key.contains(String.format(",\"%s\"]", word)))
            {
                // The last entry of several is removed together with the comma before it, and the
                // closing bracket is put back.
                final_playlist_key = final_playlist_key.replaceAll(String.format(",\"%s\"]", word), "]");
            }
            else if (final_playlist_key.contains(String.format("\"%s\"", word)))
            {
                // This only matches when the word is the sole entry, which leaves [].
                final_playlist_key = final_playlist_key.replaceAll(String.format("\"%s\"", word), "");
            }
        }

        return final_playlist_key;
    }

    /**
     * Reports true only when there is an active network and it reports itself connected. A null
     * active network, as in airplane mode, counts as offline.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Turns slash-separated meanings into a numbered HTML string. A null input gives "". Example:
     * "to eat/food" becomes "<b>1</b> To eat <b>2</b> Food".
     */
    @SuppressLint("DefaultLocale")
    public static String replaceSplitterWithNumbers(String text)
    {
        String final_english;

        if (text == null)
        {
            final_english = "";
        }
        else
        {
            ArrayList<String> englishes = new ArrayList<>();
            // The list is copied into an ArrayList because Arrays.asList is fixed-size and the
            // removals below would throw. Each remove(Object) drops only the first matching
            // element.
            englishes.addAll(Arrays.asList(text.split("/")));
            englishes.remove("");
            englishes.remove(" ");

            // A single meaning gets no number. If every part was removed, the list is empty and
            // the loop below leaves "".
            if (englishes.size() == 1)
            {
                final_english = StringUtils.capitalize(englishes.get(0));
            }
            else
            {
                int pos = 1;
                final_english = "";

                for (String english : englishes)
                {
                    if (pos == 1)
                    {
                        final_english = String.format("<b>%d</b> %s", pos, StringUtils.capitalize(english));
                    }
                    else
                    {
                        final_english += String.format(" <b>%d</b> %s", pos, StringUtils.capitalize(english));
                    }

                    pos++;
                }
            }
        }

        return final_english;
    }

    /**
     * Toggles a bookmark for the article. It returns true when a bookmark was added and false when
     * one was removed. Either way the server is told through a fire-and-forget request.
     */
    public static boolean bookmarkArticle (final ArticleCache current_article)
    {
        boolean result = false;

        // The uid goes into the query unquoted. Only the first match is deleted below.
        List<BookmarkedArticles> bookmarks_found = BookmarkedArticles.find(BookmarkedArticles.class, String.format("uid = %s", current_article.getUid()));

        if (bookmarks_found.size() > 0)
        {
            bookmarks_found.get(0).delete();

            new DeleteBookmark().deleteBookmark(current_article.getUid(), new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {

                }
            });
        }
        else
        {
            result = true;
            // The table is rebuilt with the new bookmark first in the saved list, followed by
            // copies of every existing bookmark.
            List<BookmarkedArticles> new_bookmarks = new ArrayList<>();
            List<BookmarkedArticles> bookmarks = BookmarkedArticles.listAll(BookmarkedArticles.class);
            new_bookmarks.add(current_article.convertToBookmark());

            for (BookmarkedArticles bookmark : bookmarks)
            {
                new_bookmarks.add(new BookmarkedArticles(bookmark));
            }

            // The old rows are deleted before the copies are saved in one transaction, so the
            // table never holds both the originals and their copies.
            BookmarkedArticles.deleteAll(BookmarkedArticles.class);
            BookmarkedArticles.saveInTx(new_bookmarks);

            new PostBookmark().postBookmark(current_article.getUid(), new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {

                }
            });
        }

        return result;
    }

    /**
     * Returns false if any of the three fields is null. Otherwise it returns true when a saved
     * word matches all three exactly.
     */
    public static boolean isWordSaved (String simplified, String pinyin, String english)
    {
        boolean saved = false;

        if (simplified != null && pinyin != null && english != null)
        {
            // Single quotes are doubled so that values such as "o'clock" stay inside the SQL
            // string literals.
            List<SavedWord> found_sword = SavedWord.find(SavedWord.class, String.format("simplified = '%s' AND pinyin = '%s' AND english = '%s'", simplified.replace("'", "''"), pinyin.replace("'", "''"), english.replace("'", "''")));

            if (found_sword.size() > 0)
            {
                saved = true;
            }
        }

        return saved;
    }

    /**
     * Categories are "|"-separated ids, and the article is a blog if "20" is one of them. A null
     * string throws inside the try and gives false.
     */
    public static boolean isBlog (String categories)
    {
        boolean blog = false;

        try
        {
            // Pattern.quote is needed because split takes a regex and a bare "|" would match
            // between every character.
            String[] category_array = categories.split(Pattern.quote("|"));
            List<String> categories_array = Arrays.asList(category_array);

            blog = categories_array.contains("20");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return blog;
    }

    /**
     * This works the same way as isBlog but looks for category "55". Example: "55|7" returns true,
     * and "155" does not.
     */
    public static boolean isSample (String categories)
    {
        boolean sample = false;

        try
        {
            String[] category_array = categories.split(Pattern.quote("|"));
            List<String> categories_array = Arrays.asList(category_array);

            sample = categories_array.contains("55");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return sample;
    }

    /**
     * Subscribers can view any article without their categories being parsed. Other users can view
     * only articles in category 55 or 20. Null categories give false for non-subscribers.
     */
    public static boolean canViewArticle (String categories)
    {
        boolean can_view = false;

        if (AccountSyncUtils.isSubscribed())
        {
            can_view = true;
        }
        else
        {
            try
            {
                String[] category_array = categories.split(Pattern.quote("|"));
                List<String> categories_array = Arrays.asList(category_array);

                can_view = categories_array.contains("55") || categories_array.contains("20");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return can_view;
    }

    /**
     * Saves locally first so that the word exists even if the network call fails. It then posts
     * the word when online, or queues it for syncQueue when offline.
     */
    public static void saveWord (final SavedWord word)
    {
        //set timestamp
        word.setTimestamp(String.valueOf(System.currentTimeMillis()));
        word.save();

        if (isOnline(TCBApplication.getContext()))
        {
            new PostWord().postWord(word, new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {
                    if (successful)
                    {
                        // A successful post returns the server's word id in message. Storing it
                        // lets deleteWord and deleteWords remove the word on the server later.
                        word.setWord_id(message);
                        word.save();
                    }
                }
            });
        }
        else
        {
            // The queue entry holds the word so that syncQueue can post it once the device is
            // online again.
            WordQueue wordQueue = new WordQueue();
            wordQueue.setSavedWord(word);
            wordQueue.save();
        }
    }

    /**
     * Returns the two-digit day of month from a timestamp in the parser's pattern, read in the
     * default time zone. Null or unparsable input is caught and gives "".
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDay (String date)
    {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        String day;

        try
        {
            Date dateDate = parser.parse(date);
            SimpleDateFormat formatter = new SimpleDateFormat("dd");
            day = formatter.format(dateDate);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            day = "";
        }

        return day;
    }

    /**
     * Returns the short month name in the default locale, upper-cased, from the same timestamp
     * format. Failures give "".
     */
    @SuppressLint("SimpleDateFormat")
    public static String getMonth (String date)
    {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        String month;

        try
        {
            Date dateDate = parser.parse(date);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM");
            month = formatter.format(dateDate).toUpperCase();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            month = "";
        }

        return month;
    }

    /**
     * Deletes a group on the server when a server id can be found, and always deletes a local
     * record. The group id must not be null.
     */
    public static void deleteGroup (WordGroup word_group)
    {
        WordGroup found_wg;

        // A group with no server id may be a copy of a stored one that has an id. The stored group
        // is therefore looked up by name, and the first match is used.
        if (word_group.getGroup_id().equals(""))
        {
            String group_name = word_group.getGroup_name() == null ? null : word_group.getGroup_name().replace("'", "''");
            List<WordGroup> group_find = WordGroup.find(WordGroup.class, String.format("groupname = '%s'", group_name));

            if (group_find.size() > 0)
            {
                found_wg = group_find.get(0);
            }
            else
            {
                found_wg = word_group;
            }
        }
        else
        {
            found_wg = word_group;
        }

        // Without a server id there is nothing to delete remotely. The id must parse as an int.
        if (!found_wg.getGroup_id().equals(""))
        {
            new DeleteGroup().deleteWordGroup(Integer.parseInt(found_wg.getGroup_id()), new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {

                }
            });
        }

        // The record deleted here is the found one, which may differ from the argument.
        found_wg.delete();
    }

    /**
     * Deletes locally first, then deletes on the server only if the word has a server id from an
     * earlier successful post.
     */
    public static void deleteWord (SavedWord saved_word)
    {
        saved_word.delete();

        if (saved_word.getWord_id() != null && !saved_word.getWord_id().equals(""))
        {
            new DeleteWord().deleteWord(Integer.parseInt(saved_word.getWord_id()), new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {

                }
            });
        }
    }

    /**
     * Applies the same steps as deleteWord to each word, with one server request per word that has
     * an id.
     */
    public static void deleteWords (List<SavedWord> saved_words)
    {
        for (SavedWord saved_word : saved_words)
        {
            saved_word.delete();

            if (saved_word.getWord_id() != null && !saved_word.getWord_id().equals(""))
            {
                new DeleteWord().deleteWord(Integer.parseInt(saved_word.getWord_id()), new DefaultCallback()
                {
                    @Override
                    public void onFinished(boolean successful, String message)
                    {

                    }
                });
            }
        }
    }

    /**
     * Removes the group id from the word's "|"-separated group list and removes the traditional
     * form from the group's playlist key. The word's group string must be non-null here.
     */
    public static void removeWordFromGroup (SavedWord saved_word, WordGroup word_group)
    {
        List<String> word_groups = new ArrayList<>();
        word_groups.addAll(Arrays.asList(saved_word.getWord_groups().split(Pattern.quote("|"))));

        if (word_groups.contains(word_group.getGroup_id()))
        {
            word_groups.remove(word_group.getGroup_id());
            saved_word.setWord_groups(TextUtils.join("|", word_groups));
            saved_word.save();
        }

        ArrayList<String> word_key = new ArrayList<>();
        word_key.add(saved_word.getTraditional());

        // The server update is always sent, even if the word was not in the group. The playlist is
        // keyed by the traditional form, and the group id must parse as an int. The group keeps
        // the new key, which a later rename or move sends.
        word_group.saveGroupIdPlaylistKey(word_group.getGroup_id(), removeFromPlaylistKey(word_key, word_group.getGroup_playlist_key()));
        new PutGroup().putWordGroup(Integer.parseInt(word_group.getGroup_id()), word_group.getGroup_playlist_key(), word_group.getGroup_name(), new DefaultCallback()
        {
            @Override
            public void onFinished(boolean successful, String message)
            {

            }
        });
    }

    /**
     * Like removeWordFromGroup, but it gathers every word's traditional form so that the key is
     * rewritten and sent once. Each word's group string must be non-null.
     */
    public static void removeWordsFromGroup (List<SavedWord> saved_words, WordGroup word_group)
    {
        ArrayList<String> word_key = new ArrayList<>();
        List<String> word_groups;
        for (SavedWord saved_word : saved_words)
        {
            word_groups = new ArrayList<>();

            word_groups.addAll(Arrays.asList(saved_word.getWord_groups().split(Pattern.quote("|"))));

            if (word_groups.contains(word_group.getGroup_id()))
            {
                word_groups.remove(word_group.getGroup_id());
                saved_word.setWord_groups(TextUtils.join("|", word_groups));
                saved_word.save();
            }

            word_key.add(saved_word.getTraditional());
        }

        // All words are removed from the key in one pass of removeFromPlaylistKey, and a single
        // PutGroup request carries the result.
        word_group.saveGroupIdPlaylistKey(word_group.getGroup_id(), removeFromPlaylistKey(word_key, word_group.getGroup_playlist_key()));
        new PutGroup().putWordGroup(Integer.parseInt(word_group.getGroup_id()), word_group.getGroup_playlist_key(), word_group.getGroup_name(), new DefaultCallback()
        {
            @Override
            public void onFinished(boolean successful, String message)
            {

            }
        });
    }

    /**
     * Adds the group id to the word's group list if it is missing, then appends the traditional
     * form to the playlist key and sends it. An empty group string splits to one empty entry, so
     * the joined result starts with "|". For example, adding 7 gives "|7".
     */
    public static void addWordToGroup (SavedWord saved_word, WordGroup word_group)
    {
        List<String> word_groups = new ArrayList<>();
        word_groups.addAll(Arrays.asList(saved_word.getWord_groups().split(Pattern.quote("|"))));

        if (!word_groups.contains(word_group.getGroup_id()))
        {
            word_groups.add(word_group.getGroup_id());
            saved_word.setWord_groups(TextUtils.join("|", word_groups));
            saved_word.save();
        }

        ArrayList<String> word_key = new ArrayList<>();
        word_key.add(saved_word.getTraditional());

        // Unlike the group list, the key is appended to even when the word was already in the
        // group.
        word_group.saveGroupIdPlaylistKey(word_group.getGroup_id(), buildPlaylistKey(word_key, word_group.getGroup_playlist_key()));
        new PutGroup().putWordGroup(Integer.parseInt(word_group.getGroup_id()), word_group.getGroup_playlist_key(), word_group.getGroup_name(), new DefaultCallback()
        {
            @Override
            public void onFinished(boolean successful, String message)
            {

            }
        });
    }

    /**
     * Adds the group to every word's list and sends one key update. Here a null group string is
     * allowed and starts an empty list.
     */
    public static void addWordsToGroup (List<SavedWord> saved_words, WordGroup word_group)
    {
        ArrayList<String> word_key = new ArrayList<>();
        List<String> word_groups;

        for (SavedWord saved_word : saved_words)
        {
            word_groups = new ArrayList<>();

            if (saved_word.getWord_groups() != null)
            {
                word_groups.addAll(Arrays.asList(saved_word.getWord_groups().split(Pattern.quote("|"))));
            }

            if (!word_groups.contains(word_group.getGroup_id()))
            {
                word_groups.add(word_group.getGroup_id());
                saved_word.setWord_groups(TextUtils.join("|", word_groups));
                saved_word.save();
            }

            word_key.add(saved_word.getTraditional());
        }

        // With a server id, the merged key is stored locally and sent, as in addWordToGroup.
        if (!word_group.getGroup_id().equals(""))
        {
            word_group.saveGroupIdPlaylistKey(word_group.getGroup_id(), buildPlaylistKey(word_key, word_group.getGroup_playlist_key()));
            new PutGroup().putWordGroup(Integer.parseInt(word_group.getGroup_id()), word_group.getGroup_playlist_key(), word_group.getGroup_name(), new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {

                }
            });
        }
        else
        {
            // Without a server id, the stored group with the same name is looked up. Its merged
            // key is sent to the server but is not saved locally.
            if (word_group != null && !word_group.getGroup_name().equals(""))
            {
                List<WordGroup> found_word_groups = WordGroup.find(WordGroup.class, String.format("groupname = '%s'", word_group.getGroup_name().replace("'", "''")));

                if (found_word_groups.size() > 0)
                {
                    if (!found_word_groups.get(0).getGroup_id().equals(""))
                    {
                        new PutGroup().putWordGroup(Integer.parseInt(found_word_groups.get(0).getGroup_id()), buildPlaylistKey(word_key, found_word_groups.get(0).getGroup_playlist_key()), found_word_groups.get(0).getGroup_name(), new DefaultCallback()
                        {
                            @Override
                            public void onFinished(boolean successful, String message)
                            {

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Asking for the package info throws NameNotFoundException when the package is absent, and
     * that alone makes the result false.
     */
    public static boolean isPackageInstalled (String packagename)
    {
        PackageManager pm = TCBApplication.getContext().getPackageManager();
        boolean installed = true;

        try
        {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }

        return installed;
    }

    /**
     * A URLSpan that keeps its link behaviour but draws in the given colour without an underline.
     */
    @SuppressLint("ParcelCreator")
    private static class URLSpanNoUnderline extends URLSpan
    {
        private final int textColour;

        URLSpanNoUnderline(String p_Url, int textColour)
        {
            super(p_Url);
            this.textColour = textColour;
        }

        @Override
        public void updateDrawState(TextPaint p_DrawState)
        {
            super.updateDrawState(p_DrawState);
            p_DrawState.setUnderlineText(false);
            p_DrawState.setColor(textColour);
        }
    }

    /**
     * Replaces every URLSpan in the given text, in place, with one at the same start and end. It
     * returns the same object it was given.
     */
    public static Spannable removeUnderlines(Spannable p_Text, int textColour)
    {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);
        for (URLSpan span : spans)
        {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL(), textColour);
            p_Text.setSpan(span, start, end, 0);
        }
        return p_Text;
    }

    /**
     * The versionCode is stored next to the push registration id so that getRegistrationId can
     * discard an id saved by another build.
     */
    private static int getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = TCBApplication.getContext().getPackageManager().getPackageInfo(TCBApplication.getContext().getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Wipes the four local tables, Ion's response cache and store, and the "tcb_read_prefs"
     * preferences. The push registration preferences are left as they are.
     */
    public static void clearUserData()
    {
        BookmarkedArticles.deleteAll(BookmarkedArticles.class);
        SavedWord.deleteAll(SavedWord.class);
        WordGroup.deleteAll(WordGroup.class);
        WordQueue.deleteAll(WordQueue.class);

        Ion.getDefault(TCBApplication.getContext()).getCache().clear();
        Ion.getDefault(TCBApplication.getContext()).getStore().clear();

        TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void syncQueue()
    {
        // Offline the queue is kept for the next try: PostWord would fail and each entry is deleted below.
        List<WordQueue> wordQueue = isOnline(TCBApplication.getContext()) ? WordQueue.listAll(WordQueue.class) : new ArrayList<WordQueue>();

        for (final WordQueue temp_word : wordQueue)
        {
            if (temp_word != null)
            {
                // The callback runs after the queue entry is deleted, so it works from a copy and
                // reloads the stored word by id; a failed post puts the entry back for the next try.
                final SavedWord word = new SavedWord(temp_word.getSavedWord()); // make a copy
                new PostWord().postWord(new SavedWord(word), new DefaultCallback()
                {
                    @Override
                    public void onFinished(boolean successful, String message)
                    {
                        if (successful)
                        {
                            // The copy is reloaded by id because the queue entry is deleted right
                            // after the post starts. The word may also have been deleted
                            // meanwhile, in which case nothing is saved.
                            SavedWord saved_word = SavedWord.findById(SavedWord.class, word.getId());

                            if (saved_word != null && message != null)
                            {
                                saved_word.setWord_id(message);
                                saved_word.save();
                            }
                            else if (saved_word != null)
                            {
                                saved_word.save();
                            }
                        }
                        else
                        {
                            temp_word.save();
                        }
                    }
                });
                temp_word.delete();
            }
        }
    }

    /**
     * A dialog with only an OK button, whose null listener just dismisses it.
     */
    public static void showNoConnectionDialog(Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setTitle("Network error")
                .setMessage("No internet connection, please check your connection and try again.")
                .setNeutralButton("OK", null)
                .show();
    }

    /**
     * Returns true as soon as one char is in the Han script. Each char is tested alone, so Han
     * characters outside the Basic Multilingual Plane are split across two chars, and neither half
     * matches on its own.
     */
    public static boolean containsAnyChineseText(String value)
    {
        boolean isChinese = false;

        for (char c : value.toCharArray())
        {
            Pattern p = Pattern.compile("\\p{script=han}+");
            Matcher m = p.matcher(String.valueOf(c));
            if (m.matches())
            {
                isChinese = true;
                break;
            }
        }

        return isChinese;
    }

    /**
     * Requires the whole string to be Han characters. "中文" gives true, while "中a" and "" give
     * false.
     */
    public static boolean containsChineseText(String value)
    {
        Pattern p = Pattern.compile("\\p{script=han}+");
        Matcher m = p.matcher(value);
        return m.matches();
    }

    /**
     * Checks off the main thread whether the app's process is in the foreground. It is started
     * with execute(context) and uses the application context.
     */
    public static class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Context... params)
        {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * Matches a running process whose name equals the package name and whose importance is
         * foreground. A null process list gives false.
         */
        private boolean isAppOnForeground(Context context)
        {
            boolean onForeground = false;

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null)
            {
                return onForeground;
            }

            final String packageName = context.getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
                {
                    onForeground = true;
                    break;
                }
            }

            return onForeground;
        }
    }

    /**
     * Returns the "。"-terminated sentence that fully contains the range, with blank-line breaks
     * removed. Example: for "AB。CD。" and range 3 to 5, "CD" starts at 3 with length 2, so the
     * result is "CD。". No match gives "".
     */
    public static String getOriginalSentence (int range_start, int range_end, String article_content)
    {
        String[] article_sentences = article_content.split("。");
        String word_original_sentence = "";
        int start;
        for (String text_sentence : article_sentences)
        {
            // indexOf finds the first occurrence, so a sentence repeated word for word is always
            // placed at its first position.
            start = article_content.indexOf(text_sentence);

            if (range_start >= start && range_end <= text_sentence.length() + start)
            {
                word_original_sentence = String.format("%s。", text_sentence).replace("\n\n", "");
                break;
            }
        }

        return word_original_sentence;
    }

    /**
     * Like replaceSplitterWithNumbers but in plain text and without capitalization. "a/b" becomes
     * "1) a 2) b". Null text throws here.
     */
    @SuppressLint("DefaultLocale")
    public static String replaceWithNumbers(String text)
    {
        String final_english;
        ArrayList<String> englishes = new ArrayList<>();
        englishes.addAll(Arrays.asList(text.split("/")));
        englishes.remove("");
        englishes.remove(" ");

        if (englishes.size() == 1)
        {
            final_english = englishes.get(0);
        }
        else
        {
            int pos = 1;
            final_english = "";

            for (String english : englishes)
            {
                if (pos == 1)
                {
                    final_english = String.format("%d) %s", pos, english);
                }
                else
                {
                    final_english += String.format(" %d) %s", pos, english);
                }

                pos++;
            }
        }

        return final_english;
    }

    /**
     * API 23 and later use the theme-aware overload, and older versions fall back to the
     * single-argument call.
     */
    public static int getColor(int res)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return TCBApplication.getContext().getResources().getColor(res, TCBApplication.getContext().getTheme());
        }
        else
        {
            return TCBApplication.getContext().getResources().getColor(res);
        }
    }

    /**
     * On API 24 and later, FROM_HTML_MODE_LEGACY keeps the same block spacing as the older
     * single-argument call.
     */
    public static Spanned fromHtml(String string)
    {
        Spanned result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            result = Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            result = Html.fromHtml(string);
        }

        return result;
    }

    /**
     * Recursively detaches background drawable callbacks, then empties each ViewGroup after
     * visiting its children.
     */
    public static void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Saves the id and the current versionCode together in the preferences file named after
     * SplashActivity, which is where getRegistrationId reads them.
     */
    private static void storeGCMRegistrationId(String regId)
    {
        SharedPreferences prefs = TCBApplication.getContext().getSharedPreferences(SplashActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Gets a GCM registration id, which is a blocking call and so runs in the background. It then
     * sends the id to the server.
     */
    private static class registerGCMInBackground extends AsyncTask<Void, Integer, Void>
    {
        final private GoogleCloudMessaging gcm;
        private String regid;

        registerGCMInBackground(String registration_id)
        {
            regid = registration_id;
            gcm = GoogleCloudMessaging.getInstance(TCBApplication.getContext());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                regid = gcm.register("YOUR_GCM_SENDER_ID");

                new PostPushToken().postPushToken(regid, new DefaultCallback()
                {
                    @Override
                    public void onFinished(boolean successful, String response)
                    {
                        // The id is cached only after the server accepts it, so a failed post
                        // leaves the cache empty and the next registerToken call tries again.
                        if (successful)
                        {
                            storeGCMRegistrationId(regid);
                        }
                    }
                });
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Registers only when Play Services are available and no usable id is cached for this app
     * version.
     */
    public static void registerToken()
    {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TCBApplication.getContext()) == ConnectionResult.SUCCESS)
        {
            String registration_id = getRegistrationId();

            if (registration_id.isEmpty())
            {
                new registerGCMInBackground(registration_id).execute();
            }
        }
    }

    /**
     * Returns "" when no id is stored or when it was stored by a different versionCode. Either
     * case makes registerToken register again.
     */
    private static String getRegistrationId()
    {
        SharedPreferences prefs = TCBApplication.getContext().getSharedPreferences(SplashActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty())
        {
            return "";
        }
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion)
        {
            return "";
        }
        return registrationId;
    }
}
