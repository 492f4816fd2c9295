/*
 * Displays one article received as a Parcelable extra and lets the user flip the title language,
 * bookmark it, switch the content between simplified and traditional script, and look up selected
 * Chinese text. Selection changes go to lookUp, which searches the dictionary through
 * DatabaseUtils and opens WordViewActivity directly for one match or through a ListDialog for
 * several. The audio buttons start MediaService with an Intent whose action is an EVENT name, and
 * PlayerEvent and PlayingEvent messages for this article update the play button and status label.
 * EventBus registration lasts from onResume to onPause, so these events reach the screen only
 * while it is resumed.
 */
package uk.co.syvovel.thechairmansbao.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import uk.co.syvovel.thechairmansbao.Database.Dictionary.DatabaseUtils;
import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Dialogs.ListDialog;
import uk.co.syvovel.thechairmansbao.Other.Custom.SelectionChangeTextView;
import uk.co.syvovel.thechairmansbao.Other.Services.MediaService;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

/**
 * Shows one article passed in as the "ARTICLE" extra. Selecting Chinese text in the content looks
 * it up in the dictionary, and the audio controls drive MediaService.
 */
public class BlogViewActivity extends AppCompatActivity {

    private ArticleCache article;
    private SelectionChangeTextView txtContent;
    private TextView txtAudioStatus;
    private ImageButton btnPlayPause;
    /**
     * Starts as STOPPED, so the first play press sends ACTION_PLAY; only showAudioStatus changes
     * it afterwards.
     */
    private MediaService.STATUS audioStatus = MediaService.STATUS.STATUS_STOPPED;
    /**
     * False means simplified content is shown; the btnTraditional button flips it and redraws
     * through showContent.
     */
    private boolean showTraditional = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_view);
        Log.d("BlogViewActivity", getIntent().getStringExtra("DETAILS"));
        // Every later step dereferences article, so the "ARTICLE" extra must be present; without
        // it, getCurrentTitle fails straight away.
        article = getIntent().getParcelableExtra("ARTICLE");

        final TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(article.getCurrentTitle());
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this activity's in-memory copy changes; nothing is saved here, and
                // getCurrentTitle then returns the simplified or English title.
                article.setTitle_is_chinese(!article.isTitle_is_chinese());
                txtTitle.setText(article.getCurrentTitle());
            }
        });
        ((TextView) findViewById(R.id.txtDate)).setText(String.format("%s %s", article.getDate_day(), article.getDate_short_month()));
        ((TextView) findViewById(R.id.txtHsk)).setText(String.format("HSK %s", article.getHsk_level()));

        final ImageButton btnBookmark = findViewById(R.id.btnBookmark);
        // A red star means the Sugar query found at least one BookmarkedArticles row with this
        // article's uid.
        btnBookmark.setImageResource(BookmarkedArticles.find(BookmarkedArticles.class, "uid = ?", article.getUid()).size() > 0 ? R.mipmap.article_star_red : R.mipmap.article_star_blank);
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon follows the boolean that bookmarkArticle returns: true shows the red
                // star, false the blank one.
                btnBookmark.setImageResource(GeneralUtils.bookmarkArticle(article) ? R.mipmap.article_star_red : R.mipmap.article_star_blank);
            }
        });

        findViewById(R.id.btnTraditional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTraditional = !showTraditional;
                showContent();
            }
        });

        txtContent = findViewById(R.id.txtContent);
        txtContent.setSelectionChangeListener(new SelectionChangeTextView.SelectionChangeCallback() {
            @Override
            public void onSelectionChange(int selStart, int selEnd, boolean shouldChangeColour) {
                // Only the selection bounds are used; the colour flag is ignored.
                lookUp(selStart, selEnd);
            }
        });
        // The first draw uses simplified content, because showTraditional starts false.
        showContent();

        // Audio is part of the article, so it is offered only where the content may be read.
        findViewById(R.id.audioControls).setVisibility(article.hasAudio() && GeneralUtils.canViewArticle(article.getCategories()) ? View.VISIBLE : View.GONE);
        txtAudioStatus = findViewById(R.id.txtAudioStatus);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play starts the audio; once started, ACTION_PAUSE toggles between paused and
                // playing.
                sendAudioAction(audioStatus == MediaService.STATUS.STATUS_STOPPED ? MediaService.EVENT.ACTION_PLAY : MediaService.EVENT.ACTION_PAUSE);
            }
        });
        findViewById(R.id.btnRewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAudioAction(MediaService.EVENT.ACTION_REWIND);
            }
        });
        findViewById(R.id.btnFastForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAudioAction(MediaService.EVENT.ACTION_FAST_FORWARD);
            }
        });
        findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAudioAction(MediaService.EVENT.ACTION_STOP);
            }
        });
    }

    /**
     * Subscribers see every article; others only what canViewArticle allows.
     */
    private void showContent() {
        if (GeneralUtils.canViewArticle(article.getCategories())) {
            // The chosen script's HTML is turned into a SpannableString so removeUnderlines can
            // work on its spans, and it is given status_bar_colour.
            txtContent.setText(GeneralUtils.removeUnderlines(new SpannableString(GeneralUtils.fromHtml(showTraditional ? article.getContent_traditional() : article.getContent_simplified())), GeneralUtils.getColor(R.color.status_bar_colour)));
        } else {
            // For a locked article, this English notice replaces the content, so any later
            // selection is made in this text.
            txtContent.setText("This article is for subscribers only. Subscribe to read it.");
        }
    }

    /**
     * A selection dragged backwards ends before it starts, and none at all is -1.
     */
    private void lookUp(int selStart, int selEnd) {
        // A backwards drag from 7 to 3 gives selStart 7 and selEnd 3, which become start 3 and end
        // 7, so subSequence always receives start no greater than end.
        final int start = Math.min(selStart, selEnd);
        final int end = Math.max(selStart, selEnd);

        // With no selection both bounds are -1, so the guard yields an empty string instead of
        // calling subSequence with a negative index, which would throw.
        String selected = start < 0 ? "" : txtContent.getText().subSequence(start, end).toString();

        // Empty or non-Chinese selections end here with no search and no message.
        if (GeneralUtils.containsChineseText(selected)) {
            // The search runs on simplified forms even while traditional content is shown, and its
            // results come back in onFinished.
            new DatabaseUtils().getWordsSimplified(selected, new DatabaseUtils.SavedWordSearch() {
                @Override
                public void onFinished(final ArrayList<SavedWord> words) {
                    if (words.isEmpty()) {
                        Toast.makeText(BlogViewActivity.this, "Word not found in the dictionary", Toast.LENGTH_SHORT).show();
                    } else if (words.size() == 1) {
                        // The normalised bounds go with the word so that openWord can cut the
                        // surrounding sentence out of the shown text.
                        openWord(words.get(0), start, end);
                    } else {
                        ArrayList<String> titles = new ArrayList<>();
                        for (SavedWord word : words) {
                            // Each label reads "pinyin english", and labels are added in the order
                            // of words, so a radio index points straight at the matching word.
                            titles.add(String.format("%s %s", word.getPinyin(), word.getEnglish()));
                        }
                        new ListDialog(BlogViewActivity.this, "Choose a meaning", "Open").showDialog(0, titles, new ListDialog.DialogCallback() {
                            @Override
                            public void onSelection(int radioSelection, ArrayList<Boolean> checkBoxStatuses) {
                                // radioSelection indexes words directly, relying on the one-to-one
                                // order built above.
                                openWord(words.get(radioSelection), start, end);
                            }
                        });
                    }
                }
            });
        }
    }

    private void openWord(SavedWord word, int selStart, int selEnd) {
        // The sentence is taken from the text as currently displayed, so it is in traditional
        // script when that toggle is on.
        word.setOriginal_sentence(GeneralUtils.getOriginalSentence(selStart, selEnd, txtContent.getText().toString()));
        // The post id ties the saved word to this article's uid.
        word.setPost_id(article.getUid());
        // WordViewActivity reads the word and the hide flag from static setters rather than Intent
        // extras, so both must be set before startActivity.
        WordViewActivity.setCurrentWord(word);
        WordViewActivity.setShouldHideViews(true);
        startActivity(new Intent(this, WordViewActivity.class));
    }

    private void sendAudioAction(MediaService.EVENT event) {
        Intent intent = new Intent(this, MediaService.class);
        // The action string is the enum constant's name, for example "ACTION_REWIND", and this
        // article goes with it as the "article" extra.
        intent.setAction(event.name());
        intent.putExtra("article", article);
        startService(intent);
    }

    private void showAudioStatus(MediaService.STATUS status) {
        // Remembering the status lets the next play press choose between ACTION_PLAY (when
        // STOPPED) and ACTION_PAUSE.
        audioStatus = status;
        btnPlayPause.setImageResource(status == MediaService.STATUS.STATUS_PLAYING ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        // Any status other than PLAYING or PAUSED, including STOPPED, is shown as "Stopped".
        txtAudioStatus.setText(status == MediaService.STATUS.STATUS_PLAYING ? "Playing" : status == MediaService.STATUS.STATUS_PAUSED ? "Paused" : "Stopped");
    }

    /**
     * Commands travel on the same event class with no status; those and other articles' statuses
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerEvent(MediaService.PlayerEvent event) {
        // The uid comparison calls equals on this article's uid, so that uid must be non-null.
        if (event.status != null && event.current_article != null && article.getUid().equals(event.current_article.getUid())) {
            showAudioStatus(event.status);
        }
    }

    /**
     * The service's answer to the query posted in onResume; the query itself has no article.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayingEvent(MediaService.PlayingEvent event) {
        if (event.current_article != null && article.getUid().equals(event.current_article.getUid())) {
            // An answer with isPlaying false is shown as Paused and sets audioStatus to PAUSED, so
            // the next play press sends ACTION_PAUSE, not ACTION_PLAY.
            showAudioStatus(event.isPlaying ? MediaService.STATUS.STATUS_PLAYING : MediaService.STATUS.STATUS_PAUSED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering before posting the query means this activity is already subscribed when an
        // answer is delivered, even if the answer comes back during the post call.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new MediaService.PlayingEvent());
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the register in onResume; EventBus throws if an object
        // that is still registered is registered again on the next resume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }
}
