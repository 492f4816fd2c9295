/*
 * Runs one flashcard review round over the saved words that setSavedWords stored in a static field
 * before the screen opens. onCreate turns each word into three cards, one per TYPE, shuffles them
 * and calls setContent. setContent shows one face of the current card and rebinds the buttons to
 * it; thumbs up or down records the answer and advances. Past the last card it shows the score and
 * calls calculateScores, which adjusts each word's per-type counters, saves them and sends them
 * and the round total to the server.
 */
package uk.co.syvovel.thechairmansbao.Activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Datatypes.FlashcardWord;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.R;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PostScore;
import uk.co.syvovel.thechairmansbao.Sync.SyncClasses.PutWord;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;
import uk.co.syvovel.thechairmansbao.Utils.TextToSpeechEngine;

public class FlashcardsActivity extends AppCompatActivity {

    private static final String TAG = "FlashcardsActivity";

    /**
     * Created on the first speaker tap by ttsSpeak, and shut down in onPause and onDestroy.
     */
    private TextToSpeechEngine ttsEngine;

    /**
     * Static, so the list set by setSavedWords before launch is there when onCreate runs.
     * calculateScores later updates and saves these same SavedWord objects.
     */
    private static List<SavedWord> savedWords = new ArrayList<>();
    /**
     * Three cards per saved word, in shuffled order; for example, 4 saved words give 12 cards.
     */
    private final List<FlashcardWord> flashcardWords = new ArrayList<>();
    /**
     * Starts at -1 because setContent increments before reading, so the first call shows card 0.
     */
    private int flashcardIndex = -1;
    /**
     * Count of thumbs-up answers this round, shown over the card count at the end.
     */
    private int score = 0;

    private TextView txtSimplified;
    private TextView txtTraditional;
    private TextView txtPinyin;
    private TextView txtEnglish;
    private TextView txtHsk;
    private TextView txtScore;
    private ImageButton btnReveal;
    private ImageButton btnThumbsUp;
    private ImageButton btnSpeaker;
    private ImageButton btnThumbsDown;
    private Button btnOriginalSentence;

    private LinearLayout actionsLL;
    private LinearLayout wordLayout;
    private RelativeLayout scoreLayout;

