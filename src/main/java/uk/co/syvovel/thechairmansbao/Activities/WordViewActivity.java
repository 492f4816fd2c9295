/*
 * Shows one word held in the static currentWord: its characters, pinyin, English, HSK level,
 * source sentence and notes. setCurrentWord, and optionally setShouldHideViews, must be called
 * before the activity starts, because onCreate reads currentWord at once through initViews and
 * then initContent. From here the user can save the word, hear it through a TextToSpeechEngine
 * created on first use, or fetch and open the article it came from. Edited notes are written back
 * when the activity is destroyed, unless shouldHideViews is set.
 */
package uk.co.syvovel.thechairmansbao.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.GetSingleArticle;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PutWord;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;
import uk.co.syvovel.thechairmansbao.Utils.TextToSpeechEngine;

public class WordViewActivity extends AppCompatActivity
{
    /**
     * Static, so it outlives the activity and is shared by all instances. The setter stores a new
     * SavedWord built from its argument, with its Sugar id, so saving notes updates the stored word.
     */
    private static SavedWord currentWord;
    private Button btnOriginalArticle;
    private ImageButton btnAddWord;
    private ImageButton btnPause;
    private TextToSpeechEngine ttsEngine;
    private TextView txtSimplified;
    private TextView txtTraditional;
    private TextView txtPinyin;
    private TextView txtEnglish;
    private TextView txtHsk;
    private TextView txtOriginalSentence;
    private TextView txtOriginalSentenceTitle;
    private EditText txtNotes;
    private TextView txtNotesTitle;
    /**
     * Static like currentWord, so a value set for one launch stays for later launches until it is
     * set again. When true, it hides the notes, the sentence and the article button, and onDestroy
     * skips saving notes.
     */
    private static boolean shouldHideViews;

