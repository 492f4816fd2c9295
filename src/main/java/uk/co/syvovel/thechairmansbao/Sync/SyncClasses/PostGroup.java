/*
 * Creates a named word group on the server for the current user and returns the id the server
 * assigns. postWordGroup checks connectivity and starts an AsyncTask that reads the stored
 * credentials. post then sends the request and retries up to two more times. Each failure path
 * reports false with an empty id and message.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class PostGroup
{
	public PostGroup()
	{

	}

	public void postWordGroup(String groupName, GroupCallback groupCallback)
	{
		if (GeneralUtils.isOnline(TCBApplication.getContext()))
			new background(0, groupName, groupCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			groupCallback.onFinished(false, "", "");
	}

	private class background extends AsyncTask<String, Void, String>
	{
		/**
		 * Starts at 0; post retries while it is below 2.
		 */
		private int attempt;
		private String groupName;
		private GroupCallback groupCallback;

		public background(int attempt, String groupName, GroupCallback groupCallback)
		{
			this.attempt = attempt;
			this.groupName = groupName;
			this.groupCallback = groupCallback;
		}

		@Override
		protected String doInBackground(String... params)
		{
			AccountSyncUtils.getAccountDetails(new AccountSyncUtils.DetailsCallback()
			{
				@Override
				public void onFinished(boolean successful, String username, String password)
				{
					if (successful)
						post(attempt, groupName, groupCallback, username, password);
					else
						groupCallback.onFinished(false, "", "");
				}
			});
			return null;
		}
	}

	private void post(final int attempt, final String groupName, final GroupCallback groupCallback, final String username, final String password)
	{
		// The body carries the group name and the user id, which also appears in the request path.
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("name", groupName);
		jsonObject.addProperty("user_id", AccountSyncUtils.getUserId());
		Ion
				.with(TCBApplication.getContext())
				.load("POST",
						String.format("https://www.newsreader.example/wp-json/users/%s/playlist?username=%s&password=%s",
								AccountSyncUtils.getUserId(),username,password))
				.noCache()
				.setJsonObjectBody(jsonObject)
				.as(JsonElement.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonElement>>()
				{
					@Override
					public void onCompleted(Exception e, final Response<JsonElement> result)
					{
						// Success needs HTTP 201 and a non-empty array whose first element is an
						// object with "api_id". That value becomes the id, e.g. [{"api_id":"17"}]
						// yields "17".
						if (e == null && result.getHeaders().code() == 201 && result.getResult() != null && result.getResult().isJsonArray() && result.getResult().getAsJsonArray().size() != 0 && result.getResult().getAsJsonArray().get(0).isJsonObject() && result.getResult().getAsJsonArray().get(0).getAsJsonObject().has("api_id"))
						{
							groupCallback.onFinished(true, result.getResult().getAsJsonArray().get(0).getAsJsonObject().get("api_id").getAsString(), "");
						}
						else
						{
							// Attempts 0, 1 and 2 give three posts at most. Each retry resends the
							// same body, so if a request created the group but returned an
							// unexpected response, it is posted again.
							if (attempt < 2)
								post(attempt+1,groupName,groupCallback,username,password);
							else
								groupCallback.onFinished(false, "", "");
						}
					}
				});
	}

	public interface GroupCallback
	{
		/**
		 * id is empty on failure; message is "" on every path shown here.
		 */
		void onFinished(boolean result, String id, String message);
	}
}
