// Working replacement of the app's web server: the news site's JSON API (posts, categories, users'
// keywords and playlists), its user API (nonce, register, log-in, password change), the theme's
// api.php (scores, bookmark export), admin-ajax bookmarks and the push server. Plain JDK HTTP
// server on a loopback port; posts come from posts.json beside this file, everything else is kept
// in memory while it runs. Start: java stubs/readerserver/ReaderServer.java --port N [--data PATH]
package readerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ReaderServer {

    /** A registered user and what the app keeps for them; subscription is false unless a test sets it. */
    public static class User {
        public final int id;
        public final String username, email, firstName, lastName;
        public String password;
        public boolean subscription;
        final Map<Integer, Map<String, Object>> words = new LinkedHashMap<>(), groups = new LinkedHashMap<>();
        final List<Map<String, Object>> bookmarks = new ArrayList<>(), scores = new ArrayList<>();

        User(int id, String username, String email, String password, String firstName, String lastName) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    record Reply(int code, Object body) {}

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String[] WORD_FIELDS = {"simplified", "traditional", "pinyin", "english", "rating", "comments", "post",
            "sentence", "fchinese", "feng", "fpinyin", "post_id", "date"};

    private final HttpServer http;
    private final List<Map<String, Object>> categories, posts;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<>();
    private int nextId = 1;

    public static ReaderServer start(int port) throws IOException {
        return start(port, "stubs/readerserver/posts.json");
    }

    @SuppressWarnings("unchecked")
    public static ReaderServer start(int port, String dataPath) throws IOException {
        return new ReaderServer(port, (Map<String, Object>) new Json(Files.readString(Path.of(dataPath))).value());
    }

    @SuppressWarnings("unchecked")
    private ReaderServer(int port, Map<String, Object> data) throws IOException {
        categories = (List<Map<String, Object>>) data.get("categories");
        posts = new ArrayList<>((List<Map<String, Object>>) data.get("posts"));
        posts.sort(Comparator.comparing((Map<String, Object> p) -> (String) p.get("date")).reversed());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        List<String> a = Arrays.asList(args);
        int port = a.contains("--port") ? Integer.parseInt(a.get(a.indexOf("--port") + 1)) : 8080;
        ReaderServer server = a.contains("--data") ? start(port, a.get(a.indexOf("--data") + 1)) : start(port);
        System.out.println("ReaderServer listening on " + server.baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The user store, by username. */
    public Map<String, User> users() {
        return users;
    }

    public User addUser(String username, String email, String password, String firstName, String lastName) {
        User user = new User(nextId++, username, email, password, firstName, lastName);
        users.put(username, user);
        return user;
    }

    // The JDK server runs every exchange on its one dispatcher thread, so the handlers need no locks.
    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String rawQuery = ex.getRequestURI().getRawQuery();
            // The request line arrives byte by byte as ISO-8859-1: unencoded UTF-8 in it is put back here.
            Map<String, String> q = form(rawQuery == null ? "" : new String(rawQuery.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Fail f) {
            reply = new Reply(f.code, map("status", "error", "error", f.getMessage()));
        } catch (RuntimeException e) {
            reply = new Reply(400, map("status", "error", "error", "Bad request"));
        }
        byte[] out = json(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.code(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    @SuppressWarnings("unchecked")
    private Reply route(String method, String path, Map<String, String> q, String body) {
        String[] p = path.split("/");
        if (path.equals("/wp-json/posts"))
            return ok(listPosts(q));
        if (path.startsWith("/wp-json/posts/types/posts/taxonomies/category/terms"))
            return ok(categories);
        if (path.startsWith("/wp-json/posts/"))
            return ok(out(post(p[3])));
        if (path.startsWith("/wp-json/users/") && p.length >= 5)
            return userItems(method, p, q, body);
        if (path.startsWith("/api/get_nonce")) {
            String nonce = UUID.randomUUID().toString().substring(0, 10);
            nonces.add(nonce);
            return ok(map("status", "ok", "controller", q.get("controller"), "method", q.get("method"), "nonce", nonce));
        }
        if (path.startsWith("/api/user/register"))
            return register(q);
        if (path.startsWith("/api/user/generate_auth_cookie")) {
            User u = users.get(q.getOrDefault("username", ""));
            if (u == null || !u.password.equals(q.get("password")))
                throw new Fail(404, "Invalid username and/or password.");
            return ok(map("status", "ok", "user", map("id", u.id, "username", u.username, "email", u.email, "firstname", u.firstName,
                    "lastname", u.lastName, "displayname", u.firstName + " " + u.lastName, "sub", map("0", u.subscription))));
        }
        if (path.startsWith("/api/user/change_password")) {
            User u = users.values().stream().filter(x -> x.email.equals(q.get("email"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "Unknown e-mail address"));
            if (!u.password.equals(q.get("old_password")))
                throw new Fail(404, "Wrong old password");
            u.password = q.get("new_password");
            return ok(map("status", "ok"));
        }
        if (path.equals("/wp-admin/admin-ajax.php")) {
            Map<String, String> f = form(body);
            User u = userById(f.get("user_id"));
            Map<String, Object> post = post(f.get("post_id"));
            boolean add = f.get("action").equals("userpro_fav_newbookmark_api");
            if (!add && !f.get("action").equals("userpro_fav_removebookmark_api"))
                throw new Fail(400, "Unknown action");
            u.bookmarks.remove(post);
            if (add)
                u.bookmarks.add(0, post);
            return ok(map("status", "ok"));
        }
        if (path.equals("/") && q.containsKey("bookmarks"))
            return ok(bookmarks(auth(q.get("uid"), q)));
        if (path.endsWith("/api.php") && method.equals("GET") && q.containsKey("bookmarks"))
            return ok(bookmarks(userById(q.get("user_id"))));
        if (path.endsWith("/api.php") && method.equals("POST")) {
            Map<String, Object> score = (Map<String, Object>) new Json(body).value();
            User u = auth(String.valueOf(score.get("user_id")), q);
            score.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            u.scores.add(score);
            return new Reply(201, map("status", "ok", "scores", u.scores.size()));
        }
        if (path.endsWith("/push_notifications.json") && method.equals("POST")) {
            Map<String, Object> t = (Map<String, Object>) new Json(body).value();
            if (t.get("token") == null)
                throw new Fail(400, "No token");
            return ok(List.of(pushTokens.computeIfAbsent((String) t.get("token"),
                    k -> map("id", pushTokens.size() + 1, "type", t.get("type"), "token", k))));
        }
        throw new Fail(404, "No route for " + method + " " + path);
    }

    private List<Object> listPosts(Map<String, String> q) {
        String slug = q.get("filter[category_name]"), hsk = q.get("hsk"), s = q.getOrDefault("filter[s]", "").toLowerCase();
        Object category = slug == null ? null : categories.stream().filter(c -> c.get("slug").equals(slug)).map(c -> c.get("ID")).findFirst().orElse(-1L);
        List<Object> found = posts.stream()
                .filter(p -> category == null || ((List<?>) p.get("categories")).contains(category))
                .filter(p -> hsk == null || hsk.equals(p.get("hsk_level")))
                .filter(p -> (p.get("title") + " " + p.get("title_english") + " " + p.get("content")).toLowerCase().contains(s))
                .map(this::out).collect(Collectors.toList());
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        return found.subList(Math.min((page - 1) * 10, found.size()), Math.min(page * 10, found.size()));
    }

    private Map<String, Object> post(String id) {
        return posts.stream().filter(p -> String.valueOf(p.get("ID")).equals(id)).findFirst()
                .orElseThrow(() -> new Fail(404, "Invalid post ID"));
    }

    // A post as the JSON API hands it out: the data file's fields, its image under featured_image.
    private Map<String, Object> out(Map<String, Object> post) {
        Map<String, Object> o = new LinkedHashMap<>(post);
        o.put("featured_image", map("attachment_meta", map("sizes", map("gallery", map("url", o.remove("image_url"))))));
        return o;
    }

    // The ?bookmarks list: its dates carry an offset, as BookmarksFragment parses them to sort.
    private List<Object> bookmarks(User u) {
        return u.bookmarks.stream().map(p -> (Object) map("ID", p.get("ID"), "post_title", p.get("title"), "post_content", p.get("content"),
                "guid", p.get("link"), "date", p.get("date") + "+0000", "categories", p.get("categories"), "hsk_level", p.get("hsk_level"),
                "grammar", p.get("grammar_points"), "idioms", p.get("idioms"), "image_url", p.get("image_url"),
                "keywords", p.get("keywords"), "title_english", p.get("title_english"))).collect(Collectors.toList());
    }

    private Reply register(Map<String, String> q) {
        // Each nonce here works for a single registration, because register removes it from the
        // set whether or not the registration succeeds. WordPress nonces, which the JSON API
        // plugin's get_nonce returns, are time-limited hashes that can be used again until they
        // expire.
        if (!nonces.remove(q.getOrDefault("nonce", "")))
            throw new Fail(404, "Invalid access, unverifiable nonce value.");
        if (users.containsKey(q.get("username")))
            throw new Fail(404, "Username already exists.");
        if (users.values().stream().anyMatch(u -> u.email.equals(q.get("email"))))
            throw new Fail(404, "E-mail address is already in use.");
        User u = addUser(q.get("username"), q.get("email"), q.get("user_pass"), q.getOrDefault("first_name", ""), q.getOrDefault("last_name", ""));
        return ok(map("status", "ok", "user_id", u.id));
    }

    // users/{id}/keywords[/{wordId}] and users/{id}/playlist[/{groupId}]
    @SuppressWarnings("unchecked")
    private Reply userItems(String method, String[] p, Map<String, String> q, String body) {
        User u = auth(p[3], q);
        boolean words = p[4].equals("keywords");
        Map<Integer, Map<String, Object>> items = words ? u.words : u.groups;
        Map<String, Object> json = body.isBlank() ? Map.of() : (Map<String, Object>) new Json(body).value();
        if (p.length == 5 && method.equals("GET"))
            return ok(new ArrayList<>(items.values()));
        if (p.length == 5 && method.equals("POST")) {
            int id = nextId++;
            Map<String, Object> item = map("id", id);
            if (words)
                for (String f : WORD_FIELDS)
                    item.put(f, f.startsWith("f") ? "0" : "");
            else
                item.putAll(map("name", "", "playlistKey", "[]"));
            items.put(id, update(item, json));
            return new Reply(201, List.of(words ? map("api_id", id) : map("api_id", id, "playlistKey", item.get("playlistKey"))));
        }
        Map<String, Object> item = p.length == 6 ? items.get(Integer.parseInt(p[5])) : null;
        if (item == null)
            throw new Fail(404, "Invalid id");
        if (method.equals("PUT"))
            update(item, json);
        else if (method.equals("DELETE"))
            items.remove(item.get("id"));
        else
            throw new Fail(405, "Method not allowed");
        return new Reply(words && method.equals("PUT") ? 201 : 200, List.of(map("api_id", item.get("id"))));
    }

    // Takes the body's values for the item's own fields; a word's date is kept as dd/MM/yyyy.
    private static Map<String, Object> update(Map<String, Object> item, Map<String, Object> json) {
        for (String f : item.keySet())
            if (!f.equals("id") && json.get(f) != null)
                item.put(f, String.valueOf(json.get(f)));
        if (item.containsKey("date"))
            item.put("date", ((String) item.get("date")).isEmpty() ? new SimpleDateFormat("dd/MM/yyyy").format(new Date())
                    : ((String) item.get("date")).replaceFirst("^(\\d{4})/(\\d\\d)/(\\d\\d).*", "$3/$2/$1"));
        return item;
    }

    private User auth(String userId, Map<String, String> q) {
        User u = users.get(q.getOrDefault("username", ""));
        if (u == null || !u.password.equals(q.get("password")))
            throw new Fail(401, "Invalid username or password");
        if (!String.valueOf(u.id).equals(userId))
            throw new Fail(403, "Wrong user");
        return u;
    }

    private User userById(String id) {
        return users.values().stream().filter(u -> String.valueOf(u.id).equals(id)).findFirst().orElseThrow(() -> new Fail(404, "Invalid user"));
    }

    private static Reply ok(Object body) {
        return new Reply(200, body);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // a=1&b&c=%20 as a map; used for queries and form bodies
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&"))
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    static String json(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c)
            return c.stream().map(ReaderServer::json).collect(Collectors.joining(",", "[", "]"));
        return String.valueOf(o);
    }

    /** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, integers Longs. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == (object ? '}' : ']'))
                    i++;
                else
                    do {
                        if (object) {
                            String k = (String) value();
                            ws();
                            i++;
                            m.put(k, value());
                        } else
                            l.add(value());
                        ws();
                    } while (s.charAt(i++) == ',');
                return object ? m : l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                while ((c = s.charAt(++i)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else
                            c = switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; };
                    }
                    b.append(c);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(start, i);
            return switch (t) {
                case "null" -> null;
                case "true" -> true;
                case "false" -> false;
                default -> t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
            };
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
