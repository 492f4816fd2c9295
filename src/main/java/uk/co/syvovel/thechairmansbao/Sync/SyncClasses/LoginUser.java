/*
 * Signs a user in through the server's auth-cookie endpoint, stores the account and profile
 * details, and on a fresh login runs an initial sync before reporting success. loginUser starts an
 * AsyncTask that URL-encodes the credentials and calls the private overload that sends the
 * request. refreshLogin instead reads the stored credentials and calls that overload directly with
 * isRefreshing true, which skips the sync. LoginCallback receives the final result, and
 * onSyncStart is signalled before the initial sync begins.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.WordBankSyncHelper;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class LoginUser
{
	public LoginUser()
	{

	}

	public void loginUser(String username, String password, final LoginCallback loginCallback)
	{
		if (GeneralUtils.isOnline(TCBApplication.getContext()))
		{
			new background(username, password, false, loginCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			// Offline is reported at once, on the calling thread.
			loginCallback.onFinished(false, "No internet connection");
		}
	}

	public void refreshLogin(final LoginCallback loginCallback)
	{
		if (GeneralUtils.isOnline(TCBApplication.getContext()))
		{
			AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback()
			{
				@Override
				public void onFinished(boolean successful, String username, String password)
				{
					// Stored credentials are passed as they are, without the URL encoding that the
					// background task applies.
					if (successful)
						loginUser(username, password, true, loginCallback);
					else
						loginCallback.onFinished(false, null);
				}
			});
		}
		else
		{
			loginCallback.onFinished(false, "No internet connection");
		}
	}


	//Login
	private class background extends AsyncTask<String, Void, String>
	{
		private String username = "";
		private String password = "";
		private boolean isRefreshing;
		private LoginCallback loginCallback;

		public background(String username, String password, boolean isRefreshing, LoginCallback loginCallback)
		{
			this.loginCallback = loginCallback;
			this.username = username;
			this.password = password;
			this.isRefreshing = isRefreshing;
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// Encodes both values as UTF-8 form text, e.g. a space becomes "+" and "@" becomes
				// "%40", before they are placed in the query string.
				loginUser(URLEncoder.encode(username, "utf-8"), URLEncoder.encode(password, "utf-8"), isRefreshing, loginCallback);
			}
			catch (UnsupportedEncodingException e)
			{
				loginCallback.onFinished(false, "Login Failed");
				e.printStackTrace();
			}

			return null;
		}
	}

	private void loginUser(String username, final String password, final boolean isRefreshing, final LoginCallback loginCallback)
	{
		Ion
			.with(TCBApplication.getContext())
			.load("POST",
				String.format("https://www.newsreader.example/api/user/generate_auth_cookie/?username=%s&password=%s",
					username, password))
			.noCache()
			.as(JsonElement.class)
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonElement>>()
			{
				@Override
				public void onCompleted(Exception e, final Response<JsonElement> result)
				{
					// Success needs no exception, HTTP 200, a JSON object body and a "status" of
					// "ok"; anything else reports "Login Failed".
					if (e == null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonObject() && result.getResult().getAsJsonObject().get("status").getAsString().equals("ok"))
					{
						final JsonObject userInfo = result.getResult().getAsJsonObject().get("user").getAsJsonObject();
						final JsonObject subStatus = userInfo.get("sub").getAsJsonObject();
						// Stores the account under the encoded username from the response,
						// together with the password that was sent. The profile below is saved
						// whatever addAccount reports, because successful is not checked.
						AccountSyncUtils.addAccount(AccountSyncUtils.encodeString(userInfo.get("username").getAsString()), password, new Bundle(), new DefaultCallback()
						{
							@Override
							public void onFinished(boolean successful, String message)
							{
								//Save user info
								SharedPreferences pref = TCBApplication.getContext().getSharedPreferences("tcb_read_prefs", Context.MODE_PRIVATE);
								SharedPreferences.Editor prefsEditor = pref.edit();
								prefsEditor.putString("user_id", userInfo.get("id").getAsString());
								prefsEditor.putString("first_name", userInfo.get("firstname").getAsString());
								prefsEditor.putString("last_name", userInfo.get("lastname").getAsString());
								prefsEditor.putString("email_address", userInfo.get("email").getAsString());
								// The subscription flag is read from key "0" of the user's "sub"
								// object.
								prefsEditor.putBoolean("tcb_subscribed_prefs", subStatus.get("0").getAsBoolean());
								// apply writes the preferences asynchronously; the values are
								// visible in memory right away.
								prefsEditor.apply();

								// The initial sync runs only on a fresh login, and only if
								// AccountSyncUtils reports a logged-in state after the account was
								// added. Otherwise success is reported at once.
								if (!isRefreshing && AccountSyncUtils.isLoggedIn())
								{
									loginCallback.onSyncStart();
									new GetCategories().getCategories(new DefaultCallback()
									{
										@Override
										public void onFinished(final boolean successful, String message)
										{
											// The word bank sync runs whether or not fetching the
											// categories succeeded. The category result is only
											// logged, and login is reported as successful in every
											// case, including no network.
											WordBankSyncHelper.syncAll(new WordBankSyncHelper.WordBankDataCallback()
											{
												@Override
												public void onFinished(List<WordGroup> wordGroups, List<SavedWord> words)
												{
													Log.d("INIT_SYNC", "WORD_LIBRARY " + (successful ? "SUCCESSFUL" : "FAILED"));
													loginCallback.onFinished(true, "Success");
												}

												@Override
												public void noNetworkConnection()
												{
													Log.d("INIT_SYNC", "WORD_LIBRARY " + (successful ? "SUCCESSFUL" : "FAILED"));
													loginCallback.onFinished(true, "Success");
												}
											});
										}
									});
								}
								else
									loginCallback.onFinished(true, "Success");
							}
						});
					}
					else
						loginCallback.onFinished(false, "Login Failed");
				}
			});
	}


	public interface LoginCallback
	{
		void onFinished(boolean result, String message);
		void onSyncStart();
	}
}
