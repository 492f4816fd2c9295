/*
 * Registers this device's push token with the push server, tagged as an Android client.
 * postPushToken checks connectivity and starts an AsyncTask that sends the JSON request.
 * DefaultCallback receives "success" or "fail", and there is no retry.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class PostPushToken
{
	public PostPushToken()
	{

	}

	public void postPushToken(String token, DefaultCallback defaultCallback)
	{
		if (GeneralUtils.isOnline(TCBApplication.getContext()))
			new background(token, defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			defaultCallback.onFinished(false, "No internet connection");
	}

	private class background extends AsyncTask<String, Void, String>
	{
		private String token;
		private DefaultCallback defaultCallback;

		public background(String token, DefaultCallback defaultCallback)
		{
			this.token = token;
			this.defaultCallback = defaultCallback;
		}

		@Override
		protected String doInBackground(String... params)
		{
			post(token,defaultCallback);
			return null;
		}
	}

	private void post(String token, final DefaultCallback defaultCallback)
	{
		JsonObject jsonObject = new JsonObject();
		// The body is {"type":"android","token":<token>}.
		jsonObject.addProperty("type", "android");
		jsonObject.addProperty("token", token);
		Ion
				.with(TCBApplication.getContext())
				.load("POST","http://www.newsreader.example/push_server/rest/push_notifications.json")
				.noCache()
				.setHeader("Content-Type", "application/json")
				.setHeader("User-Agent", "tcb_android")
				.setJsonObjectBody(jsonObject)
				.as(JsonElement.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<JsonElement>>() {
					@Override
					public void onCompleted(Exception e, final Response<JsonElement> result) {
						// Success needs no exception, HTTP 200 and a non-empty JSON array. An
						// empty array, a JSON object or any other status counts as failure.
						if (e == null && result.getHeaders().code() == 200 && result.getResult() != null && result.getResult().isJsonArray() && result.getResult().getAsJsonArray().size() != 0)
						{
							defaultCallback.onFinished(true, "success");
						}
						else
						{
							defaultCallback.onFinished(false, "fail");
						}
					}
				});
	}

}
