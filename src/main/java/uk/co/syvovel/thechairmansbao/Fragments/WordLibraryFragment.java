/*
 * Shows the user's saved words in a list, filtered by a side drawer of views (all words, one word
 * group, a review status or an HSK level) and sorted by a chosen comparator. It also lets the user
 * delete words, move them into groups, manage groups and start flashcards. A drawer tap goes to
 * sidebarClick, which reloads wordsCache from the Sugar ORM tables and ends in sortWordData, which
 * sorts the list and notifies the word adapter; both adapters read the fragment's lists directly.
 * Edit mode is the pair isSelecting plus selectedItems: the adapter shows check boxes, the checks
 * fill selectedItems, and deleteWords and moveWords use that list and then clear it. Syncing goes
 * through WordBankSyncHelper, whose callbacks land in refreshData, which reloads groups and words
 * and stops the pull-to-refresh spinner.
 */
package uk.co.syvovel.thechairmansbao.Fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.SimpleCallback;

import uk.co.syvovel.thechairmansbao.Activities.FlashcardsActivity;
import uk.co.syvovel.thechairmansbao.Activities.WordViewActivity;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Datatypes.SidebarTitle;
import uk.co.syvovel.thechairmansbao.Dialogs.CreateWordGroupDialog;
import uk.co.syvovel.thechairmansbao.Dialogs.ListDialog;
import uk.co.syvovel.thechairmansbao.Dialogs.RenameWordGroupDialog;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Other.Comparators;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.WordBankSyncHelper;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PostGroup;
import uk.co.syvovel.thechairmansbao.Utils.DividerItemDecoration;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;
import uk.co.syvovel.thechairmansbao.Utils.NetworkReceiver;

public class WordLibraryFragment extends Fragment {

    private RecyclerView recyclerView;
    private WordLibraryAdapter dictionaryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DrawerLayout drawerLayout;
    /**
     * Words checked in edit mode. The check box listeners in WordLibraryAdapter fill it, and it is
     * emptied after a delete, a move or a new drawer choice. It is final, so the adapter and the
     * dialog callbacks always see the same list.
     */
    private final List<SavedWord> selectedItems = new ArrayList<>();
    private SideBarAdapter sideBarAdapter;
    private RecyclerView sidebarRv;
    /**
     * This is the radio index in sortDialog: 0 Pinyin, 1 Difficulty, 2 Date Added. It is 2 to
     * match the date-added comparator set in the constructor and in initData.
     */
    private int selection = 2;
    /**
     * Whether the sorted list is reversed. Only the sort dialog's check box sets it, and
     * sortWordData applies it after every sort.
     */
    private boolean isReverse = false;
    /**
     * Selection mode: when true, the word adapter shows check boxes and row taps toggle them
     * instead of opening the word. Rows read it only when they bind, so a change needs a
     * notifyDataSetChanged to show.
     */
    private boolean isSelecting = false;
    /**
     * Ordering used by sortWordData. It is replaced only by initData or when the sort dialog's
     * radio choice changes.
     */
    private Comparator<SavedWord> currentComparator;
    /**
     * The list the word adapter shows. sidebarClick either refills it in place or, for the HSK and
     * all-words views, replaces it with a fresh query result. The adapter reads the field on every
     * call, so it always sees the current list.
     */
    private List<SavedWord> wordsCache = new ArrayList<>();
    /**
     * Groups from the database in the order listAll returns them. refreshGroupTitles clears and
     * refills this same list, and the move dialogs index into it with an offset of one.
     */
    private List<WordGroup> groupsCache = new ArrayList<>();

    private LinearLayout editTools, emptyLayout;
    private Button btnDelete, btnMove;
    private ImageButton btnEdit, btnBin;

    private ImageButton btnFlashcards, btnLeftMenu, btnSort, btnSync;
    /**
     * The drawer entry currently shown; null means no choice has been made yet. Every reload in
     * the fragment passes this back to sidebarClick.
     */
    private SidebarTitle currentSidebarTitle;
    private TextView title;
    /**
     * Set only while a group entry is shown and its row is found by group id. A non-null value
     * turns deletes into removal from this group and enables renaming through the title.
     */
    private WordGroup currentWordGroup;
    private List<SidebarTitle> sidebarTitles;
    private NetworkReceiver networkReceiver;

