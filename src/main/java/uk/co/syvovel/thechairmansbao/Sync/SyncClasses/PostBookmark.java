/*
 * Bookmarks an article for the current user by posting a form to the server's AJAX endpoint.
 * postBookmark checks connectivity, converts the id and starts an AsyncTask that sends the
 * request; the outcome reaches the DefaultCallback once.
 */
package uk.co.syvovel.thechairmansbao.Sync.SyncClasses;

import android.os.AsyncTask;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import uk.co.syvovel.thechairmansbao.Other.Callbacks.DefaultCallback;
import uk.co.syvovel.thechairmansbao.Sync.Helpers.AccountSyncUtils;
import uk.co.syvovel.thechairmansbao.TCBApplication;
import uk.co.syvovel.thechairmansbao.Utils.GeneralUtils;

public class PostBookmark
{
	public PostBookmark()
	{

	}

	public void postBookmark(String postId, DefaultCallback defaultCallback)
	{
		if (GeneralUtils.isOnline(TCBApplication.getContext()))
			new background(Integer.valueOf(postId), defaultCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			defaultCallback.onFinished(false, "No internet connection");
	}

	private class background extends AsyncTask<String, Void, String>
	{
		private int postId;
		private DefaultCallback defaultCallback;

		public background(int postId, DefaultCallback defaultCallback)
		{
			this.postId = postId;
			this.defaultCallback = defaultCallback;
		}

		@Override
		protected String doInBackground(String... params)
		{
			post(postId,defaultCallback);
			return null;
		}
	}

	private void post(int postId, final DefaultCallback defaultCallback)
	{
		Ion
				.with(TCBApplication.getContext())
				.load("POST","http://www.newsreader.example/wp-admin/admin-ajax.php")
				.noCache()
				.setBodyParameter("action", "userpro_fav_newbookmark_api")
				.setBodyParameter("collection_id", "0")
				.setBodyParameter("post_id", postId+"")
				.setBodyParameter("user_id", AccountSyncUtils.getUserId())
				.asString()
				.setCallback(new FutureCallback<String>()
				{
					@Override
					public void onCompleted(Exception e, String result)
					{
						// Success means only that the request finished without an exception. The
						// response text is logged and passed on as the message whatever its
						// content, and it is null on error.
						if (result != null)
							Log.i("PostBookmark",result);
						defaultCallback.onFinished(e == null, result);
					}
				});
	}
}