    /**
     * Must be called before the activity starts; onCreate reads the list once to build the cards.
     */
    public static void setSavedWords(List<SavedWord> savedWords) {
        FlashcardsActivity.savedWords = savedWords;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcards);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Status bar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor needs Lollipop or later, hence the version guard.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(GeneralUtils.getColor(R.color.status_bar_colour));
        }

        this.txtSimplified = findViewById(R.id.txtSimplified);
        this.txtTraditional = findViewById(R.id.txtTraditional);
        this.txtPinyin = findViewById(R.id.txtPinyin);
        this.txtEnglish = findViewById(R.id.txtEnglish);
        this.txtHsk = findViewById(R.id.txtHsk);
        this.txtScore = findViewById(R.id.txtScore);
        this.btnReveal = findViewById(R.id.btnReveal);
        this.btnThumbsUp = findViewById(R.id.thumbsUp);
        this.btnSpeaker = findViewById(R.id.btnSpeaker);
        this.btnThumbsDown = findViewById(R.id.thumbsDown);
        this.btnOriginalSentence = findViewById(R.id.original_article_sentence);

        this.actionsLL = findViewById(R.id.actions_ll);
        this.wordLayout = findViewById(R.id.word_layout);
        this.scoreLayout = findViewById(R.id.score_layout);

        ImageButton btnExit = findViewById(R.id.btnExit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setTitleTextColor(Color.BLACK);

        // The up arrow and the exit button both just finish. A round left early never reaches
        // calculateScores, so no counters or score are saved or sent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Add all content to array
        for (SavedWord savedWord : savedWords) {
            // Each card carries one TYPE, which setContent uses to pick the face shown before
            // reveal.
            flashcardWords.add(savedWord.convertToFlashcardWord(TYPE.CHINESE));
            flashcardWords.add(savedWord.convertToFlashcardWord(TYPE.PINYIN));
            flashcardWords.add(savedWord.convertToFlashcardWord(TYPE.ENGLISH));
        }

        // Shuffled once, before the first card is drawn.
        shuffleArray();

        //Add content to layout
        setContent();

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Shuffles the cards; a draw that lands on the current slot is retried
    private void shuffleArray() {
        // Walks from the last slot down to slot 1, swapping with a random slot in 0..i. When the
        // draw equals i, the i++ cancels the loop's i-- so that slot is drawn again, and every
        // slot from the end down to 1 swaps with a strictly earlier one. Example with 3 cards: i=2
        // draws 2 and retries, then draws 0 and swaps slots 0 and 2; i=1 can then only draw 0.
        // Lists of 0 or 1 cards stay as they are.
        Random rnd = new Random();
        for (int i = flashcardWords.size() - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            if (i == index) {
                i++;
            } else {
                final FlashcardWord temp = flashcardWords.get(index);
                flashcardWords.set(index, flashcardWords.get(i));
                flashcardWords.set(i, temp);
            }
        }
    }

    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    private void setContent() {
        // Advances first, so each thumbs click moves on to the next card before anything is drawn.
        flashcardIndex++;
        //Check to see if at end of array:
        if (flashcardIndex >= flashcardWords.size()) {
            // Past the last card: a score of 7 over 12 cards shows "7/12". An empty list lands
            // here on the first call and shows "0/0".
            wordLayout.setVisibility(View.GONE);
            scoreLayout.setVisibility(View.VISIBLE);

            txtScore.setText(String.format("%d/%d", score, flashcardWords.size()));

            calculateScores();
        } else {
            // Final so the listeners below capture this card. They are rebound on every call, so
            // each click acts on the card currently shown.
            final FlashcardWord currentWord = flashcardWords.get(flashcardIndex);

            //Reset layout state
            actionsLL.setVisibility(View.GONE);
            // Hide every face and the answer controls, then show only the face that this card's
            // TYPE asks for.
            btnSpeaker.setVisibility(View.GONE);
            btnReveal.setVisibility(View.VISIBLE);

            txtPinyin.setVisibility(View.INVISIBLE);
            txtEnglish.setVisibility(View.INVISIBLE);
            txtSimplified.setVisibility(View.INVISIBLE);
            txtTraditional.setVisibility(View.INVISIBLE);

            // The sentence button appears only when the card has a non-empty original sentence.
            if (currentWord.getOriginal_sentence() != null && !currentWord.getOriginal_sentence().equals("")) {
                btnOriginalSentence.setVisibility(View.VISIBLE);
            } else {
                btnOriginalSentence.setVisibility(View.GONE);
            }

            //Show certain fields based on type of word
            if (currentWord.getType() == TYPE.CHINESE) {
                txtTraditional.setVisibility(View.VISIBLE);
                txtSimplified.setVisibility(View.VISIBLE);
            } else if (currentWord.getType() == TYPE.PINYIN) {
                txtPinyin.setVisibility(View.VISIBLE);
            } else if (currentWord.getType() == TYPE.ENGLISH) {
                txtEnglish.setVisibility(View.VISIBLE);
            }

            // All four texts are filled even while hidden, so reveal only has to change
            // visibility.
            txtSimplified.setText(currentWord.getSimplified());
            txtTraditional.setText(currentWord.getTraditional());
            txtPinyin.setText(currentWord.getPinyin());
            txtEnglish.setText(currentWord.getEnglish());

            // Null, empty and "0" all show "HSK UNLISTED"; "3" shows "HSK 3".
            if (currentWord.getHsk_level() == null || currentWord.getHsk_level().equals("") || currentWord.getHsk_level().equals("0")) {
                txtHsk.setText("HSK UNLISTED");
            } else {
                txtHsk.setText(String.format("HSK %s", currentWord.getHsk_level()));
            }

            btnThumbsUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Score is raised before setContent, so the end screen already counts this
                    // answer.
                    score++;
                    currentWord.setCorrect(true);
                    setContent();
                }
            });

            btnThumbsDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the card wrong without touching score. updateWordScore reads this flag
                    // to lower the matching counter.
                    currentWord.setCorrect(false);
                    setContent();
                }
            });

            btnOriginalSentence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(FlashcardsActivity.this)
                            .setTitle("Original Sentence")
                            .setMessage(currentWord.getOriginal_sentence())
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //Exiting...
                                }
                            })
                            .show();
                }
            });

            // Speaks the simplified form whatever the card's TYPE.
            btnSpeaker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ttsSpeak(currentWord.getSimplified());
                }
            });

            btnReveal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows every face regardless of TYPE, and swaps the reveal button for the
                    // actions row and speaker.
                    btnReveal.setVisibility(View.GONE);
                    actionsLL.setVisibility(View.VISIBLE);

                    txtPinyin.setVisibility(View.VISIBLE);
                    btnSpeaker.setVisibility(View.VISIBLE);
                    txtEnglish.setVisibility(View.VISIBLE);
                    txtSimplified.setVisibility(View.VISIBLE);
                    txtTraditional.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Which face a card shows before reveal. It also picks which of the three SavedWord counters
     * updateWordScore changes.
     */
    public enum TYPE {
        CHINESE,
        PINYIN,
        ENGLISH
    }

    /**
     * Runs when the last card is passed. Every saved word is updated first, then the card count
     * and thumbs-up count are posted, and the post's result is ignored.
     */
    private void calculateScores() {
        //Updates each word's scores and sends the total to the back end
        for (SavedWord word : savedWords) {
            updateWordScore(word);
        }
        new PostScore().postScore(flashcardWords.size(), score, new DefaultCallback() {
            @Override
            public void onFinished(boolean successful, String message) {

            }
        });
    }

    private void updateWordScore(SavedWord word) {
        // Marks the word attempted whether or not any card matched.
        word.setAttempted("true");

        // Cards are matched to the saved word by traditional text, so a word normally collects its
        // three cards, and each one adjusts the counter for its own TYPE.
        for (final FlashcardWord flashcardWord : flashcardWords) {
            if (flashcardWord.getTraditional().equals(word.getTraditional())) {
                try {
                    // Each counter is a numeric string kept within 0..3: a correct answer adds 1
                    // up to 3, a wrong one takes 1 down to 0. For example, Fpinyin "2" correct
                    // gives "3", "3" correct stays "3", and "0" wrong stays "0".
                    if (flashcardWord.isCorrect()) {
                        if (flashcardWord.getType() == TYPE.CHINESE && Integer.parseInt(word.getFchinese()) < 3) {
                            word.setFchinese(String.valueOf(Integer.parseInt(word.getFchinese()) + 1));
                        } else if (flashcardWord.getType() == TYPE.PINYIN && Integer.parseInt(word.getFpinyin()) < 3) {
                            word.setFpinyin(String.valueOf(Integer.parseInt(word.getFpinyin()) + 1));
                        } else if (flashcardWord.getType() == TYPE.ENGLISH && Integer.parseInt(word.getFeng()) < 3) {
                            word.setFeng(String.valueOf(Integer.parseInt(word.getFeng()) + 1));
                        }
                    } else {
                        if (flashcardWord.getType() == TYPE.CHINESE && Integer.parseInt(word.getFchinese()) > 0) {
                            word.setFchinese(String.valueOf(Integer.parseInt(word.getFchinese()) - 1));
                        } else if (flashcardWord.getType() == TYPE.PINYIN && Integer.parseInt(word.getFpinyin()) > 0) {
                            word.setFpinyin(String.valueOf(Integer.parseInt(word.getFpinyin()) - 1));
                        } else if (flashcardWord.getType() == TYPE.ENGLISH && Integer.parseInt(word.getFeng()) > 0) {
                            word.setFeng(String.valueOf(Integer.parseInt(word.getFeng()) - 1));
                        }
                    }
                } catch (NumberFormatException e) {
                    // A counter that is not a number is logged and left as it is; the word's other
                    // cards are still processed.
                    Log.e(TAG, "updateWordScore: " + e.getMessage());
                }
            }
        }

        // Saved locally before the upload, so the local counters change whatever PutWord reports;
        // its result is ignored.
        word.save();

        new PutWord().putWord(word, new DefaultCallback() {
            @Override
            public void onFinished(boolean successful, String message) {

            }
        });
    }

    @Override
    protected void onPause() {
        // Releases TTS when the screen leaves the foreground; onDestroy makes the same check so
        // either path releases it.
        if (ttsEngine != null) {
            ttsEngine.shutdown();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (ttsEngine != null) {
            ttsEngine.shutdown();
        }
        super.onDestroy();
    }

    /**
     * A tap while speech is playing shuts the engine down and speaks nothing; otherwise it speaks
     * the word, creating the engine on the first tap.
     */
    private void ttsSpeak(String word) {
        if(ttsEngine!=null) {
            if (ttsEngine.isPlaying()) {
                ttsEngine.shutdown();
            } else {
                ttsEngine.speak(word);
            }
        } else {
            ttsEngine = new TextToSpeechEngine(this);
            ttsEngine.speak(word);
        }
    }
}
