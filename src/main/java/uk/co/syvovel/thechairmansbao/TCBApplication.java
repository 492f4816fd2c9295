/*
 * Application subclass for Sugar ORM that prepares shared services when the process starts.
 * onCreate queries each Sugar table once, starts Fresco and Crashlytics, and keeps the application
 * context in a static field. It can also route the app's own hosts to another server through Ion,
 * and lastly publishes the instance for getInstance. attachBaseContext installs MultiDex before
 * onCreate runs.
 */
package uk.co.syvovel.thechairmansbao;

import android.content.Context;
import android.net.Uri;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.orm.SugarApp;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;

import uk.co.syvovel.thechairmansbao.Database.Sugar.ArticleCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.BookmarkedArticles;
import uk.co.syvovel.thechairmansbao.Database.Sugar.Categories;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SavedWord;
import uk.co.syvovel.thechairmansbao.Database.Sugar.SliderCache;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordGroup;
import uk.co.syvovel.thechairmansbao.Database.Sugar.WordQueue;

public class TCBApplication extends SugarApp {

    //the global app instance
    private static TCBApplication mInstance;
    /**
     * Set in onCreate; getContext returns null before that assignment.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    //Static method to retrieve app instance
    public static synchronized TCBApplication getInstance() {
        // Returns null until the last line of onCreate has run.
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //Touch each database table once at start-up:

        ArticleCache.findById(ArticleCache.class, 1L);
        BookmarkedArticles.findById(BookmarkedArticles.class, 1L);
        Categories.findById(Categories.class, 1L);
        SavedWord.findById(SavedWord.class, 1L);
        SliderCache.findById(SliderCache.class, 1L);
        WordGroup.findById(WordGroup.class, 1L);
        WordQueue.findById(WordQueue.class, 1L);

        //Initialise other things needed
        Fresco.initialize(getApplicationContext());
        Fabric.with(this, new Crashlytics());

        // Assigned before the Ion block below, which passes it to Ion.getDefault.
        context = getApplicationContext();

        // The system property tcb.server (e.g. http://127.0.0.1:8080) sends every request for the
        // app's own hosts to that server instead, with the same method, path, query, headers and body.
        final String server = System.getProperty("tcb.server");
        if (server != null) {
            final Uri base = Uri.parse(server);
            // The existing factory is captured before it is replaced, so the wrapper hands every
            // request to it, whether rewritten or not.
            final AsyncHttpRequestFactory factory = Ion.getDefault(context).configure().getAsyncHttpRequestFactory();
            Ion.getDefault(context).configure().setAsyncHttpRequestFactory(new AsyncHttpRequestFactory() {
                @Override
                public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers) {
                    // Hosts are compared exactly, so a null host or any unlisted host keeps its
                    // URI. Only scheme and authority change: a request to a listed host for /a?b=1
                    // goes to the tcb.server host with /a?b=1 kept.
                    if (Arrays.asList("www.newsreader.example", "www.reader-app.example", "www.reader-service.example").contains(uri.getHost()))
                        uri = uri.buildUpon().scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority()).build();
                    return factory.createAsyncHttpRequest(uri, method, headers);
                }
            });
        }

        mInstance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes kept in secondary dex files can load on platforms
        // without built-in multidex.
        MultiDex.install(base);
    }
}
