package uk.co.syvovel.thechairmansbao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import readerserver.ReaderServer;

/**
 * Runs the app under Robolectric as a user would: the server stand-in on a free loopback port,
 * the app pointed at it (tcb.server), screens started from the intents the app sends.
 */
public final class AppRun {
    public static final ReaderServer SERVER;

    static {
        try {
            SERVER = ReaderServer.start(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("tcb.server", SERVER.baseUrl());
    }

    private AppRun() {
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests finish: idles the main looper for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity the app starts next and starts it. */
    @SuppressWarnings("unchecked")
    public static Activity next() {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        try {
            return start((Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName()), intent[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The launcher, then the screen it opens. */
    public static Activity launch() {
        Activity splash = start(uk.co.syvovel.thechairmansbao.Activities.SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity reached = next();
        if (!splash.isFinishing()) {
            throw new AssertionError("splash stays open");
        }
        return reached;
    }

    /** The launcher, the Login screen with these credentials, then the screen the app opens. */
    public static Activity logIn(String username, String password) {
        Activity login = launch();
        type(login, R.id.loginUsername, username);
        type(login, R.id.loginPassword, password);
        click(login, R.id.btnLogin);
        return next();
    }

    /** The menu button, then this drawer button; idles while the section shows. */
    public static void openSection(Activity main, int button) {
        click(main, R.id.menuButton);
        click(main, button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Posts the body to the server stand-in; it must answer below 300. */
    public static void post(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() >= 300) {
                throw new AssertionError("POST " + path + ": " + connection.getResponseCode());
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts one item (keywords: a word, playlist: a group...) to the user's list on the server stand-in. */
    public static void postItem(ReaderServer.User user, String items, String json) {
        post("/wp-json/users/" + user.id + "/" + items + "?username=" + URLEncoder.encode(user.username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(user.password, StandardCharsets.UTF_8), json);
    }

    /** Runs the body while the server stand-in lists one more post (at this index of its list): a copy of the post with this ID, changed by the edit. */
    @SuppressWarnings("unchecked")
    public static void withPost(int index, long copyOf, Consumer<Map<String, Object>> edit, Runnable body) {
        List<Map<String, Object>> posts;
        try {
            Field field = ReaderServer.class.getDeclaredField("posts");
            field.setAccessible(true);
            posts = (List<Map<String, Object>>) field.get(SERVER);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Map<String, Object> post = new LinkedHashMap<>(posts.stream().filter(p -> p.get("ID").equals(copyOf)).findFirst().get());
        edit.accept(post);
        posts.add(index, post);
        try {
            body.run();
        } finally {
            posts.removeIf(p -> p == post);
        }
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick()) {
            throw new AssertionError("nothing handles the click on " + activity.getResources().getResourceEntryName(id));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible views of the activity's window (and a showing dialog) with their texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), 1, out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog\n");
            dump(dialog.getWindow().getDecorView(), 1, out);
        }
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName()).append(id);
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }
}