    /**
     * Builds the drawer entries before any groups are loaded, so the first drawer list has no
     * group rows until refreshGroupTitles runs in initData.
     */
    public WordLibraryFragment() {
        sidebarTitles = sidebarTitles();
        currentComparator = new Comparators.DateAddedComparator();
        currentSidebarTitle = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_word_bank, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        sidebarRv = view.findViewById(R.id.sidebarRv);
        title = view.findViewById(R.id.title);

        drawerLayout = view.findViewById(R.id.drawer);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        editTools = view.findViewById(R.id.editTools);
        emptyLayout = view.findViewById(R.id.emptyLayout);

        btnDelete = view.findViewById(R.id.btnDelete);
        btnMove = view.findViewById(R.id.btnMove);

        btnEdit = view.findViewById(R.id.btnEdit);
        btnBin = view.findViewById(R.id.btnBin);
        // These toolbar buttons live in the host activity's layout, not in the fragment's view, so
        // they are looked up through getActivity().
        btnFlashcards = getActivity().findViewById(R.id.flashcardsButton);
        btnLeftMenu = getActivity().findViewById(R.id.leftMenu);
        btnSort = getActivity().findViewById(R.id.sortWords);
        btnSync = getActivity().findViewById(R.id.wl_sync_icon);

        // Order matters: initViews creates the adapters that initData's sidebarClick and
        // refreshGroupTitles notify, and setupActions needs every view found above.
        initViews();

        checkSyncing();

        setupActions();

        initData();

        return view;
    }

