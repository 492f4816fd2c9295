/*
 * Downloads the signed-in user's saved word list from the server, turns each JSON entry into a
 * SavedWord, replaces the local SavedWord table with the result, and reports back through
 * WordsCallback. getWordLibrary checks connectivity and starts an AsyncTask that fetches the
 * stored account credentials. download then sends the request and retries up to two more times.
 * Parsing and the database write run on a separate thread, and both callbacks are posted to the
 * main looper. The static isSyncing flag and tempCallback listener are shared by all instances, so
 * any caller can ask whether a sync is running or register one extra listener.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class GetWordLibrary
{
	/**
	 * Extra listener set through setTempCallback. It is notified before the per-call callback on
	 * each outcome and then cleared, so it fires at most once per registration.
	 */
	private static WordsCallback tempCallback = null;
	/**
	 * Set true when getWordLibrary starts and false on each end state: offline, credential lookup
	 * failure, success after parsing, or the final failed attempt.
	 */
	private static boolean isSyncing = false;
	private final List<WordGroup> wordGroups;

	public GetWordLibrary()
	{
		// Snapshot of every WordGroup row, taken once when the instance is built; groups() matches
		// against it, so groups saved later are not seen by this instance.
		wordGroups = WordGroup.listAll(WordGroup.class);
	}

	public void getWordLibrary(WordsCallback callback)
	{
		isSyncing = true;
		if (GeneralUtils.isOnline(TCBApplication.getContext()))
		{
			// Attempt 0 is the first request; download retries while attempt < 2, so at most three
			// requests are made.
			new background(0,callback).execute();
		}
		else
		{
			isSyncing = false;
			if (tempCallback != null)
			{
				tempCallback.noNetworkConnection();
				tempCallback = null;
			}
			if (callback != null)
				callback.noNetworkConnection();
		}
	}

	private class background extends AsyncTask<String, Void, String>
	{
		private int attempt;
		private WordsCallback callback;

		public background(int attempt, WordsCallback callback)
		{
			this.attempt = attempt;
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// doInBackground only bridges to the credential lookup, and its return value is
			// unused; the real result arrives through the callbacks.
			AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback()
			{
				@Override
				public void onFinished(boolean successful, String username, String password)
				{
					if (successful)
						download(attempt, callback, username, password);
					else
					{
						isSyncing = false;
						if (tempCallback != null)
						{
							tempCallback.onFinished(false,null);
							tempCallback = null;
						}
						if (callback != null)
							callback.onFinished(false,null);
					}
				}
			});
			return null;
		}
	}

	private void download(final int attempt, final WordsCallback callback, String username, String password)
	{
		Ion
				.with(TCBApplication.getContext())
				.load("GET",
						String.format("https://www.newsreader.example/wp-json/users/%s/keywords?username=%s&password=%s",
							AccountSyncUtils.getUserId(),username,password))
				.noCache()
				.setHeader("cookie", null)
				.as(JsonElement.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonElement>>()
				{
					@Override
					public void onCompleted(Exception e, final Response<JsonElement> result)
					{
						// Success needs no exception, HTTP 200 and a JSON array body. Any other
						// status, or a JSON object body, counts as a failed attempt.
						if (e == null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonArray())
						{
							// parseResults writes to the database, so it runs on its own thread.
							// The outcome is then posted to the main looper, so both callbacks run
							// on the main thread.
							Thread thread = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									final List<SavedWord> words = parseResults(result.getResult().getAsJsonArray());
									// isSyncing is cleared before the callbacks are posted, so a
									// listener that checks isSyncing() sees false.
									isSyncing = false;
									Handler mainHandler = new Handler(Looper.getMainLooper());

									Runnable myRunnable = new Runnable()
									{
										@Override
										public void run()
										{
											if (tempCallback != null)
											{
												tempCallback.onFinished(true,words);
												tempCallback = null;
											}
											if (callback != null)
												callback.onFinished(true,words);
										}
									};
									mainHandler.post(myRunnable);
								}

							});
							thread.start();
						}
						else
						{
							// For example, attempt 0 fails and retries with 1, which fails and
							// retries with 2; that fails, and because 2 < 2 is false, failure is
							// reported. That makes three requests with the same credentials.
							if (attempt < 2)
								download(attempt+1,callback,username,password);
							else
							{
								isSyncing = false;
								if (tempCallback != null)
								{
									tempCallback.onFinished(false,null);
									tempCallback = null;
								}
								if (callback != null)
									callback.onFinished(false,null);
							}
						}
					}
				});
	}

	/**
	 * Deletes every existing SavedWord row and saves the new list in one transaction, so the local
	 * table mirrors the server; an empty array leaves the table empty. Fields are read with
	 * get(...).getAsString(), so every listed key is expected in each entry.
	 */
	@SuppressLint("SimpleDateFormat")
	private List<SavedWord> parseResults(JsonArray jsonArray)
	{
		List<SavedWord> savedWords = new ArrayList<>();
		for (JsonElement jsonElement : jsonArray)
		{
			JsonObject object = jsonElement.getAsJsonObject();
			SavedWord word = new SavedWord();
			try
			{
				// A dd/MM/yyyy date becomes epoch milliseconds, as text, for local midnight of
				// that day. If parsing fails, the raw date text is stored instead.
				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				word.setTimestamp(String.valueOf(df.parse(object.get("date").getAsString()).getTime()));
			}
			catch (Exception e)
			{
				word.setTimestamp(object.get("date").getAsString());
				e.printStackTrace();
			}
			// A word counts as attempted when any of feng, fpinyin or fchinese parses to a value
			// above zero. It is stored as "true" or "false".
			word.setAttempted(String.valueOf(Integer.valueOf(object.get("feng").getAsString()) > 0 || Integer.valueOf(object.get("fpinyin").getAsString()) > 0 || Integer.valueOf(object.get("fchinese").getAsString()) > 0));
			// The remembered count starts at "0" for every downloaded word.
			word.setTimes_remembered("0");
			word.setWord_groups(groups(object.get("traditional").getAsString()));
			word.setWord_id(String.valueOf(object.get("id").getAsInt()));
			word.setSimplified(object.get("simplified").getAsString());
			word.setTraditional(object.get("traditional").getAsString());
			// Square brackets are stripped, e.g. "[ni3 hao3]" becomes "ni3 hao3".
			word.setPinyin(object.get("pinyin").getAsString().replace("[","").replace("]",""));
			word.setEnglish(object.get("english").getAsString());
			word.setHsk_level(object.get("rating").getAsString());
			word.setNotes(object.get("comments").getAsString());
			word.setOriginal_article(object.get("post").getAsString());
			word.setOriginal_sentence(object.get("sentence").getAsString());
			word.setFchinese(object.get("fchinese").getAsString());
			word.setFeng(object.get("feng").getAsString());
			word.setFpinyin(object.get("fpinyin").getAsString());
			word.setPost_id(object.get("post_id").getAsString());
			savedWords.add(word);
		}

		SavedWord.deleteAll(SavedWord.class);
		SavedWord.saveInTx(savedWords);
		return savedWords;
	}

	/**
	 * Returns the ids of each cached group whose playlist key is a non-empty JSON array containing
	 * the traditional form, joined with "|", e.g. "4|9". Returns an empty string when none match.
	 */
	private String groups(String traditional)
	{
		ArrayList<String> new_groups = new ArrayList<>();

		for (WordGroup wordGroup : wordGroups)
		{
			try
			{
				JsonParser parser = new JsonParser();
				JsonElement group_words = parser.parse(wordGroup.getGroup_playlist_key());
				if (group_words != null && group_words.isJsonArray() && group_words.getAsJsonArray().size() != 0)
				{
					// The word is parsed into a JsonElement so that contains compares it with the
					// array entries by JSON equality. A JsonSyntaxException from either parse
					// skips only this group.
					if (group_words.getAsJsonArray().contains(parser.parse(traditional)))
						new_groups.add(wordGroup.getGroup_id());
				}
			}
			catch (JsonSyntaxException e)
			{
				e.printStackTrace();
			}
		}

		return TextUtils.join("|", new_groups);
	}

	public static boolean isSyncing()
	{
		return isSyncing;
	}

	/**
	 * Replaces any listener already registered; it is cleared after the next outcome is delivered.
	 */
	public static void setTempCallback(WordsCallback tempCallback)
	{
		GetWordLibrary.tempCallback = tempCallback;
	}

	public interface WordsCallback
	{
		/**
		 * result true comes with the parsed list; false comes with null.
		 */
		void onFinished(boolean result, List<SavedWord> words);
		/**
		 * Called only when the device is offline at the moment getWordLibrary is called.
		 */
		void noNetworkConnection();
	}
}