    public static void setCurrentWord(SavedWord savedWord)
    {
        WordViewActivity.currentWord = new SavedWord(savedWord);
        WordViewActivity.currentWord.setId(savedWord.getId());
    }
    public static void setShouldHideViews(boolean shouldHideViews)
    {
        WordViewActivity.shouldHideViews = shouldHideViews;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_view);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(GeneralUtils.getColor(R.color.status_bar_colour));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null once setSupportActionBar has run. The up arrow it shows
        // finishes the activity through the navigation listener below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // initViews must come first, because initContent writes into the fields it assigns.
        initViews();
        initContent();
    }


    @SuppressLint("SetTextI18n")
    private void initContent()
    {
        txtSimplified.setText(currentWord.getSimplified());
        txtTraditional.setText(currentWord.getTraditional());
        txtPinyin.setText(currentWord.getPinyin());
        txtEnglish.setText(currentWord.getEnglish());
        txtNotes.setText(currentWord.getNotes());

        // A null, empty or "0" level shows HSK UNLISTED; a level of "3" shows HSK 3.
        if(currentWord.getHsk_level() != null && !currentWord.getHsk_level().equals("") && !currentWord.getHsk_level().equals("0"))
        {
            txtHsk.setText(String.format("HSK %s", currentWord.getHsk_level()));
        }
        else
        {
            txtHsk.setText("HSK UNLISTED");
        }

        txtOriginalSentence.setText(currentWord.getOriginal_sentence());

        // Hiding happens after the texts are set, so the hidden views still hold the word's data.
        if(shouldHideViews)
        {
            txtNotes.setVisibility(View.GONE);
            txtNotesTitle.setVisibility(View.GONE);
            btnOriginalArticle.setVisibility(View.GONE);
            txtOriginalSentence.setVisibility(View.GONE);
            txtOriginalSentenceTitle.setVisibility(View.GONE);
        }
    }

    private void initViews()
    {
        txtSimplified = findViewById(R.id.txtSimplified);
        txtTraditional = findViewById(R.id.txtTraditional);
        txtPinyin = findViewById(R.id.txtPinyin);
        txtEnglish = findViewById(R.id.txtEnglish);
        txtHsk = findViewById(R.id.txtHsk);
        txtOriginalSentence = findViewById(R.id.txtOriginalArticleSentence);
        txtOriginalSentenceTitle = findViewById(R.id.txtLabelSentence);
        txtNotes = findViewById(R.id.txtNotes);
        txtNotesTitle = findViewById(R.id.txtLabelNotes);
        btnOriginalArticle = findViewById(R.id.btnOriginalArticle);
        btnAddWord = findViewById(R.id.add_word);
        btnPause = findViewById(R.id.btnPause);
        final ImageButton btnSpeaker = findViewById(R.id.btnSpeaker);


        // A word without a post id has no source article to fetch, so the button is hidden.
        if (currentWord.getPost_id() == null || (currentWord.getPost_id() != null && currentWord.getPost_id().equals("")))
        {
            btnOriginalArticle.setVisibility(View.GONE);
        }

        // Saved status is matched on simplified, pinyin and English together. The same characters
        // with a different pinyin or English count as unsaved.
        if(GeneralUtils.isWordSaved(currentWord.getSimplified(), currentWord.getPinyin(), currentWord.getEnglish()))
        {
            btnAddWord.setVisibility(View.GONE);
        }
        else
        {
            btnAddWord.setVisibility(View.VISIBLE);
        }

        btnAddWord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves a fresh copy rather than currentWord itself. The button is then hidden, so
                // the word cannot be added twice from this screen.
                GeneralUtils.saveWord(new SavedWord(currentWord));
                Toast.makeText(WordViewActivity.this, "Word saved!", Toast.LENGTH_SHORT).show();
                btnAddWord.setVisibility(View.GONE);
            }
        });

        btnSpeaker.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // ttsSpeak returns the engine, so this listener is attached after speaking has
                // been requested. Start, done and error all leave the speaker button showing and
                // the pause button hidden.
                ttsSpeak(currentWord.getSimplified()).setProgressListener(new TextToSpeechEngine.ProgressListener()
                {
                    @Override
                    public void onStart()
                    {
                        btnPause.setVisibility(View.GONE);
                        btnSpeaker.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDone()
                    {
                        btnPause.setVisibility(View.GONE);
                        btnSpeaker.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(String error)
                    {
                        btnPause.setVisibility(View.GONE);
                        btnSpeaker.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        btnOriginalArticle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An indeterminate dialog stays up until the article fetch reports back.
                final ProgressDialog progress = ProgressDialog.show(WordViewActivity.this, "", "Loading article...", true);
                new GetSingleArticle().getArticle(currentWord.getPost_id(), new GetSingleArticle.ArticleCallback()
                {
                    @Override
                    public void onFinished(boolean successful, ArticleCache article)
                    {
                        // Only the dismissal is posted to the UI thread; the rest of this method
                        // runs on whatever thread delivers the callback.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                progress.dismiss();
                            }
                        });

                        if (successful)
                        {
                            Intent intent = new Intent(WordViewActivity.this, BlogViewActivity.class);
                            // DETAILS carries a text description of where the user came from,
                            // including the post id. ARTICLE carries a copy of the fetched
                            // ArticleCache.
                            intent.putExtra("DETAILS", String.format("previousActivity : WordViewActivity | additionalDetails : Article_id = %s", currentWord.getPost_id()));
                            intent.putExtra("ARTICLE", new ArticleCache(article));
                            startActivity(intent);
                        }
                        else
                        {
                            // Any failed fetch is reported as a no-connection dialog.
                            GeneralUtils.showNoConnectionDialog(WordViewActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves only when the edited text differs from the stored notes. Null stored notes count as
     * empty. The change is saved locally first, then sent with PutWord; the send's result is
     * ignored.
     */
    private void saveNotes()
    {
        String newNotes = txtNotes.getText().toString();
        // Traced cases: stored null and edited "" skips; stored null and edited "abc" saves;
        // stored "abc" and edited "abc" skips; stored "abc" and edited "" saves an empty note.
        if(currentWord != null && (currentWord.getNotes() != null || !newNotes.isEmpty()) && !newNotes.equals(currentWord.getNotes()))
        {
            currentWord.setNotes(newNotes);
            currentWord.save();
            new PutWord().putWord(new SavedWord(currentWord), new DefaultCallback()
            {
                @Override
                public void onFinished(boolean successful, String message)
                {
                    // do nothing
                }
            });
        }
    }

    @Override
    protected void onPause()
    {
        // Stops speech when the screen leaves the foreground. The engine field is not cleared, so
        // the next tap goes through ttsSpeak's existing-engine branch.
        if(ttsEngine != null)
        {
            ttsEngine.shutdown();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if(ttsEngine != null)
        {
            ttsEngine.shutdown();
        }

        // hide keyboard
        try
        {
            // getCurrentFocus() can be null here. The catch stops that from skipping the notes
            // save and super.onDestroy below.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // When the notes views are hidden the text was never editable, so nothing is saved.
        if(!shouldHideViews)
        {
            saveNotes();
        }

        super.onDestroy();
    }



    /**
     * Keeps one engine per activity. A word still playing is stopped with shutdown before the new
     * request, and the first call creates the engine bound to this activity.
     */
    private TextToSpeechEngine ttsSpeak(String word)
    {
        if(ttsEngine != null)
        {
            if(ttsEngine.isPlaying())
            {
                ttsEngine.shutdown();
                ttsEngine.speak(word);
                return ttsEngine;
            }
            else
            {
                ttsEngine.speak(word);
                return ttsEngine;
            }
        }
        else
        {
            ttsEngine = new TextToSpeechEngine(this);
            ttsEngine.speak(word);
            return ttsEngine;
        }
    }
}
