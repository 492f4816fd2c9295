/*
 * Shows a home feed made of a parallax slider of featured items above a list that holds a filter
 * row, article rows and a More Articles footer. The slider, article and bookmark lists are first
 * loaded from the database with listAll when the fragment is created. Syncs go through
 * ArticleSyncHelper with the current category slug and HSK level, and each result reaches
 * refreshData, which replaces or keeps each list and redraws the slider and the adapter. A page-0
 * sync replaces the articles, while loadNextPage requests the following page and appends it. The
 * chosen filters survive recreation through the saved-instance bundle, and checkIsSyncing attaches
 * to a sync that is already running for the same filters.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

import rebus.permissionutils.PermissionManager;

import uk.co.syvovel.thechairmansbao.Activities.BlogViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.Categories;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SliderCache;
import uk.co.syvovel.thechairmansbao.Dialogs.ListDialog;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Other.Slider.TcbSlider;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.ArticleSyncHelper;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class HomeFragment extends Fragment {
    /**
     * Checked in each onCreateView. When it is true, showing the view starts a full sync that
     * includes the slider. Nothing here resets it, so it applies to every later onCreateView as
     * well.
     */
    public boolean shouldRefresh = false;
    /**
     * Root of the inflated layout. onDestroy looks up the parent view in it and unbinds its
     * drawables.
     */
    private View v;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * The last article page requested through loadNextPage. A page-0 reload sets it back to 1.
     */
    private int page = 1;
    /**
     * Created in setupRecyclerView. It stays null until then, which is why refreshData and
     * onResume check it before notifying.
     */
    private ParallaxRecyclerAdapter<? extends ArticleCache> myAdapter;
    /**
     * Parallax header inflated in setupRecyclerView. It holds the SliderLayout and its page
     * indicator.
     */
    private View sliderView;
    /**
     * Slider pages built so far, kept index-aligned with sliderCache by refreshSlider. The field
     * is final and so outlives any one view, and setupRecyclerView clears it whenever a new slider
     * header is inflated.
     */
    private final List<TcbSlider> sliderPages = new ArrayList<>();
    /**
     * These three lists are loaded when the fragment object is constructed. refreshData then
     * changes them in place instead of replacing them.
     */
    private List<SliderCache> sliderCache = SliderCache.listAll(SliderCache.class);
    private List<ArticleCache> articleCache = ArticleCache.listAll(ArticleCache.class);
    private List<BookmarkedArticles> bookmarkCache = BookmarkedArticles.listAll(BookmarkedArticles.class);

    /**
     * Holds the category slug that is sent to the sync, not its display title. The default equals
     * the first entry that categoriesDialog adds, whose title and slug are both this text.
     */
    private String category = "All Categories";
    /**
     * HSK filter sent to the sync. Its values are the same strings that hskDialog lists.
     */
    private String hsk_level = "All HSKs";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_home, container, false);
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // Restores the filters written in onSaveInstanceState. A missing or empty value keeps the
        // default.
        if (savedInstanceState != null) {
            String tempCat = savedInstanceState.getString("home_last_category");
            String tempHsk = savedInstanceState.getString("home_last_hsk");

            if (tempCat != null && !tempCat.equals(""))
                category = tempCat;

            if (tempHsk != null && !tempHsk.equals(""))
                hsk_level = tempHsk;
        }

        // setupRecyclerView must run first because it inflates sliderView, which the next line
        // reads.
        if (articleCache != null) {
            setupRecyclerView();
            refreshSlider(sliderView.findViewById(R.id.slider));
        }

        // Replaces any null list with an empty one so the later clear and addAll calls in
        // refreshData have a list to work on.
        if (sliderCache == null)
            sliderCache = new ArrayList<>();
        if (articleCache == null)
            articleCache = new ArrayList<>();
        if (bookmarkCache == null)
            bookmarkCache = new ArrayList<>();

        // The work is posted to the UI thread, so the refresh indicator and the sync start once
        // the layout has been attached.
        if (shouldRefresh) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(true);

                    // Passing true also syncs the slider, and page 0 replaces the article list.
                    syncAll(true, 0);
                }
            });

        }

        // Pull to refresh reloads page 0 of the articles and the bookmarks, without the slider.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncAll(false, 0);
            }
        });

        // A sync started earlier for the same filters may still be running. This call shows the
        // indicator and routes that sync's result into this view.
        checkIsSyncing();

        // The sync button belongs to the activity's layout, so it is looked up through the
        // activity and made visible each time this view is created.
        ImageButton btnSync = getActivity().findViewById(R.id.wl_sync_icon);
        btnSync.setVisibility(View.VISIBLE);
        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(true);

                syncAll(false, 0);
            }
        });

        return v;
    }

    /**
     * Same as the three-argument form, but with no completion callback.
     */
    private void syncAll(boolean shouldSyncSlider, int page) {
        syncAll(shouldSyncSlider, page, null);
    }

    /**
     * Starts a sync for the current category and HSK level. When defaultCallback is given, it
     * receives true once the data arrives and false when there is no network.
     */
    private void syncAll(boolean shouldSyncSlider, final int page, final DefaultCallback defaultCallback) {

        // A page-0 reload replaces the list, so paging starts again from its first page.
        if (page == 0) this.page = 1;

        // Clears the temporary callbacks that checkIsSyncing may have set before this sync hands
        // over its own callback.
        ArticleSyncHelper.setSliderTempCallback(null);
        ArticleSyncHelper.setArticleTempCallback(null);

        // The page goes out as text, for example 0 for a fresh load or 2 for the first More
        // Articles press after one.
        ArticleSyncHelper.syncAll(shouldSyncSlider, category, hsk_level, String.valueOf(page),
                new ArticleSyncHelper.ArticleDataCallback() {

                    @Override
                    public void onFinished(List<SliderCache> sliders, List<ArticleCache> articles, List<BookmarkedArticles> bookmarks) {

                        // The page parameter shadows the field. Page 0 means a fresh load that
                        // replaces the list. Later pages are appended and shown here, and null is
                        // passed on as articles so refreshData does not clear what was just added.
                        if (page == 0) {
                            refreshData(sliders, articles, bookmarks);
                        } else if (articles != null) {
                            articleCache.addAll(articles);
                            myAdapter.notifyDataSetChanged();
                            refreshData(sliders, null, bookmarks);
                        } else {
                            refreshData(sliders, null, bookmarks);
                        }

                        // Reported as successful even when no articles came back.
                        if (defaultCallback != null) defaultCallback.onFinished(true, null);
                    }

                    @Override
                    public void noNetworkConnection() {
                        // The caller is told first, so the footer button is reset before the
                        // dialog appears.
                        if (defaultCallback != null) defaultCallback.onFinished(false, null);

                        noConnectionDialog();
                    }
                });
    }

    /**
     * For example, a fresh load leaves page at 1, so the first press requests page 2 and the next
     * press page 3.
     */
    private void loadNextPage(final DefaultCallback defaultCallback) {
        page += 1;

        syncAll(false, page, defaultCallback);
    }

    private void noConnectionDialog() {
        // A fragment that has left its activity has no screen for the dialog.
        if (getActivity() == null) return;

        new AlertDialog.Builder(getActivity())
                .setTitle("Network error")
                .setMessage("Cannot sync due to no internet connection, please check your connection and try again.")
                .setNeutralButton("Ok", null)
                .show();

        // Also stops the refresh indicator, because no result will come through refreshData to
        // stop it.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * A null argument means that list is kept as it is. Lists are emptied and refilled in place,
     * so the adapter's overrides, which read the articleCache field, see the new contents.
     */
    private void refreshData(List<SliderCache> sliders, List<ArticleCache> articles, List<BookmarkedArticles> bookmarks) {
        // Any delivered result ends the pull-to-refresh indicator.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        if (sliders != null) {
            sliderCache.clear();
            sliderCache.addAll(sliders);
            // Only a non-null sliders list rebuilds the slider pages.
            refreshSlider(sliderView.findViewById(R.id.slider));
        }
        if (articles != null) {
            articleCache.clear();
            articleCache.addAll(articles);
        }
        if (bookmarks != null) {
            bookmarkCache.clear();
            bookmarkCache.addAll(bookmarks);
        }

        // A change to sliders alone needs no list redraw, because the slider header is updated
        // directly.
        if ((articles != null || bookmarks != null) && myAdapter != null)
            myAdapter.notifyDataSetChanged();
    }

    /**
     * Public, so it can be called when no view exists yet. In that case swipeRefreshLayout is
     * still null, hence the check below.
     */
    public void checkIsSyncing() {

        // Only a sync running for exactly this category and HSK level counts.
        if (ArticleSyncHelper.isSyncing(category, hsk_level)) {

            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            if (ArticleSyncHelper.isSyncingSlider()) {
                // These temporary callbacks pass the running sync's result straight to refreshData
                // as a full replace, without the paging logic in syncAll.
                ArticleSyncHelper.setSliderTempCallback(new ArticleSyncHelper.ArticleDataCallback() {
                    @Override
                    public void onFinished(List<SliderCache> sliders, List<ArticleCache> articles, List<BookmarkedArticles> bookmarks) {
                        refreshData(sliders, articles, bookmarks);
                    }

                    @Override
                    public void noNetworkConnection() {
                        noConnectionDialog();
                    }
                });
            }

            if (ArticleSyncHelper.isSyncingArticles()) {
                ArticleSyncHelper.setArticleTempCallback(new ArticleSyncHelper.ArticleDataCallback() {
                    @Override
                    public void onFinished(List<SliderCache> sliders, List<ArticleCache> articles, List<BookmarkedArticles> bookmarks) {
                        refreshData(sliders, articles, bookmarks);
                    }

                    @Override
                    public void noNetworkConnection() {
                        noConnectionDialog();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases drawable callbacks and child views under the layout's parent view when the
        // fragment is destroyed.
        unbindDrawables(v.findViewById(R.id.parent));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreateView.
        outState.putString("home_last_category", category);
        outState.putString("home_last_hsk", hsk_level);
    }

    /**
     * Clears each background drawable's callback, then visits the children of each ViewGroup and
     * removes them. AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Bookmarks may have changed while the fragment was not in front, so they are reloaded and
        // every star is redrawn. A null adapter means the list has not been set up.
        if (myAdapter != null) {
            bookmarkCache = BookmarkedArticles.listAll(BookmarkedArticles.class);
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter positions: 0 is the slider header, 1 the filter row (type 3), 2 to size+1 the
     * articles (type 5), and size+2 the footer (type 4). The slider header is then inflated and
     * attached as the parallax header.
     */
    private void setupRecyclerView() {

        myAdapter = new ParallaxRecyclerAdapter<ArticleCache>(articleCache) {
            @Override
            public void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter parallaxRecyclerAdapter, int i) {

                // Each filter button opens its dialog and passes itself, so the chosen title can
                // be shown on it.
                if (viewHolder instanceof ListHeaderItemViewHolder) {

                    final ListHeaderItemViewHolder holder = (ListHeaderItemViewHolder) viewHolder;

                    holder.categories.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            categoriesDialog(holder.categories);
                        }
                    });

                    holder.hsks.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hskDialog(holder.hsks);
                        }
                    });

                } else if (viewHolder instanceof ListFooterItemViewHolder) {
                    ((ListFooterItemViewHolder) viewHolder).progressBar.getIndeterminateDrawable().
                            setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);

                    ((ListFooterItemViewHolder) viewHolder).btnMoreArticles.setOnClickListener(
                            new View.OnClickListener() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onClick(View v) {

                                    ((ListFooterItemViewHolder) viewHolder).progressBar.setVisibility(View.VISIBLE);
                                    ((ListFooterItemViewHolder) viewHolder).btnMoreArticles.setText("Loading...");

                                    // This callback runs both on success and on no network, so the
                                    // button always returns to its normal text.
                                    loadNextPage(new DefaultCallback() {
                                        @Override
                                        public void onFinished(boolean successful, String message) {

                                            ((ListFooterItemViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                                            ((ListFooterItemViewHolder) viewHolder).btnMoreArticles.setText("More Articles");
                                        }
                                    });
                                }
                            });

                } else {
                    // Subtracting 2 from the adapter position skips the slider and filter rows, so
                    // position 2 is the first article.
                    final ListItemViewHolder holder = (ListItemViewHolder) viewHolder;

                    final ArticleCache article = articleCache.get(viewHolder.getAdapterPosition() - 2);

                    // The star turns red only when some bookmark has the same uid as the article,
                    // and the loop stops at the first match.
                    holder.favourite.setImageResource(R.mipmap.article_star_blank);
                    for (BookmarkedArticles bookmark : bookmarkCache)
                        if (bookmark.getUid().equals(article.getUid())) {
                            holder.favourite.setImageResource(R.mipmap.article_star_red);
                            break;
                        } else
                            holder.favourite.setImageResource(R.mipmap.article_star_blank);

                    // The result of bookmarkArticle sets this star's colour. Bookmarks are then
                    // reloaded from the database and every row is redrawn, so all stars agree.
                    holder.favourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes a copy of the article at the row's position as read at click
                            // time.
                            if (GeneralUtils.bookmarkArticle(new ArticleCache(articleCache.get(viewHolder.getAdapterPosition() - 2))))
                                holder.favourite.setImageResource(R.mipmap.article_star_red);
                            else
                                holder.favourite.setImageResource(R.mipmap.article_star_blank);

                            bookmarkCache = BookmarkedArticles.listAll(BookmarkedArticles.class);
                            myAdapter.notifyDataSetChanged();
                        }
                    });

                    holder.article_title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            ArticleCache article = articleCache.get(viewHolder.getAdapterPosition() - 2);
                            // Flips the article's title-language flag and shows the matching
                            // simplified or English title.
                            article.setTitle_is_chinese(!article.isTitle_is_chinese());
                            holder.article_title.setText(article.isTitle_is_chinese() ?
                                    article.getTitle_simplified() : article.getTitle_english());
                        }
                    });

                    // Opens the article screen with a copy of the article and a details string
                    // that includes the row's position.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onClick(View v) {

                            Log.d("STAT", "onClick: Article - " + System.currentTimeMillis());

                            Intent intent = new Intent(getActivity(), BlogViewActivity.class);
                            intent.putExtra("DETAILS", String.format("previousActivity : HomeFragment | additionalDetails : Article position = %d", holder.getAdapterPosition()));
                            // This article is chosen with the index i captured when the row was
                            // bound, not with the position at click time.
                            intent.putExtra("ARTICLE", new ArticleCache(articleCache.get(i - 1)));

                            getActivity().startActivity(intent);
                        }
                    });

                    if (article.getImage_url() != null)
                        holder.article_image.setImageURI(Uri.parse(article.getImage_url()));

                    holder.article_day.setText(article.getDate_day());
                    holder.article_month.setText(article.getDate_short_month());
                    holder.article_title.setText(article.getCurrentTitle());
                    holder.article_description.setText(article.getShort_description());
                    holder.hsk_level.setText(article.getHsk_level());

                    // The sample banner shows only to users without a subscription, and only on
                    // sample articles.
                    if (AccountSyncUtils.isSubscribed() || !GeneralUtils.isSample(article.getCategories()))
                        holder.sample_banner.setVisibility(View.GONE);
                    else
                        holder.sample_banner.setVisibility(View.VISIBLE);

                    // Blog posts get neither the action bar nor the bookmark star.
                    if (!GeneralUtils.isBlog(article.getCategories())) {
                        holder.article_actions.setVisibility(View.VISIBLE);
                        holder.favourite.setVisibility(View.VISIBLE);
                    } else {
                        holder.article_actions.setVisibility(View.GONE);
                        holder.favourite.setVisibility(View.GONE);
                    }
                }


            }

            @Override
            public int getItemViewType(int position) {

                // For 10 articles: 0 is the slider header, 1 the filters (3), 2 to 11 articles
                // (5), and 12 the footer (4).
                return position == 0 ? VIEW_TYPE_HEADER : position == 1 ? 3 :
                        position == articleCache.size() + 2 ? 4 : 5;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter parallaxRecyclerAdapter, int viewType) {

                RecyclerView.ViewHolder holder;

                // Type 3 gets the filter row, type 4 the footer, and any other type an article
                // row.
                if (viewType == 3) {

                    View itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.rv_filters, viewGroup, false);
                    holder = new ListHeaderItemViewHolder(itemView);

                } else if (viewType == 4) {

                    View itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.rv_footer, viewGroup, false);
                    holder = new ListFooterItemViewHolder(itemView);
                } else {

                    View itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.rv_article, viewGroup, false);
                    holder = new ListItemViewHolder(itemView);

                }


                return holder;
            }

            @Override
            public int getItemCountImpl(ParallaxRecyclerAdapter parallaxRecyclerAdapter) {
                // Counts the articles plus the filter row and the footer. The slider header at
                // position 0 is not counted here.
                return articleCache.size() + 2;
            }

        };
        recyclerView.setAdapter(myAdapter);

        // Inflated against recyclerView for its layout parameters but not attached to it. The
        // adapter attaches it as the parallax header.
        sliderView = LayoutInflater.from(getActivity()).inflate(R.layout.rv_header_slider, recyclerView, false);
        // The new slider layout has no pages yet, so those built for an earlier view are dropped.
        sliderPages.clear();

        myAdapter.setParallaxHeader(sliderView, recyclerView);
    }

    private void refreshSlider(SliderLayout sliderLayout) {
        if (sliderCache != null) {

            if (sliderLayout != null) {
                // This compares the number of cached sliders with the pages already built. When
                // there are more sliders, only the missing pages are created and added. When there
                // are fewer, the extra pages are removed from the end.
                if ((sliderCache.size() - sliderPages.size()) < 0) {
                    // For example, 2 sliders and 4 pages removes index 3 and then index 2. Going
                    // downward keeps the lower indices valid.
                    for (int i = sliderPages.size() - 1; i >= sliderCache.size(); i--) {
                        sliderLayout.removeSliderAt(i);
                        sliderPages.remove(i);
                    }
                } else if ((sliderCache.size() - sliderPages.size()) > 0) {
                    // For example, 5 sliders and 3 pages creates pages for indices 3 and 4.
                    for (int i = sliderPages.size(); i < sliderCache.size(); i++) {
                        TcbSlider textSliderView = new TcbSlider(getActivity());
                        setSliderDetails(textSliderView, sliderCache.get(i), sliderLayout);
                        sliderPages.add(textSliderView);
                        sliderLayout.addSlider(textSliderView);
                    }
                }

                // Updates every page, including the ones kept from before, from the slider at the
                // same index, so kept pages get the new titles and images.
                for (SliderCache slider : sliderCache)
                    setSliderDetails(sliderPages.get(sliderCache.indexOf(slider)), slider, sliderLayout);

                PagerIndicator pagerIndicator = sliderView.findViewById(R.id.custom_indicator);

                sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
                sliderLayout.setCustomIndicator(pagerIndicator);
                // The first page change comes after 2000 ms and later ones every 6000 ms, and
                // cycling resumes after the user touches the slider.
                sliderLayout.startAutoCycle(2000, 6000, true);
                sliderLayout.setDrawingCacheEnabled(true);
            }
        }
    }

    /**
     * Sets one page's title and image and its click handling. The slider entry and the layout are
     * captured by the listener.
     */
    private void setSliderDetails(final TcbSlider textSliderView, final SliderCache sliderCache,
                                  final SliderLayout sliderLayout) {
        textSliderView.description(sliderCache.getTitle_simplified());
        textSliderView.setImageUrl(sliderCache.getImage_url());

        textSliderView.setTcbSliderClickListener(
                new TcbSlider.TcbSliderClickListener() {
                    @Override
                    public void onImageClick(View view) {

                        Intent intent = new Intent(getActivity(), BlogViewActivity.class);
                        intent.putExtra("DETAILS", String.format("previousActivity : ArticleArchiveFragment | additionalDetails : sliderCache Title simplified = %s", sliderCache.getTitle_simplified()));
                        // The slider entry is turned into an ArticleCache, so the article screen
                        // gets the same type it gets from a list row.
                        intent.putExtra("ARTICLE", new ArticleCache(sliderCache));
                        getActivity().startActivity(intent);
                    }

                    @Override
                    public void onDescriptionClick() {
                        // Toggles between the simplified and the English title. Auto-cycle is
                        // restarted with a 6000 ms delay, so the page stays up while the new title
                        // is read.
                        sliderLayout.stopAutoCycle();
                        if (textSliderView.getUpdatedDescription().equals(sliderCache.getTitle_simplified()))
                            textSliderView.setDescription(sliderCache.getTitle_english());
                        else
                            textSliderView.setDescription(sliderCache.getTitle_simplified());
                        sliderLayout.startAutoCycle(6000, 6000, true);
                    }
                });
    }


    /**
     * Lists the categories stored in the database behind an all-categories entry and preselects
     * the current slug. A new choice stores its slug and triggers a fresh page-0 sync.
     */
    private void categoriesDialog(final Button button) {

        final List<Categories> categories = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> slugs = new ArrayList<>();

        // This entry uses the same text for title and slug, which matches the default value of the
        // category field.
        categories.add(new Categories("All Categories", "All Categories"));
        categories.addAll(Categories.listAll(Categories.class));

        for (Categories category : categories) {
            titles.add(category.getCategory());
            slugs.add(category.getSlug());
        }

        new ListDialog(getActivity(),
                "Categories",
                "Filter")
                .showDialog(
                        slugs.indexOf(category),
                        titles,
                        new ListDialog.DialogCallback() {
                            @Override
                            public void onSelection(int rad_selection, ArrayList<Boolean> checkbox_selection_status) {
                                // Only a changed slug reloads. The button shows the title while
                                // the field keeps the slug, and syncAll with page 0 also resets
                                // paging to 1.
                                if (!category.equals(categories.get(rad_selection).getSlug())) {

                                    if (!swipeRefreshLayout.isRefreshing())
                                        swipeRefreshLayout.setRefreshing(true);

                                    button.setText(titles.get(rad_selection));
                                    category = categories.get(rad_selection).getSlug();

                                    syncAll(false, 0);
                                }
                            }
                        });
    }

    /**
     * The titles serve as both the labels and the filter values, so hsk_level holds one of these
     * strings.
     */
    private void hskDialog(final Button button) {

        final ArrayList<String> titles = new ArrayList<>();

        titles.add("All HSKs");
        titles.add("Level 1");
        titles.add("Level 2");
        titles.add("Level 3");
        titles.add("Level 4");
        titles.add("Level 5");
        titles.add("Level 6");
        titles.add("Level 6+");

        new ListDialog(getActivity(),
                "HSK Level",
                "Filter")
                .showDialog(
                        titles.indexOf(hsk_level),
                        titles,
                        new ListDialog.DialogCallback() {
                            @Override
                            public void onSelection(int rad_selection, ArrayList<Boolean> checkbox_selection_status) {
                                // Nothing happens when the same level is chosen again. Otherwise a
                                // page-0 sync runs with the new level.
                                if (!hsk_level.equals(titles.get(rad_selection))) {

                                    if (!swipeRefreshLayout.isRefreshing())
                                        swipeRefreshLayout.setRefreshing(true);

                                    button.setText(titles.get(rad_selection));
                                    hsk_level = titles.get(rad_selection);

                                    syncAll(false, 0);
                                }
                            }
                        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission results to PermissionManager, which handles the requests made
        // through it.
        PermissionManager.handleResult(requestCode, permissions, grantResults);
    }


    /**
     * Holds an article row's views, looked up once when the row is created and reused on every
     * bind.
     */
    private class ListItemViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout article_actions;
        private final ImageView sample_banner;
        private final ImageButton favourite;
        private final SimpleDraweeView article_image;
        private final TextView article_title;
        private final TextView article_description;
        private final TextView hsk_level;
        private final TextView article_day;
        private final TextView article_month;


        ListItemViewHolder(View itemView) {
            super(itemView);

            article_actions = itemView.findViewById(R.id.article_actions);
            sample_banner = itemView.findViewById(R.id.sample_banner);
            favourite = itemView.findViewById(R.id.favourite);
            article_image = itemView.findViewById(R.id.article_image);
            article_title = itemView.findViewById(R.id.article_title);
            article_description = itemView.findViewById(R.id.article_description);
            hsk_level = itemView.findViewById(R.id.hsk_level);
            article_day = itemView.findViewById(R.id.article_day);
            article_month = itemView.findViewById(R.id.article_month);

        }

    }

    /**
     * Holds the filter row's HSK and category buttons, whose text shows the current choice once
     * one is made.
     */
    private class ListHeaderItemViewHolder extends RecyclerView.ViewHolder {

        private final Button hsks;
        private final Button categories;

        ListHeaderItemViewHolder(View itemView) {
            super(itemView);

            hsks = itemView.findViewById(R.id.hsks);
            categories = itemView.findViewById(R.id.categories);
        }

    }

    /**
     * Holds the footer's More Articles button and the spinner shown while the next page loads.
     */
    private class ListFooterItemViewHolder extends RecyclerView.ViewHolder {

        private final Button btnMoreArticles;
        private final ProgressBar progressBar;

        ListFooterItemViewHolder(View itemView) {
            super(itemView);

            btnMoreArticles = itemView.findViewById(R.id.btnMoreArticles);
            progressBar = itemView.findViewById(R.id.progressBar1);
        }

    }
}