    /**
     * Creates both adapters and hides the edit tools and the flashcards button. sidebarClick shows
     * the flashcards button again only once a non-empty view other than My Word Bank is loaded.
     */
    private void initViews() {
        // Set this early to show sync button
        btnSync.setVisibility(View.VISIBLE);

        editTools.setVisibility(View.GONE);
        btnFlashcards.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        sidebarRv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        dictionaryAdapter = new WordLibraryAdapter();
        sideBarAdapter = new SideBarAdapter();
        sidebarRv.setAdapter(sideBarAdapter);
        recyclerView.setAdapter(dictionaryAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    /**
     * Handles a sync that is already running when the view is created. The spinner is turned on,
     * and temporary callbacks are attached for the word and group parts so that the list refreshes
     * through refreshData when each part finishes.
     */
    private void checkSyncing() {
        if (WordBankSyncHelper.isSyncing()) {
            // Posted so that setRefreshing runs on the UI thread after the new view has been
            // attached and laid out.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            });

            if (WordBankSyncHelper.isSyncingWordLibrary()) {
                WordBankSyncHelper.setWordsTempCallback(new WordBankSyncHelper.WordBankDataCallback() {
                    @Override
                    public void onFinished(List<WordGroup> groups, List<SavedWord> words) {
                        refreshData(groups, words);
                    }

                    @Override
                    public void noNetworkConnection() {

                    }
                });
            }

            if (WordBankSyncHelper.isSyncingWordGroups()) {
                WordBankSyncHelper.setGroupsTempCallback(new WordBankSyncHelper.WordBankDataCallback() {
                    @Override
                    public void onFinished(List<WordGroup> groups, List<SavedWord> words) {
                        refreshData(groups, words);
                    }

                    @Override
                    public void noNetworkConnection() {

                    }
                });
            }
        }
    }

    /**
     * Wires each control to one method. Pull-to-refresh and the sync icon both start the same full
     * sync.
     */
    private void setupActions() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncData();
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleEditing();
            }
        });

        btnFlashcards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlashcards();
            }
        });

        btnBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrentGroup();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteWords();
            }
        });

        btnMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveWords();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameGroup();
            }
        });

        btnSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog();
            }
        });

        btnSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncData();
            }
        });

        btnLeftMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
    }

    private void initData() {
        // Every new view starts in date-added order, and the sort dialog shows that choice.
        currentComparator = new Comparators.DateAddedComparator();
        selection = 2;

        // On first creation currentSidebarTitle is null. If the same fragment instance builds a
        // new view, the previous drawer choice is kept because the field outlives the view.
        sidebarClick(currentSidebarTitle);
        refreshGroupTitles();
    }

    /**
     * Sorts ascending by currentComparator and then reverses the whole list, so Reverse Order
     * gives exactly the descending order of the chosen key. It also updates the empty placeholder,
     * which is why sidebarClick ends here.
     */
    private void sortWordData() {
        Collections.sort(wordsCache, currentComparator);
        if (isReverse) {
            Collections.reverse(wordsCache);
        }
        dictionaryAdapter.notifyDataSetChanged();
        setupEmptyView();
    }

    /**
     * Reloads groups from the database and rebuilds the drawer rows from them. sidebarTitles()
     * reads groupsCache, so the refill must come first.
     */
    private void refreshGroupTitles() {
        groupsCache.clear();
        groupsCache.addAll(WordGroup.listAll(WordGroup.class));
        sidebarTitles = sidebarTitles();
        sideBarAdapter.notifyDataSetChanged();
    }

    private void setupEmptyView() {
        if (this.wordsCache.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers a new receiver for Wi-Fi state changes each time the fragment resumes, and onPause
     * unregisters it. The two must stay paired, because unregistering a receiver that is not
     * registered throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        networkReceiver = new NetworkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        getActivity().registerReceiver(networkReceiver, intentFilter);
        GeneralUtils.syncQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(networkReceiver);
    }

    /**
     * Resets to the state with no drawer choice: it clears the group, leaves selection mode and
     * reloads the groups, then reloads the list with a null title, the same input initData uses on
     * first creation.
     */
    @SuppressLint("SetTextI18n")
    private void switchToMyWordBank() {
        currentWordGroup = null;
        currentSidebarTitle = null;
        editTools.setVisibility(View.GONE);
        btnBin.setVisibility(View.GONE);

        btnEdit.setVisibility(View.VISIBLE);
        isSelecting = false;

        title.setText("My Word Bank");
        hideEmptyView();
        refreshGroupTitles();
        sidebarClick(currentSidebarTitle);
    }

    /**
     * Each sync callback passes only the data it fetched. A null group list skips the drawer
     * reload, a null word list skips the list reload, and the spinner is stopped in every case.
     */
    private void refreshData(List<WordGroup> groups, List<SavedWord> words) {
        if (groups != null) {
            refreshGroupTitles();
        }
        if (words != null) {
            sidebarClick(currentSidebarTitle);
        }
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Starts a full sync from pull-to-refresh or from the sync icon, turning the spinner on if a
     * pull has not already done so.
     */
    private void syncData() {

        if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // The temporary callbacks attached by checkSyncing are cleared before the full sync
        // starts. The syncAll callback below is what refreshes this view.
        WordBankSyncHelper.setGroupsTempCallback(null);
        WordBankSyncHelper.setWordsTempCallback(null);

        WordBankSyncHelper.syncAll(new WordBankSyncHelper.WordBankDataCallback() {
            @Override
            public void onFinished(List<WordGroup> groups, List<SavedWord> words) {
                refreshData(groups, words);
            }

            @Override
            public void noNetworkConnection() {

            }
        });
    }

    private void refreshLocalWordsList() {
        refreshGroupTitles();
        sidebarClick(currentSidebarTitle);
    }

    private void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Hands the list currently shown, in its current sort order, to FlashcardsActivity through a
     * static setter before starting it. The words are not put into the Intent.
     */
    private void showFlashcards() {
        FlashcardsActivity.setSavedWords(wordsCache);
        Intent intent = new Intent(getActivity(), FlashcardsActivity.class);
        startActivity(intent);
    }

    private void hideEmptyView() {
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Leaves selection mode without touching selectedItems or the edit tools. The rebind hides
     * every check box.
     */
    private void disableSelection() {
        isSelecting = false;
        dictionaryAdapter.notifyDataSetChanged();
    }

    /**
     * Flips selection mode and shows or hides the Delete and Move tools along with it. The two
     * start in step because sidebarClick turns both off.
     */
    private void toggleEditing() {
        toggleSelection();
        if (editTools.getVisibility() == View.GONE) {
            editTools.setVisibility(View.VISIBLE);

        } else {
            editTools.setVisibility(View.GONE);
        }
        dictionaryAdapter.notifyDataSetChanged();
    }

    private void toggleSelection() {
        isSelecting = !isSelecting;
        dictionaryAdapter.notifyDataSetChanged();
    }

    /**
     * Acts only while a group is shown. The message from the dialog's callback is written straight
     * into the title, and the drawer is rebuilt so the group row changes as well.
     */
    private void renameGroup() {
        if (currentWordGroup != null) {
            RenameWordGroupDialog renameWordGroupDialog = new RenameWordGroupDialog(getActivity(), currentWordGroup);
            renameWordGroupDialog.showDialog();
            renameWordGroupDialog.setDefaultCallback(new DefaultCallback() {
                @Override
                public void onFinished(boolean successful, String message) {
                    title.setText(message);
                    refreshGroupTitles();
                }
            });
        }
    }

    /**
     * Asks for confirmation, then deletes currentWordGroup and falls back to the state with no
     * drawer choice. sidebarClick makes the bin button that calls this visible only for group
     * views.
     */
    private void deleteCurrentGroup() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        builderSingle.setTitle("Are you sure?");
        builderSingle.setMessage("Are you sure you would like to delete this group?");

        builderSingle.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GeneralUtils.deleteGroup(currentWordGroup);
                switchToMyWordBank();
            }
        });
        builderSingle.setNegativeButton("Cancel", null);
        builderSingle.show();
    }

    /**
     * Deletes one word from its swipe menu. The work runs inside the permission callback, and it
     * runs whatever allPermissionsGranted reports. The permission result reaches PermissionManager
     * through onRequestPermissionsResult below.
     */
    private void deleteWord(final SavedWord word, final int position) {
        PermissionManager.with(getActivity())
                .permission(PermissionEnum.GET_ACCOUNTS)
                .askagain(true)
                .callback(new SimpleCallback() {
                    @Override
                    public void result(boolean allPermissionsGranted) {
                        // In the unfiltered views the word is deleted outright; in a group view it
                        // is only taken out of that group.
                        if (currentWordGroup == null) {
                            GeneralUtils.deleteWord(word);
                        } else {
                            GeneralUtils.removeWordFromGroup(word, currentWordGroup);
                        }
                        wordsCache.remove(word);
                        // position is the adapter position read at click time, so the removal
                        // animation matches the row just taken out of wordsCache.
                        dictionaryAdapter.notifyItemRemoved(position);
                        setupEmptyView();
                        // An emptied list hides the flashcards and edit buttons, as sidebarClick
                        // does for an empty view.
                        if (wordsCache.size() == 0) {
                            btnFlashcards.setVisibility(View.GONE);
                            btnEdit.setVisibility(View.GONE);
                        }
                    }
                }).ask();
    }

    /**
     * Confirms, then deletes every checked word or removes it from the shown group; the dialog
     * text and button label change to match. Does nothing when no word is checked.
     */
    private void deleteWords() {
        if (selectedItems.size() > 0) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
            builderSingle.setTitle("Are you sure?");
            builderSingle.setMessage(currentWordGroup != null ? "Are you sure you would like to remove these words?" : "Are you sure you would like to delete these words?");

            builderSingle.setPositiveButton(currentWordGroup != null ? "Remove" : "Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (currentWordGroup != null) {
                        GeneralUtils.removeWordsFromGroup(selectedItems, currentWordGroup);
                    } else {
                        GeneralUtils.deleteWords(selectedItems);
                    }
                    // The local list is trimmed directly rather than reloaded from the database.
                    // Selection mode then ends, and disableSelection refreshes the adapter.
                    wordsCache.removeAll(selectedItems);
                    editTools.setVisibility(View.GONE);
                    selectedItems.clear();
                    setupEmptyView();
                    disableSelection();
                    if (wordsCache.size() == 0) {
                        btnFlashcards.setVisibility(View.GONE);
                        btnEdit.setVisibility(View.GONE);
                    }
                }
            });
            builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderSingle.show();
        }
    }

    /**
     * Radio indices 0, 1 and 2 map to Pinyin, Difficulty and Date Added, matching the selection
     * field. The single check box is Reverse Order, prefilled from isReverse.
     */
    private void sortDialog() {
        ArrayList<String> rad_titles = new ArrayList<>();
        ArrayList<String> checkbox_titles = new ArrayList<>();
        ArrayList<Boolean> checkbox_statuses = new ArrayList<>();

        rad_titles.add("Pinyin");
        rad_titles.add("Difficulty");
        rad_titles.add("Date Added");

        checkbox_titles.add("Reverse Order");
        checkbox_statuses.add(isReverse);


        new ListDialog(getActivity(), "Sort by:", "Sort").showDialog(selection, rad_titles, checkbox_titles, checkbox_statuses, new ListDialog.DialogCallback() {
            @Override
            public void onSelection(int rad_selection, ArrayList<Boolean> checkbox_selection_status) {
                // The comparator is replaced only when the radio choice changed. Otherwise the
                // current one, which initData may have set, is reused.
                if (selection != rad_selection) {
                    if (rad_selection == 0) {
                        currentComparator = new Comparators.PinyinComparator();
                    } else if (rad_selection == 1) {
                        currentComparator = new Comparators.DifficultyComparator();
                    } else if (rad_selection == 2) {
                        currentComparator = new Comparators.DateAddedComparator();
                    }
                }

                // sortWordData would read isReverse before it is updated below, so the sort and
                // the reverse are done here from the check box value instead.
                Collections.sort(wordsCache, currentComparator);
                if (checkbox_selection_status.get(0)) {
                    Collections.reverse(wordsCache);
                }
                // Sorting also ends selection mode and hides the edit tools.
                isSelecting = false;
                editTools.setVisibility(View.GONE);
                selection = rad_selection;
                isReverse = checkbox_selection_status.get(0);
                dictionaryAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Creates a group from the name typed in the dialog. The group is saved locally and shown in
     * the drawer at once, then posted to the server. On success the server's group id and playlist
     * key are stored and the drawer is rebuilt again. defaultCallback, when given, receives the
     * success flag and the group name whether or not the post succeeded.
     */
    private void createNewGroup(final DefaultCallback defaultCallback) {
        final CreateWordGroupDialog createWordGroupDialog = new CreateWordGroupDialog(getActivity());
        createWordGroupDialog.showDialog();
        createWordGroupDialog.setOnCreateListener(new CreateWordGroupDialog.OnCreateListener() {
            @Override
            public void onCreated(final String groupName) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                final WordGroup wordGroup = new WordGroup(groupName).saveGroup();
                refreshGroupTitles();
                new PostGroup().postWordGroup(groupName, new PostGroup.GroupCallback() {
                    @Override
                    public void onFinished(boolean successful, String group_id, String playlist_id) {
                        if (successful) {
                            wordGroup.saveGroupIdPlaylistKey(group_id, playlist_id);
                            refreshGroupTitles();
                        }
                        if (defaultCallback != null) {
                            defaultCallback.onFinished(successful, groupName);
                        }
                    }
                });
            }
        });
    }


    /**
     * Offers "Add new Group" at index 0 followed by each cached group, with no radio preselected
     * (-1).
     */
    private void moveWord(final SavedWord savedWord) {
        ArrayList<String> titles = new ArrayList<>();
        titles.add("Add new Group");
        for (WordGroup wordGroup : groupsCache) {
            titles.add(wordGroup.getGroup_name());
        }

        new ListDialog(getActivity(), "Move word to:", "Apply").showDialog(-1, titles, new ListDialog.DialogCallback() {
            @Override
            public void onSelection(final int rad_selection, ArrayList<Boolean> checkbox_selection_status) {
                if (rad_selection == 0) {
                    // Once the server post returns, the new group is found by name, and the word
                    // is added to every local group with that name.
                    createNewGroup(new DefaultCallback() {
                        @Override
                        public void onFinished(boolean successful, String message) {
                            List<WordGroup> newGroups = WordGroup.find(WordGroup.class, "groupname = ?", message);
                            for (WordGroup group : newGroups) {
                                GeneralUtils.addWordToGroup(savedWord, group);
                            }
                        }
                    });
                    // Selection mode ends at once here, before the new group's callback runs.
                    disableSelection();
                } else if (rad_selection > 0) {
                    // Offset because of the "Add new Group" entry; -1 (nothing chosen) moves nothing
                    GeneralUtils.addWordToGroup(savedWord, groupsCache.get(rad_selection - 1));
                    disableSelection();
                }
            }
        });
    }

    /**
     * The same dialog as moveWord, applied to every checked word. Nothing is shown when no word is
     * checked.
     */
    private void moveWords() {
        ArrayList<String> titles = new ArrayList<>();
        titles.add("Add new Group");
        for (WordGroup wordGroup : groupsCache) {
            titles.add(wordGroup.getGroup_name());
        }

        if (this.selectedItems.size() > 0) {
            new ListDialog(getActivity(), "Move words to:", "Apply").showDialog(-1, titles, new ListDialog.DialogCallback() {
                @Override
                public void onSelection(final int rad_selection, ArrayList<Boolean> checkbox_selection_status) {
                    if (rad_selection == 0) {
                        createNewGroup(new DefaultCallback() {
                            @Override
                            public void onFinished(boolean successful, String message) {
                                List<WordGroup> newGroups = WordGroup.find(WordGroup.class, "groupname = ?", message);
                                for (WordGroup group : newGroups) {
                                    GeneralUtils.addWordsToGroup(selectedItems, group);
                                }

                                // selectedItems is cleared only after addWordsToGroup has used it.
                                // That is why the reset sits inside the callback and not right
                                // after createNewGroup.
                                isSelecting = false;
                                selectedItems.clear();
                                editTools.setVisibility(View.GONE);
                                dictionaryAdapter.notifyDataSetChanged();
                            }
                        });
                    } else if (rad_selection > 0) {
                        GeneralUtils.addWordsToGroup(selectedItems, groupsCache.get(rad_selection - 1));

                        isSelecting = false;
                        selectedItems.clear();
                        editTools.setVisibility(View.GONE);
                        dictionaryAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Loads wordsCache for one drawer entry and resets the view around it: title, bin and edit
     * buttons, selection state and the flashcards button. It then closes the drawer and sorts.
     * Every reload in the fragment comes through here with currentSidebarTitle.
     */
    private void sidebarClick(SidebarTitle chosenTitle) {
        final SidebarTitle sidebarTitle = new SidebarTitle(chosenTitle);
        // A group entry whose id is empty cannot be matched against the words' group lists. The
        // current list is kept and only re-sorted, and the previous choice stays current.
        if (sidebarTitle.getId().equals("") && sidebarTitle.getType() == SidebarTitle.SidebarType.GROUP) {
            sortWordData();
            return;
        }

        hideEmptyView();
        currentSidebarTitle = sidebarTitle;

        currentWordGroup = null;
        editTools.setVisibility(View.GONE);
        btnBin.setVisibility(View.GONE);

        btnEdit.setVisibility(View.VISIBLE);
        isSelecting = false;
        selectedItems.clear();

        title.setText(sidebarTitle.getTitle());

        if (sidebarTitle.getType() == SidebarTitle.SidebarType.GROUP) {
            // The group row is looked up by server group id and the first match is used. When none
            // is found, currentWordGroup stays null while the bin button is still shown.
            List<WordGroup> wordGroups = Select.from(WordGroup.class).where(Condition.prop("groupid").eq(sidebarTitle.getId())).list();
            if (wordGroups.size() > 0) {
                currentWordGroup = wordGroups.get(0);
            } else {
                currentWordGroup = null;
            }
            btnBin.setVisibility(View.VISIBLE);

            // The LIKE query is only a coarse filter, because it matches the id anywhere in the
            // joined field. The exact check splits word_groups on "|" and compares whole ids: for
            // id 12, a word with "112|5" passes the query but splits to 112 and 5 and is dropped,
            // while "5|12" is kept.
            List<SavedWord> temp_words = Select.from(SavedWord.class).where(Condition.prop("wordgroups").like(String.format("%%%s%%", sidebarTitle.getId()))).list();
            wordsCache.clear();

            for (SavedWord savedWord : temp_words) {
                if (savedWord != null) {
                    if (Arrays.asList(savedWord.getWord_groups().split(Pattern.quote("|"))).contains(sidebarTitle.getId()) && !sidebarTitle.getId().equals("")) {
                        wordsCache.add(savedWord);
                    }
                }
            }
        } else if (sidebarTitle.getType() == SidebarTitle.SidebarType.STATUS) {
            // i.e. If title == "Remembered Twice" then minimum = 2
            int minimum = 0;
            // The title text selects the count. A title outside these four leaves minimum at 0, so
            // these strings must match the entries built in sidebarTitles().
            switch (sidebarTitle.getTitle()) {
                case "Not Attempted":
                    minimum = 0;
                    break;
                case "Remembered Once":
                    minimum = 1;
                    break;
                case "Remembered Twice":
                    minimum = 2;
                    break;
                case "Remembered Thrice":
                    minimum = 3;
                    break;
            }
            List<SavedWord> libWords = SavedWord.listAll(SavedWord.class);

            wordsCache.clear();

            for (SavedWord libWord : libWords) {
                if (libWord != null) {
                    // Missing counts and a missing flag are treated as zero and not attempted, so
                    // parseInt and equals below have values. The defaults are set on the loaded
                    // objects only and are not saved here.
                    if (libWord.getFchinese() == null) {
                        libWord.setFchinese("0");
                    }
                    if (libWord.getFpinyin() == null) {
                        libWord.setFpinyin("0");
                    }
                    if (libWord.getFeng() == null) {
                        libWord.setFeng("0");
                    }

                    if (libWord.getAttempted() == null) {
                        libWord.setAttempted("false");
                    }

                    // E.g. Chinese(2), Pinyin(1), English(2) = min of 1
                    // E.g  Chinese(0), Pinyin(1), English(2) = min of 0
                    if (Math.min(Integer.parseInt(libWord.getFchinese()), Math.min(Integer.parseInt(libWord.getFpinyin()), Integer.parseInt(libWord.getFeng()))) == minimum) {
                        // Not Attempted needs a minimum of 0 and the attempted flag "false"; every
                        // other status only needs its minimum to match. For example, a word with
                        // counts 0, 0, 0 and attempted "true" appears under none of the four
                        // statuses.
                        if (libWord.getAttempted().equals("false") || !sidebarTitle.getTitle().equals("Not Attempted")) {
                            wordsCache.add(libWord);
                        }
                    }
                }
            }
        } else if (sidebarTitle.getType() == SidebarTitle.SidebarType.HSK_LEVEL) {
            // Here wordsCache is replaced by the query result rather than refilled. Unlisted
            // matches hsklevel "0" or empty; any other title has its "Level " prefix stripped, so
            // "Level 3" queries hsklevel "3".
            wordsCache = sidebarTitle.getTitle().equals("Unlisted") ? Select.from(SavedWord.class).where(Condition.prop("hsklevel").eq("0")).or(Condition.prop("hsklevel").eq("")).list() : Select.from(SavedWord.class).where(Condition.prop("hsklevel").eq(sidebarTitle.getTitle().replace("Level ", ""))).list();
        } else if (sidebarTitle.getType() == SidebarTitle.SidebarType.ALL) {
            wordsCache = SavedWord.listAll(SavedWord.class);
        }

        // The edit button is hidden for an empty list, and the reset above shows it again on the
        // next load. The flashcards button shows only for a non-empty view that is not My Word
        // Bank.
        if (wordsCache.size() == 0) {
            btnFlashcards.setVisibility(View.GONE);
            btnEdit.setVisibility(View.GONE);
        } else if (sidebarTitle.getType() != SidebarTitle.SidebarType.ALL) {
            btnFlashcards.setVisibility(View.VISIBLE);
        } else {
            btnFlashcards.setVisibility(View.GONE);
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        dictionaryAdapter.notifyDataSetChanged();
        sortWordData();
    }

    /**
     * Builds the drawer rows in display order: the user header, My Word Bank, the groups section
     * with one row per group whose trimmed name is not empty plus an add row, the four statuses
     * and the HSK levels. The status and HSK titles double as query keys in sidebarClick, so
     * renaming them changes what those rows show.
     */
    private List<SidebarTitle> sidebarTitles() {
        List<SidebarTitle> sidebarTitles = new ArrayList<>();
        try {
            // The header uses the upper-cased username passed through decodeString. If anything
            // here throws, the catch falls back to "USERS WORDS" when the username is null, or
            // otherwise to the upper-cased name without decoding.
            sidebarTitles.add(new SidebarTitle(null, String.format("%s'S WORDS", AccountSyncUtils.decodeString(AccountSyncUtils.getUsernameSynchronously().toUpperCase())), SidebarTitle.SidebarType.HEADER));
        } catch (Exception e) {
            if (AccountSyncUtils.getUsernameSynchronously() == null) {
                sidebarTitles.add(new SidebarTitle(null, "USERS WORDS", SidebarTitle.SidebarType.HEADER));
            } else {
                sidebarTitles.add(new SidebarTitle(null, String.format("%s'S WORDS", AccountSyncUtils.getUsernameSynchronously().toUpperCase()), SidebarTitle.SidebarType.HEADER));
            }
            e.printStackTrace();
        }
        sidebarTitles.add(new SidebarTitle(null, "My Word Bank", SidebarTitle.SidebarType.ALL));
        sidebarTitles.add(new SidebarTitle(null, "WORD GROUPS", SidebarTitle.SidebarType.HEADER));
        for (WordGroup group : groupsCache) {
            if (!group.getGroup_name().trim().equals("")) {
                SidebarTitle sidebarTitle = new SidebarTitle(group.getGroup_id(), group.getGroup_name(), SidebarTitle.SidebarType.GROUP);
                sidebarTitle.setPlaylistKey(group.getGroup_playlist_key());
                sidebarTitles.add(sidebarTitle);
            }
        }
        sidebarTitles.add(new SidebarTitle(null, "Add new Group", SidebarTitle.SidebarType.ADD_NEW_GROUP));
        sidebarTitles.add(new SidebarTitle(null, "WORD STATUS", SidebarTitle.SidebarType.HEADER));
        sidebarTitles.add(new SidebarTitle(null, "Not Attempted", SidebarTitle.SidebarType.STATUS));
        sidebarTitles.add(new SidebarTitle(null, "Remembered Once", SidebarTitle.SidebarType.STATUS));
        sidebarTitles.add(new SidebarTitle(null, "Remembered Twice", SidebarTitle.SidebarType.STATUS));
        sidebarTitles.add(new SidebarTitle(null, "Remembered Thrice", SidebarTitle.SidebarType.STATUS));

        sidebarTitles.add(new SidebarTitle(null, "HSK LEVEL", SidebarTitle.SidebarType.HEADER));
        sidebarTitles.add(new SidebarTitle(null, "Unlisted", SidebarTitle.SidebarType.HSK_LEVEL));
        sidebarTitles.add(new SidebarTitle(null, "Level 1", SidebarTitle.SidebarType.HSK_LEVEL));
        sidebarTitles.add(new SidebarTitle(null, "Level 2", SidebarTitle.SidebarType.HSK_LEVEL));
        sidebarTitles.add(new SidebarTitle(null, "Level 3", SidebarTitle.SidebarType.HSK_LEVEL));
        sidebarTitles.add(new SidebarTitle(null, "Level 4", SidebarTitle.SidebarType.HSK_LEVEL));
        sidebarTitles.add(new SidebarTitle(null, "Level 5", SidebarTitle.SidebarType.HSK_LEVEL));
        sidebarTitles.add(new SidebarTitle(null, "Level 6", SidebarTitle.SidebarType.HSK_LEVEL));


        return sidebarTitles;
    }

    /**
     * Forwards permission results to PermissionManager, which delivers them to the callback
     * registered in deleteWord.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * Renders sidebarTitles with three layouts: view type 0 for headers, 1 for the add-group row
     * and 2 for every selectable entry. The mapping in getItemViewType must match the one in
     * onCreateViewHolder.
     */
    public class SideBarAdapter extends RecyclerView.Adapter<SideBarAdapter.ListItemViewHolder> {

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return (viewType == 0) ? new ListItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_sidebar_header, viewGroup, false))
                    : (viewType == 1) ? new ListItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_sidebar_add_new, viewGroup, false)) : new ListItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_sidebar_subheading, viewGroup, false));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ListItemViewHolder viewHolder, int position) {
            final SidebarTitle sidebarTitle = sidebarTitles.get(position);

            viewHolder.title.setText(sidebarTitle.getTitle());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The add row opens the create-group dialog with no follow-up callback. Header
                    // rows ignore taps, and every other row loads its view.
                    if (sidebarTitle.getType() == SidebarTitle.SidebarType.ADD_NEW_GROUP) {
                        createNewGroup(null);
                    } else {
                        if (sidebarTitle.getType() != SidebarTitle.SidebarType.HEADER) {
                            sidebarClick(sidebarTitle);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            return (sidebarTitles.get(position).getType() == SidebarTitle.SidebarType.HEADER) ? 0 : (sidebarTitles.get(position).getType() == SidebarTitle.SidebarType.ADD_NEW_GROUP) ? 1 : 2;
        }

        @Override
        public int getItemCount() {
            return sidebarTitles.size();
        }

        final class ListItemViewHolder extends RecyclerView.ViewHolder {
            final TextView title;

            ListItemViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.txtSubheading);
            }
        }
    }

    /**
     * Binds wordsCache entries as swipe rows with Add and Delete actions behind the surface. In
     * selection mode each row also shows a check box tied to selectedItems.
     */
    public class WordLibraryAdapter extends RecyclerView.Adapter<WordLibraryAdapter.ListItemViewHolder> {

        @Override
        public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ListItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_dictionary, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final ListItemViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
            final SavedWord data = wordsCache.get(position);

            // The headword line is HTML: the simplified and traditional forms in two colors, with
            // the pinyin in bold.
            viewHolder.chinese.setText(GeneralUtils.fromHtml(String.format("<font color=\"#0b5a97\">%s</font> <font color=\"#BF2E00\">(%s)</font> <b>%s</b>", data.getSimplified(), data.getTraditional(), data.getPinyin())));
            viewHolder.english.setText(GeneralUtils.fromHtml(GeneralUtils.replaceSplitterWithNumbers(data.getEnglish())));
            viewHolder.swipeLayout.setClickToClose(true);

            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
            viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.swipeLayout.findViewById(R.id.bottom_wrapper));

            viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveWord(data);
                }
            });

            viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time because earlier removals shift rows
                    // without rebinding them, which would leave the bound position stale.
                    deleteWord(data, viewHolder.getAdapterPosition());
                }
            });

            viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside selection mode a tap opens the word through WordViewActivity's
                    // static setters. Inside it the tap toggles the check box, whose listener then
                    // updates selectedItems.
                    if (!isSelecting) {
                        WordViewActivity.setCurrentWord(wordsCache.get(viewHolder.getAdapterPosition()));
                        WordViewActivity.setShouldHideViews(false);

                        Intent intent = new Intent(getActivity(), WordViewActivity.class);
                        startActivity(intent);
                    } else {
                        viewHolder.chkSelect.setChecked(!viewHolder.chkSelect.isChecked());
                    }
                }
            });

            if (isSelecting) {
                // The listener is cleared before setChecked, so that restoring a recycled row's
                // state does not fire the previous word's listener and change selectedItems.
                viewHolder.chkSelect.setOnCheckedChangeListener(null);
                viewHolder.chkSelect.setChecked(selectedItems.contains(data));
                viewHolder.selectionLayout.setVisibility(View.VISIBLE);
                viewHolder.chkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            selectedItems.add(data);
                        } else {
                            selectedItems.remove(data);
                        }
                    }
                });
            } else {
                viewHolder.selectionLayout.setVisibility(View.GONE);
                viewHolder.chkSelect.setOnCheckedChangeListener(null);
                viewHolder.chkSelect.setChecked(false);
            }
        }

        @Override
        public int getItemCount() {
            return wordsCache.size();
        }

        final class ListItemViewHolder extends RecyclerView.ViewHolder {
            final SwipeLayout swipeLayout;
            final TextView chinese;
            final TextView english;
            final LinearLayout selectionLayout;
            final CheckBox chkSelect;
            final Button btnDelete;
            final Button btnAdd;

            ListItemViewHolder(View itemView) {
                super(itemView);
                this.swipeLayout = itemView.findViewById(R.id.swipe);
                this.chinese = itemView.findViewById(R.id.chinese);
                this.english = itemView.findViewById(R.id.english);
                this.selectionLayout = itemView.findViewById(R.id.selectionLayout);
                this.chkSelect = itemView.findViewById(R.id.chkSelect);
                this.btnDelete = itemView.findViewById(R.id.btnDelete);
                this.btnAdd = itemView.findViewById(R.id.btnAdd);
            }
        }
    }
}
