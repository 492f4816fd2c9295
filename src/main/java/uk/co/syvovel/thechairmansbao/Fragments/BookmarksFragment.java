/*
 * Shows the locally stored bookmarks, newest handling decided by BookmarkDateComparator, with an
 * empty-state layout when there are none. reloadData reads every BookmarkedArticles record, turns
 * each date string into epoch milliseconds, sorts, rebinds and updates the empty layout.
 * Pull-to-refresh and the activity's sync button both call refresh, which asks GetBookmarks for
 * the server's bookmarks and then rereads the local store. The bookmarks list is shared with the
 * adapter. A star tap removes a row through GeneralUtils.bookmarkArticle. onResume reloads, so
 * bookmarks made in other screens appear on return.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rebus.permissionutils.PermissionManager;

import uk.co.syvovel.thechairmansbao.Activities.BlogViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Other.Comparators;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetBookmarks;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class BookmarksFragment extends Fragment {
    /**
     * Shared with the adapter and refilled in place by reloadData. Its order is the sorted order
     * shown on screen.
     */
    private List<BookmarkedArticles> bookmarks = new ArrayList<>();

    private LinearLayout emptyLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BookmarksAdapter myAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        // Created before reloadData runs, because reloadData notifies it.
        myAdapter = new BookmarksAdapter();
        emptyLayout = view.findViewById(R.id.emptyLayout);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        recyclerView.setAdapter(myAdapter);
        // First load comes from the local store only, with no network call.
        reloadData();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // The sync button belongs to the activity's layout, not this fragment's view. It is made
        // visible and wired up here.
        ImageButton btnSync = getActivity().findViewById(R.id.wl_sync_icon);
        btnSync.setVisibility(View.VISIBLE);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the spinner for a button-triggered sync, just as a swipe does.
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
                refresh();
            }
        });

        return view;
    }

    @SuppressLint("SimpleDateFormat")
    private void reloadData() {
        bookmarks.clear();
        bookmarks.addAll(BookmarkedArticles.listAll(BookmarkedArticles.class));

        // Expects text such as yyyy-MM-dd'T'HH:mm:ss followed by a numeric offset like +0000. Each
        // parsed date is overwritten with its milliseconds as a decimal string. A date that fails
        // to parse keeps its original text and its stack trace is printed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        for(BookmarkedArticles bookmarkedArticle : bookmarks){
            try {
                bookmarkedArticle.setDate(String.valueOf(format.parse(bookmarkedArticle.getDate()).getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Sorts after the conversion, so the comparator sees the millisecond strings for parsed
        // dates.
        Collections.sort(bookmarks, new Comparators.BookmarkDateComparator());
        myAdapter.notifyDataSetChanged();
        displayEmptyLayout();
    }

    private void refresh() {
        // Shows the spinner even when refresh starts from a swipe, where it may already be
        // running.
        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        new GetBookmarks().getBookmarks(new GetBookmarks.BookmarksCallback() {
            @Override
            public void onFinished(boolean successful, List<BookmarkedArticles> d_bookmarks) {
                // The spinner stops whether or not the download succeeded.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // The reload depends on d_bookmarks being non-null, not on successful. The
                // downloaded list is not used directly; the local store is reread instead.
                if (d_bookmarks != null) {
                    reloadData();
                }
            }

            // Without a connection the spinner stops and the missing connection is shown.
            @Override
            public void noNetworkConnection() {
                swipeRefreshLayout.setRefreshing(false);
                GeneralUtils.showNoConnectionDialog(getActivity());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to PermissionManager so its pending requests get their
        // answers.
        PermissionManager.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows the empty layout exactly when the list has zero rows. It is called after every reload
     * and every removal.
     */
    public void displayEmptyLayout() {
        if (bookmarks.size() < 1) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds bookmark rows using the same rv_article layout as the article archive.
     */
    public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.ListItemViewHolder> {

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.rv_article, viewGroup, false);

            return new ListItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ListItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final BookmarkedArticles article = bookmarks.get(position);

            // Only a null check guards the image URL here, with no URL validation.
            if (article.getImage_url() != null) {
                holder.article_image.setImageURI(Uri.parse(article.getImage_url()));
            }
            holder.article_day.setText(article.getDate_day());
            holder.article_month.setText(article.getDate_short_month());
            holder.article_title.setText(article.getCurrentTitle());
            holder.article_description.setText(article.getShort_description());
            holder.hsk_level.setText(article.getHsk_level());
            // Every row here is a bookmark, so the star is set red unconditionally.
            holder.favourite.setImageResource(R.mipmap.article_star_red);

            holder.favourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, since rows move up as others are
                    // removed. A row already removed has none.
                    final int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The click reads the bookmark at the current position, not the one captured
                    // at bind time.
                    BookmarkedArticles article = bookmarks.get(position);
                    // If bookmarkArticle returns true, the row stays in the list and nothing is
                    // rebound.
                    if (GeneralUtils.bookmarkArticle(article.convertToArticleCache())) {
                        return;
                    }

                    // Removes by object, which is the item at this position.
                    bookmarks.remove(article);
                    notifyItemRemoved(position);
                    // The rows below move up and are rebound.
                    notifyItemRangeChanged(position, bookmarks.size() - position);
                    displayEmptyLayout();
                }
            });

            // Opens BlogViewActivity with a new ArticleCache built from the bookmark. DETAILS
            // names this fragment and the row's current position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onClick(View view) {
                    final int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), BlogViewActivity.class);
                    intent.putExtra("DETAILS", String.format("previousActivity : BookmarksFragment | additionalDetails : Article position = %d", holder.getAdapterPosition()));
                    intent.putExtra("ARTICLE", new ArticleCache(bookmarks.get(position)));
                    getActivity().startActivity(intent);
                }
            });

            holder.article_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The flag flips on the in-memory bookmark object only, and a later reloadData
                    // replaces these objects.
                    BookmarkedArticles article = bookmarks.get(position);
                    article.setTitle_is_chinese(!article.isTitle_is_chinese());

                    holder.article_title.setText(article.isTitle_is_chinese() ? article.getTitle_simplified() : article.getTitle_english());
                }
            });

            // The banner shows only when the user is not subscribed and the categories count as a
            // sample.
            if(!AccountSyncUtils.isSubscribed() && GeneralUtils.isSample(article.getCategories())) {
                holder.sample_banner.setVisibility(View.VISIBLE);
            }else {
                holder.sample_banner.setVisibility(View.GONE);
            }

            // Blog entries hide the action bar and the star, so the remove control is unavailable
            // for them.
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
            return bookmarks.size();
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

    @Override
    public void onResume() {
        super.onResume();
        if (myAdapter != null) {
            reloadData();
        }
    }
}
