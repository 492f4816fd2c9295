/*
 * Hosts the app's sections as fragments in one frame and switches between them from a drawer menu
 * that opens from the end edge. changeView builds the fragment for a VIEW_NAME and stores it in
 * the static currentFragment. It also adjusts the toolbar's word library icons and commits the
 * swap on a Handler delay. The drawer buttons, the back key and the launching intent all go
 * through changeView. Each drawer button checks currentFragment's type first, so a section already
 * on screen is not rebuilt. onCreate also asks once whether push notifications are wanted and
 * keeps the answer in shared preferences.
 */
package uk.co.syvovel.thechairmansbao.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import rebus.permissionutils.PermissionManager;
import uk.co.syvovel.thechairmansbao.Fragments.ArticleArchiveFragment;
import uk.co.syvovel.thechairmansbao.Fragments.BookmarksFragment;
import uk.co.syvovel.thechairmansbao.Fragments.ContactusFragment;
import uk.co.syvovel.thechairmansbao.Fragments.EditAccountFragment;
import uk.co.syvovel.thechairmansbao.Fragments.FeedbackFragment;
import uk.co.syvovel.thechairmansbao.Fragments.HomeFragment;
import uk.co.syvovel.thechairmansbao.Fragments.ShareFragment;
import uk.co.syvovel.thechairmansbao.Fragments.WordLibraryFragment;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class MainActivity extends AppCompatActivity
{
    public Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private LinearLayout sidemenu;
    private LinearLayout word_library_icons;
    private ImageButton btnHome;
    private ImageButton btnFlashcards;
    private ImageButton btnWordBank;
    private ImageButton btnDictionary;
    private ImageButton btnProfile;
    private ImageButton btnShare;
    private ImageButton btnFeedback;
    private ImageButton btnBookmarks;
    private ImageButton btnContactUs;
    private ImageButton btnExit;
    /**
     * Static, so it is shared by every instance and outlives the activity. Within this class it is
     * set only in changeView. The drawer listeners and onBackPressed read it to tell which section
     * is showing.
     */
    public static Fragment currentFragment;
    private ImageButton btnSync;

    /**
     * Each constant picks one fragment class in changeView's switch; the drawer buttons, the back
     * key and the intent extra choose among them.
     */
    public enum VIEW_NAME
    {
        HOME,
        MY_ACCOUNT,
        WORD_LIBRARY,
        ARTICLE_ARCHIVE,
        BOOKMARKS,
        SHARE,
        FEEDBACK,
        CONTACTUS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // While this activity is in front, the volume keys adjust the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Both buttons come from the activity layout, not the drawer. They must be found before
        // changeView runs at the end of onCreate, because changeView sets their visibility.
        btnSync = findViewById(R.id.wl_sync_icon);
        btnFlashcards = findViewById(R.id.flashcardsButton);
        // TOOLBAR
        toolbar = findViewById(R.id.toolbar);
        // An empty title keeps the toolbar from showing the activity label.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitleTextColor(Color.BLACK);

        // Colouring the status bar needs API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be added
        // and translucent status cleared for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(GeneralUtils.getColor(R.color.status_bar_colour));
        }

        // PUSH NOTIFICATIONS
        final SharedPreferences prefs = getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);
        // tcb_push_answered stays false until the user picks Yes or No, so the prompt comes back
        // on every launch until then.
        if (!prefs.getBoolean("tcb_push_answered", false))
        {
            // Both choices write tcb_push_answered as true; only the tcb_push_enabled value
            // differs between them.
            final SharedPreferences.Editor editor = getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE).edit();

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                                editor.putBoolean("tcb_push_enabled", true).apply();
                                editor.putBoolean("tcb_push_answered", true).apply();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                                editor.putBoolean("tcb_push_enabled", false).apply();
                                editor.putBoolean("tcb_push_answered", true).apply();
                            break;
                    }
                }
            };

            // setCancelable(false) stops back or an outside tap from closing the prompt, because
            // that would leave the question unanswered.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Allow Push Notifications")
                    .setMessage("Do you want to receive push notifications about the latest TCB content?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .setCancelable(false)
                    .show();
        }

        // SIDE MENU
        sideMenuListener();

        // sideMenuListener runs before this assignment. Its listeners read drawerLayout only when
        // clicked, and by then it is set.
        drawerLayout = findViewById(R.id.drawer);

        // This must be found before the changeView call below, which sets its visibility.
        word_library_icons = findViewById(R.id.word_library_icons);

        ImageButton menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // hide keyboard
                try
                {
                    // getCurrentFocus() is null when no view has focus. The resulting exception is
                    // caught so the drawer still toggles.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (drawerLayout.isDrawerOpen(Gravity.END))
                {
                    drawerLayout.closeDrawer(Gravity.END);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        // Only an extra "fragment" equal to "library" opens the word library. Any other or missing
        // value falls back to home with a forced refresh, which also makes changeView commit after
        // 0 ms instead of 200 ms.
        if (getIntent().getExtras() != null && getIntent().hasExtra("fragment") && getIntent().getStringExtra("fragment") != null && getIntent().getStringExtra("fragment").equals("library"))
        {
            changeView(VIEW_NAME.WORD_LIBRARY, false);
        }
        else
        {
            changeView(VIEW_NAME.HOME, true);
        }

        // mark that MainActivity was created
        getIntent().setAction("Created");
    }

    /**
     * Public entry point that opens the drawer the same way the menu button does.
     */
    public void openDrawer()
    {
        drawerLayout.openDrawer(Gravity.END);
    }

    /**
     * Rebuilds the drawer's contents: it removes the old children and inflates layout_sidemenu
     * into the drawer with no parent. InflateParams suppresses the lint warning for that null
     * parent. sideMenuListener must then run again, because the button fields and their listeners
     * still point at the discarded views.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        sidemenu.removeAllViews();
        sidemenu.refreshDrawableState();
        sidemenu.invalidate();

        sidemenu.addView(LayoutInflater.from(this).inflate(R.layout.layout_sidemenu, null));
        sidemenu.refreshDrawableState();
        sideMenuListener();
    }

    /**
     * Looks up the drawer and its nine buttons, stores them in fields and attaches the click
     * listeners. It is called from onCreate and again after each re-inflation in
     * onConfigurationChanged.
     */
    private void sideMenuListener()
    {
        sidemenu = findViewById(R.id.sidemenu);

        btnHome = sidemenu.findViewById(R.id.btnHome);
        btnWordBank = sidemenu.findViewById(R.id.btnWordBank);
        btnDictionary = sidemenu.findViewById(R.id.btnDictionary);
        btnProfile = sidemenu.findViewById(R.id.btnProfile);
        btnShare = sidemenu.findViewById(R.id.btnShare);
        btnFeedback = sidemenu.findViewById(R.id.btnFeedback);
        btnBookmarks = sidemenu.findViewById(R.id.btnBookmarks);
        btnContactUs = sidemenu.findViewById(R.id.btnContactUs);
        btnExit = sidemenu.findViewById(R.id.btnExit);

        // Every section button follows the same steps: clear the highlights, close the drawer, and
        // call changeView only when currentFragment is not already that section's class. Tapping
        // the current section therefore just closes the menu.
        btnHome.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof HomeFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.HOME, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        btnWordBank.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof WordLibraryFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.WORD_LIBRARY, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        // btnDictionary leads to ARTICLE_ARCHIVE.
        btnDictionary.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof ArticleArchiveFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.ARTICLE_ARCHIVE, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof EditAccountFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.MY_ACCOUNT, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        btnFeedback.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof FeedbackFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.FEEDBACK, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        btnBookmarks.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof BookmarksFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.BOOKMARKS, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        btnContactUs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof ContactusFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.CONTACTUS, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();

                if(!(currentFragment instanceof ShareFragment))
                {
                    drawerLayout.closeDrawer(sidemenu);

                    changeView(VIEW_NAME.SHARE, false);
                }
                else
                {
                    drawerLayout.closeDrawer(sidemenu);
                }
            }
        });

        // Exit clears selection, closes the drawer and leaves through the quit confirmation.
        btnExit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetButtons();
                drawerLayout.closeDrawer(sidemenu);
                confirmQuit();
            }
        });
    }

    /**
     * Clears the selected state of all nine drawer buttons.
     */
    private void resetButtons()
    {
        btnHome.setSelected(false);
        btnWordBank.setSelected(false);
        btnDictionary.setSelected(false);
        btnProfile.setSelected(false);
        btnShare.setSelected(false);
        btnFeedback.setSelected(false);
        btnBookmarks.setSelected(false);
        btnContactUs.setSelected(false);
        btnExit.setSelected(false);
    }

    /**
     * Builds a new fragment on every call, even for the section already shown; the drawer
     * listeners guard against that with instanceof checks. forceHomeRefresh goes to
     * HomeFragment.shouldRefresh and also sets the commit delay: true commits after 0 ms, false
     * after 200 ms.
     */
    public void changeView(VIEW_NAME view_name, boolean forceHomeRefresh)
    {
        // Both toolbar extras are hidden first, so only the WORD_LIBRARY case has to show
        // word_library_icons again.
        word_library_icons.setVisibility(View.GONE);
        btnSync.setVisibility(View.GONE);

        switch (view_name)
        {
            case HOME:
                currentFragment = new HomeFragment();
                ((HomeFragment) currentFragment).shouldRefresh = forceHomeRefresh;
                word_library_icons.setVisibility(View.GONE);
                break;
            case MY_ACCOUNT:
                currentFragment = new EditAccountFragment();
                word_library_icons.setVisibility(View.GONE);
                break;
            case WORD_LIBRARY:
                currentFragment = new WordLibraryFragment();
                // The flashcards button is hidden while the library's icons are shown.
                btnFlashcards.setVisibility(View.GONE);
                word_library_icons.setVisibility(View.VISIBLE);
                break;
            case ARTICLE_ARCHIVE:
                currentFragment = new ArticleArchiveFragment();
                word_library_icons.setVisibility(View.GONE);
                break;
            case BOOKMARKS:
                currentFragment = new BookmarksFragment();
                word_library_icons.setVisibility(View.GONE);
                break;
            case SHARE:
                currentFragment = new ShareFragment();
                word_library_icons.setVisibility(View.GONE);
                break;
            case FEEDBACK:
                currentFragment = new FeedbackFragment();
                word_library_icons.setVisibility(View.GONE);
                break;
            case CONTACTUS:
                currentFragment = new ContactusFragment();
                word_library_icons.setVisibility(View.GONE);
                break;
        }

        // Asks the framework to rebuild the options menu for the new section.
        invalidateOptionsMenu();

        // The runnable reads the static currentFragment when it fires, not when it was posted. Two
        // calls within 200 ms therefore both commit whichever fragment was set last.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentFragment != null)
                {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // replace removes any fragment already in R.id.frame, so one section is
                    // attached at a time.
                    fragmentTransaction.replace(R.id.frame, currentFragment, currentFragment.getTag());
                    fragmentTransaction.commit();
                }
            }
        }, forceHomeRefresh ? 0 : 200);
    }

    /**
     * Back closes an open drawer first. On home it asks before quitting. From any
     * other section it returns to home instead of leaving the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(sidemenu))
        {
            drawerLayout.closeDrawer(sidemenu);

        }
        else
        {
            if (currentFragment != null && currentFragment instanceof HomeFragment)
            {
                confirmQuit();
            }
            else
            {
                // Highlights are cleared before going back to home.
                resetButtons();

                changeView(VIEW_NAME.HOME, false);
            }
        }
    }

    /**
     * Results of the permission requests made through this activity (the word library's) go on to
     * PermissionManager, which holds their callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handleResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks before leaving the app; Yes finishes the activity.
     */
    private void confirmQuit()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // do nothing
                        break;
                }
            }
        };

        // This dialog is left cancelable, so back or an outside tap dismisses it just as No does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Quit " + getResources().getString(R.string.app_name))
                .setMessage("Are you sure? Any unsaved progress will be removed")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener);

        builder.show();
    }
}
