/*
 * Runs an article search and shows the results as a list with bookmark stars. An editor action in
 * the search box calls refreshData, which shows a blocking progress dialog and asks
 * GetArticlePosts for page 1 across all categories and HSK levels. On success, the results replace
 * articleCache on the UI thread. The adapter is attached on the first successful search and told
 * to rebind on later ones. The adapter reads articleCache and bookmarks straight from the
 * fragment, so both lists are shared state. Touching the list hides the keyboard.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Activities.BlogViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetArticlePosts;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class ArticleArchiveFragment extends Fragment{
    /**
     * Read once when the fragment is built and read again after every successful search and every
     * star tap, so stars reflect bookmarks made elsewhere by the next search.
     */
    private List<BookmarkedArticles> bookmarks = BookmarkedArticles.listAll(BookmarkedArticles.class);
    /**
     * Final, so the adapter and the search callback share one list. It is cleared and refilled in
     * place rather than replaced.
     */
    private final List<ArticleCache> articleCache = new ArrayList<>();

    /**
     * Gets no adapter until the first successful search, so the list shows nothing before then.
     */
    private RecyclerView recyclerView;
    private ArticleAdapter myAdapter;

    private EditText searchBox;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_article_archive,container,false);
        myAdapter = new ArticleAdapter();
        searchBox = v.findViewById(R.id.searchBox);

        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // Hides the soft keyboard on any touch of the list. getCurrentFocus returns null when no
        // view has focus, and the catch absorbs the resulting exception.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Returning false leaves the touch unconsumed, so scrolling and item clicks still
                // work.
                return false;
            }
        });
        // Any editor action starts a search with the box's current text, whatever its actionId.
        // Returning false lets the keyboard's default handling run as well.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                refreshData(v.getText().toString());
                return false;
            }
        });
        return v;
    }

    private void refreshData(String query){
        // Indeterminate and not cancelable. It is dismissed on the UI thread after a result, or
        // directly in noNetworkConnection.
        final ProgressDialog progress = ProgressDialog.show(getActivity(),"","Loading...",true);
        new GetArticlePosts().getArticles(query, "All Categories", "All HSKs", String.valueOf(1), false, new GetArticlePosts.ArticlesCallback() {
            @Override
            public void onFinished(final boolean successful, final List<ArticleCache> articles) {
                // The callback can arrive after the fragment has lost its activity, and the result
                // is then dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            // A failed search leaves the previous results and stars in place.
                            if (successful && myAdapter != null) {
                                articleCache.clear();
                                articleCache.addAll(articles);
                                bookmarks = BookmarkedArticles.listAll(BookmarkedArticles.class);
                                // The first successful search attaches the adapter, which triggers
                                // the first bind. Later searches only notify, since the adapter is
                                // already attached.
                                if(recyclerView.getAdapter() == null) {
                                    recyclerView.setAdapter(myAdapter);
                                }else{
                                    myAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void noNetworkConnection() {
                progress.dismiss();
                GeneralUtils.showNoConnectionDialog(getActivity());
            }
        });
    }

    /**
     * Binds articleCache rows to the rv_article layout, using the fragment's bookmarks list to
     * choose the star.
     */
    public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ListItemViewHolder> {

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.rv_article, viewGroup, false);

            return new ListItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ListItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // The position is captured at bind time, and every click listener below indexes
            // articleCache with this value.
            final ArticleCache article = articleCache.get(position);

            // Only a non-null URL that URLUtil accepts is loaded into the image view.
            if(article.getImage_url() != null && URLUtil.isValidUrl(article.getImage_url())){
                holder.article_image.setImageURI(Uri.parse(article.getImage_url()));
            }
            holder.article_day.setText(article.getDate_day());
            holder.article_month.setText(article.getDate_short_month());
            holder.article_description.setText(article.getShort_description());
            holder.article_title.setText(article.getCurrentTitle());
            holder.hsk_level.setText(article.getHsk_level());

            // The star starts blank and turns red at the first bookmark with the same uid. Each
            // mismatch before that sets the blank star, which a later match overrides.
            holder.favourite.setImageResource(R.mipmap.article_star_blank);
            for(BookmarkedArticles bookmark: bookmarks){
                if(bookmark.getUid().equals(article.getUid())){
                    holder.favourite.setImageResource(R.mipmap.article_star_red);
                    break;
                }else {
                    holder.favourite.setImageResource(R.mipmap.article_star_blank);
                }
            }

            holder.favourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bookmark call gets a copy of the list item. The bookmarks are read again
                    // and every row rebinds, so the star shows the new state.
                    GeneralUtils.bookmarkArticle(new ArticleCache(articleCache.get(position)));
                    bookmarks = BookmarkedArticles.listAll(BookmarkedArticles.class);
                    notifyDataSetChanged();
                }
            });

            // Opens BlogViewActivity with a copy of the article and a DETAILS string. For example,
            // position 3 with "tea" in the search box gives "... Article position = 3 | searchTerm
            // = tea".
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BlogViewActivity.class);
                    intent.putExtra("DETAILS", String.format("previousActivity : ArticleArchiveFragment | additionalDetails : Article position = %d | searchTerm = %s", position, searchBox.getText().toString()));
                    intent.putExtra("ARTICLE", new ArticleCache(articleCache.get(position)));
                    getActivity().startActivity(intent);
                }
            });

            // Flips title_is_chinese on the cached item itself, so the flag stays set while that
            // item remains in articleCache. The title then shows the simplified or English text to
            // match.
            holder.article_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleCache article = articleCache.get(position);
                    article.setTitle_is_chinese(!article.isTitle_is_chinese());

                    holder.article_title.setText(article.isTitle_is_chinese() ? article.getTitle_simplified() : article.getTitle_english());
                }
            });

            // The sample banner appears only for users who are not subscribed, and only on
            // articles whose categories GeneralUtils.isSample accepts.
            if(!AccountSyncUtils.isSubscribed() && GeneralUtils.isSample(article.getCategories())) {
                holder.sample_banner.setVisibility(View.VISIBLE);
            }else {
                holder.sample_banner.setVisibility(View.GONE);
            }

            // Blog entries hide both the action bar and the star, so they cannot be bookmarked
            // from this list.
            if(GeneralUtils.isBlog(article.getCategories())){
                holder.article_actions.setVisibility(View.GONE);
                holder.favourite.setVisibility(View.GONE);
            }else{
                holder.article_actions.setVisibility(View.VISIBLE);
                holder.favourite.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return articleCache.size();
        }

        /**
         * Looks up each row's views once, so binding does not search the layout again.
         */
        class ListItemViewHolder extends RecyclerView.ViewHolder {
            final RelativeLayout article_actions;
            final ImageView sample_banner;
            final ImageButton favourite;
            final SimpleDraweeView article_image;
            final TextView article_title, article_description, article_day, article_month, hsk_level;
            ListItemViewHolder(View itemView) {
                super(itemView);
                article_actions = itemView.findViewById(R.id.article_actions);
                sample_banner = itemView.findViewById(R.id.sample_banner);
                favourite = itemView.findViewById(R.id.favourite);
                article_image = itemView.findViewById(R.id.article_image);
                article_title = itemView.findViewById(R.id.article_title);
                article_description = itemView.findViewById(R.id.article_description);
                article_day = itemView.findViewById(R.id.article_day);
                article_month = itemView.findViewById(R.id.article_month);
                hsk_level = itemView.findViewById(R.id.hsk_level);
            }
        }
    }
}
