// A local stand-in for the app's recipe server, used by the start command and tests (127.0.0.1 only).
// Everything is computed from data.json (next to this file) and from what clients sent, kept per instance.
//   /?controller=..&action=..   the old SQL-text API: cookbook.getinfo/getcategories/getingredients/getrecipts/
//                               recipevote/updateuserloaddate/getlastvotes, apps.getapps
//   /images/<name>.png          a generated PNG
//   /account/info/              ?auth_token -> {status, data:{id, nickname, firstname, lastname, avatar_url,
//                               points (the account's comments + votes), premiem_end_date (0: unpaid)}}
//   /auth/login/                sign-in stand-in: sets a session cookie (sso_session) and shows a form with one
//                               text field "name", posted back to
//                               /auth/login/; it redirects to /auth/success?token=..&expire_time=.. (seconds,
//                               now + 30 days; a name seen before signs in to the same account) or /auth/fail
//   /auth/editprofile/          ?auth_token: the same form, posted to /auth/editprofile/?auth_token=..; renames
//                               the account and redirects to /auth/success with the same token
//   /auth/success, /auth/fail   tiny pages
//   /comment/comments/          ?content_id (0: all recipes)&offset -> {status, data:{records (25, newest first), count}}
//   /comment/add/               ?content_id&comment&auth_token -> {status, data:{comment_id}}
//   /recipe/vote/               ?recipe_id&rating&auth_token -> {status, data:{new_rating, votes_count}}; one vote
//                               per account and recipe, averaged with data.json's Rating/VotesCount and old-API votes
//   /recipe/syncfavorites/      POST favorites[<id>][id]=..&favorites[<id>][date]=.. -> {error:null, data:{items:{<id>:{id, date}}}}
//   /recipe/recipemenu/         -> {error:null, data:[{id, date, account_id, title, description, recipe_list:[{recipe_id, description}]}]}
//   /recipe/recipemenuadd/      POST category_id, category_title, category_description, recipe_id, recipe_description
//                               -> {error:null, data:{category_id}}
//   /recipe/recipemenudelete/   ?category_id[&recipe_id] -> {error:null}
// Query and form parameters are merged; errors: {status:"error", error:{..}} on the status routes,
// {error:{code, message, field_name, field_value}} on the /recipe/ ones (code 105: login required).
package recipeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RecipeServer {
    static final String[] CATEGORY = {"CookBookCategory_ID", "Title", "Rank", "ParentCategory_ID", "Language_ID"};
    static final String[] TYPE = {"CookBookIngredientsTypeList_ID", "TitleRU", "TitleEN"};
    static final String[] INGREDIENT = {"CookBookIngredients_ID", "TitleRU", "TitleEN", "Gramm", "Proteins", "Fats",
            "Carbohydrates", "Kcal", "Water", "Parent_ID", "VisibleInSerach"};
    static final String[] BOOK = {"CookBook_ID", "Date", "Title", "TitleSearch", "Description", "Media", "MediaVK",
            "Group_ID", "CookBookCategory_ID", "PublishDate", "isStepPhoto", "CookBookSubCategory_ID",
            "CookBookENCategory_ID", "CookBookENSubCategory_ID", "TitleEN", "DescriptionEN", "Ingredients",
            "ServingsNumber", "RecipeAuthor", "TimePrepare", "TimeCooking", "ServingsNumberEN", "RecipeAuthorEN",
            "Rating", "VotesCount", "IsNew"};
    static final String FALSE = "{\"success\":\"false\"}";
    static final String TEXT = "text/plain; charset=utf-8", JSON = "application/json; charset=utf-8";
    static final Pattern FAVORITE = Pattern.compile("favorites\\[(\\d+)\\]\\[id\\]");
    static final long TOKEN_LIFE = 30 * 24 * 3600; // seconds

    /** A signed-in user of the newer API. */
    static class Acc {
        final int id;
        String name;
        long premiumEnd;
        final Map<Integer, Long> favorites = new TreeMap<>(); // recipe id -> date added (seconds)
        final List<Menu> menus = new ArrayList<>();

        Acc(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A recipe menu category with its recipes (id -> description). */
    static class Menu {
        final int id;
        final long date;
        String title = "", description = "";
        final Map<Integer, String> recipes = new LinkedHashMap<>();

        Menu(int id, long date) {
            this.id = id;
            this.date = date;
        }
    }

    record Session(Acc acc, long expire) {}

    record Comment(int id, int recipe, Acc acc, String text, long created) {}

    record Reply(int status, String type, byte[] body, String location) {}

    private final JSONObject data;
    private final List<JSONObject> recipes = new ArrayList<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, String> adTo = new HashMap<>();
    private final Map<String, Long> loadTimes = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> votes = new HashMap<>();
    private final Map<Integer, Long> voteTimes = new HashMap<>();
    private long clock; // orders votes and load times
    private final List<Acc> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int menuIds;
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    public RecipeServer(File dataFile) {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("cannot read " + dataFile, e);
        }
        JSONArray list = data.optJSONArray("recipes");
        for (int i = 0; list != null && i < list.length(); i++) addRecipe(list.optJSONObject(i));
    }

    public int start() {
        return start(0);
    }

    /** Binds 127.0.0.1 on the given port (0: a free one) and returns the port. */
    public synchronized int start(int wantedPort) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", wantedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(executor = Executors.newFixedThreadPool(8));
        server.start();
        return port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** For tests only: marks the device as having bought ad removal (null clears it). */
    public synchronized void setAdDisabled(String deviceId, String disableAdTo) {
        if (disableAdTo == null) adTo.remove(deviceId); else adTo.put(deviceId, disableAdTo);
    }

    /** For tests only: signs in as the login form does (a known name: the same account) and returns the new token. */
    public synchronized String signIn(String name) {
        return newToken(login(name));
    }

    /** For tests only: the token's expire_time in seconds (0: unknown token). */
    public synchronized long expireTime(String token) {
        Session s = sessions.get(token);
        return s == null ? 0 : s.expire();
    }

    /** For tests only: sets premiem_end_date (seconds, 0: unpaid) of the token's account. */
    public synchronized void setPremiumEnd(String token, long endDate) {
        Session s = sessions.get(token);
        if (s == null) throw new IllegalArgumentException("unknown token");
        s.acc().premiumEnd = endDate;
    }

    public synchronized void addRecipe(JSONObject recipe) {
        int id = recipe.optInt("CookBook_ID");
        recipes.removeIf(r -> r.optInt("CookBook_ID") == id);
        recipes.add(recipe);
        recipes.sort(Comparator.comparingInt(r -> r.optInt("CookBook_ID")));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Reply r;
        try {
            if (path.matches("/images/[\\w.-]+\\.png")) {
                r = new Reply(200, "image/png", png(path), null);
            } else if (path.equals("/")) {
                r = new Reply(200, TEXT, answer(query(ex.getRequestURI().getRawQuery())).replace("{host}", "127.0.0.1:" + port).getBytes(UTF_8), null);
            } else {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                q.putAll(query(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                r = route(path.replaceAll("/+$", ""), q);
            }
        } catch (Exception e) {
            r = new Reply(500, TEXT, FALSE.getBytes(UTF_8), null);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.location() != null) ex.getResponseHeaders().set("Location", r.location());
        if (path.startsWith("/auth/login") && r.status() == 200)
            ex.getResponseHeaders().add("Set-Cookie", "sso_session=" + Long.toHexString(random.nextLong()) + "; Path=/");
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), UTF_8), URLDecoder.decode(part.substring(i + 1), UTF_8));
        }
        return q;
    }

    private synchronized String answer(Map<String, String> q) throws JSONException {
        String device = q.getOrDefault("deviceId", "");
        switch (q.get("controller") + "." + q.get("action")) {
            case "cookbook.getinfo": {
                int userId = userIds.computeIfAbsent(device, d -> userIds.size() + 1);
                String to = adTo.get(device);
                long en = recipes.stream().filter(r -> !r.optString("TitleEN").isEmpty()).count();
                return obj("success", "true", "userId", userId, "adDisabled", to != null, "DisableAdTo", to == null ? "" : to,
                        "reciptsCount", "" + recipes.size(), "reciptsCountEN", "" + en, "updatePageLimit", "" + limit()).toString();
            }
            case "cookbook.getcategories":
                return inserts("CookBookCategory", CATEGORY, data.optJSONArray("categories"));
            case "cookbook.getingredients":
                return inserts("CookBookIngredientsTypeList", TYPE, data.optJSONArray("ingredientTypes")) + ";"
                        + inserts("CookBookIngredients", INGREDIENT, data.optJSONArray("ingredients"));
            case "cookbook.getrecipts": {
                List<String> out = new ArrayList<>();
                int from = Math.max(0, num(q.get("offset")));
                for (int i = from; i < Math.min(from + limit(), recipes.size()); i++) {
                    JSONObject r = recipes.get(i), row = new JSONObject(r.toString());
                    double[] s = stats(r);
                    row.put("TitleSearch", r.optString("Title").toLowerCase(Locale.ROOT));
                    row.put("Rating", s[0]).put("VotesCount", (int) s[1]).put("IsNew", 0);
                    out.add(insert("CookBook", BOOK, row));
                }
                return String.join(";", out);
            }
            case "cookbook.recipevote": {
                JSONObject r = recipe(num(q.get("recipeId")));
                int rating = num(q.get("rating"));
                if (r == null || rating < 1 || rating > 5) return FALSE;
                int id = r.optInt("CookBook_ID");
                votes.computeIfAbsent(id, k -> new HashMap<>()).put(device, rating);
                voteTimes.put(id, ++clock);
                double[] s = stats(r);
                return obj("success", "true", "recipeVote", obj("avgrating", s[0], "c", (int) s[1])).toString();
            }
            case "cookbook.updateuserloaddate":
                loadTimes.put(device, ++clock);
                return obj("success", "true").toString();
            case "cookbook.getlastvotes": {
                JSONArray list = new JSONArray();
                long since = loadTimes.getOrDefault(device, 0L);
                for (JSONObject r : recipes) {
                    int id = r.optInt("CookBook_ID");
                    double[] s = stats(r);
                    if (voteTimes.getOrDefault(id, 0L) > since) list.put(obj("CookBook_ID", id, "avgrating", s[0], "c", (int) s[1]));
                }
                return obj("success", "true", "newVotes", list).toString();
            }
            case "apps.getapps":
                return obj("success", "true", "applications", data.optJSONArray("apps")).toString();
            default:
                return FALSE;
        }
    }

    /** The newer API, routed by path (without its trailing slash). */
    private synchronized Reply route(String path, Map<String, String> q) throws JSONException {
        String token = q.getOrDefault("auth_token", "");
        Session session = sessions.get(token);
        Acc acc = session != null && session.expire() > now() ? session.acc() : null;
        boolean ru = "ru".equals(q.get("language"));
        if (acc == null && !path.startsWith("/auth/") && !path.equals("/comment/comments"))
            return fail(path, 105, "login required", "auth_token", token);
        switch (path) {
            case "/account/info": {
                long points = comments.stream().filter(c -> c.acc() == acc).count()
                        + votes.values().stream().filter(v -> v.containsKey("account:" + acc.id)).count();
                return ok(info(acc).put("id", "" + acc.id).put("points", points).put("premiem_end_date", acc.premiumEnd));
            }
            case "/auth/login":
            case "/auth/editprofile": {
                boolean login = path.equals("/auth/login");
                if (!login && acc == null) return redirect("/auth/fail");
                String action = login ? "/auth/login/" : "/auth/editprofile/?auth_token=" + token;
                if (!q.containsKey("name")) return form(login ? (ru ? "Вход" : "Sign in") : (ru ? "Профиль" : "Profile"), ru, action, login ? "" : acc.name);
                String name = q.get("name").trim().replaceAll("\\s+", " ");
                if (name.isEmpty()) return redirect("/auth/fail");
                if (login) token = newToken(login(name)); else acc.name = name;
                return redirect("/auth/success?token=" + token + "&expire_time=" + sessions.get(token).expire());
            }
            case "/auth/success":
            case "/auth/fail":
                return page(path.equals("/auth/fail") ? (ru ? "Ошибка входа" : "Sign-in failed") : (ru ? "Готово" : "Done"), "");
            case "/comment/comments": {
                int content = Math.max(0, num(q.get("content_id"))), from = Math.max(0, num(q.get("offset")));
                List<Comment> found = new ArrayList<>();
                for (int i = comments.size() - 1; i >= 0; i--) if (content == 0 || comments.get(i).recipe() == content) found.add(comments.get(i));
                JSONArray records = new JSONArray();
                for (Comment c : found.subList(Math.min(from, found.size()), Math.min(from + 25, found.size()))) {
                    records.put(obj("id", c.id(), "comment", c.text(), "created", c.created(), "account_id", "" + c.acc().id,
                            "account_info", info(c.acc())));
                }
                return ok(obj("records", records, "count", found.size()));
            }
            case "/comment/add": {
                int content = num(q.get("content_id"));
                String text = q.getOrDefault("comment", "").trim();
                if (recipe(content) == null) return fail(path, 100, "no such recipe", "content_id", q.get("content_id"));
                if (text.isEmpty()) return fail(path, 100, "empty comment", "comment", text);
                comments.add(new Comment(comments.size() + 1, content, acc, text, now()));
                return ok(obj("comment_id", "" + comments.size()));
            }
            case "/recipe/vote": {
                JSONObject r = recipe(num(q.get("recipe_id")));
                int rating = num(q.get("rating"));
                if (r == null) return fail(path, 100, "no such recipe", "recipe_id", q.get("recipe_id"));
                if (rating < 1 || rating > 5) return fail(path, 100, "rating must be 1 to 5", "rating", q.get("rating"));
                int id = r.optInt("CookBook_ID");
                votes.computeIfAbsent(id, k -> new HashMap<>()).put("account:" + acc.id, rating);
                voteTimes.put(id, ++clock);
                double[] s = stats(r);
                return ok(obj("new_rating", s[0], "votes_count", (int) s[1]));
            }
            case "/recipe/syncfavorites": {
                for (Map.Entry<String, String> e : q.entrySet()) {
                    Matcher m = FAVORITE.matcher(e.getKey());
                    int id = num(e.getValue());
                    if (!m.matches() || recipe(id) == null) continue;
                    long date = num(q.get("favorites[" + m.group(1) + "][date]"));
                    acc.favorites.putIfAbsent(id, date > 0 ? date : now());
                }
                JSONObject items = new JSONObject();
                for (Map.Entry<Integer, Long> f : acc.favorites.entrySet()) items.put("" + f.getKey(), obj("id", f.getKey(), "date", f.getValue()));
                return done(obj("items", items));
            }
            case "/recipe/recipemenu": {
                JSONArray list = new JSONArray();
                for (Menu m : acc.menus) {
                    JSONArray recipeList = new JSONArray();
                    for (Map.Entry<Integer, String> e : m.recipes.entrySet()) recipeList.put(obj("recipe_id", e.getKey(), "description", e.getValue()));
                    list.put(obj("id", "" + m.id, "date", m.date, "account_id", "" + acc.id, "title", m.title,
                            "description", m.description, "recipe_list", recipeList));
                }
                return done(list);
            }
            case "/recipe/recipemenuadd":
            case "/recipe/recipemenudelete": {
                String cid = q.getOrDefault("category_id", ""), title = q.getOrDefault("category_title", "").trim();
                Menu m = acc.menus.stream().filter(c -> ("" + c.id).equals(cid)).findFirst().orElse(null);
                boolean add = path.endsWith("add"), withRecipe = q.containsKey("recipe_id");
                int recipeId = num(q.get("recipe_id"));
                if (m == null && (!add || !cid.isEmpty())) return fail(path, 100, "no such category", "category_id", cid);
                if (add && (m == null || q.containsKey("category_title")) && title.isEmpty())
                    return fail(path, 100, "category title is required", "category_title", title);
                if (withRecipe && (add ? recipe(recipeId) == null : !m.recipes.containsKey(recipeId)))
                    return fail(path, 100, "no such recipe", "recipe_id", q.get("recipe_id"));
                if (!add) {
                    if (withRecipe) m.recipes.remove(recipeId); else acc.menus.remove(m);
                    return done(null);
                }
                if (m == null) acc.menus.add(m = new Menu(++menuIds, now()));
                if (!title.isEmpty()) m.title = title;
                if (q.containsKey("category_description")) m.description = q.get("category_description").trim();
                if (withRecipe) m.recipes.put(recipeId, q.getOrDefault("recipe_description", m.recipes.getOrDefault(recipeId, "")).trim());
                return done(obj("category_id", "" + m.id));
            }
            default:
                return new Reply(404, TEXT, "not found".getBytes(UTF_8), null);
        }
    }

    private Acc login(String name) {
        for (Acc a : accounts) if (a.name.equals(name)) return a;
        Acc a = new Acc(accounts.size() + 1, name);
        accounts.add(a);
        return a;
    }

    private String newToken(Acc acc) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        sessions.put(b.toString(), new Session(acc, now() + TOKEN_LIFE));
        return b.toString();
    }

    /** nickname, firstname and lastname (the typed name split at its first space, or both empty), avatar_url. */
    private JSONObject info(Acc a) throws JSONException {
        int i = a.name.indexOf(' ');
        return obj("nickname", a.name, "firstname", i < 0 ? "" : a.name.substring(0, i), "lastname", i < 0 ? "" : a.name.substring(i + 1),
                "avatar_url", url() + "/images/avatar" + a.id + ".png");
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Reply json(JSONObject o) {
        return new Reply(200, JSON, o.toString().getBytes(UTF_8), null);
    }

    /** {status:"ok", data} */
    static Reply ok(JSONObject data) throws JSONException {
        return json(obj("status", "ok", "data", data));
    }

    /** {error:null[, data]} */
    static Reply done(Object data) throws JSONException {
        return json(data == null ? obj("error", JSONObject.NULL) : obj("error", JSONObject.NULL, "data", data));
    }

    /** An error, in the /recipe/ API's form or (status routes) with status "error". */
    static Reply fail(String path, int code, String message, String field, String value) throws JSONException {
        JSONObject error = obj("code", code, "message", message, "field_name", field, "field_value", value == null ? "" : value);
        return json(path.startsWith("/recipe/") && !path.equals("/recipe/vote") ? obj("error", error) : obj("status", "error", "error", error));
    }

    private Reply redirect(String path) {
        return new Reply(303, TEXT, new byte[0], url() + path);
    }

    /** The sign-in stand-in's form: one text field "name", posted to the action. */
    static Reply form(String title, boolean ru, String action, String name) {
        return page(title, "<form method=\"post\" action=\"" + action + "\"><label>" + (ru ? "Имя" : "Name")
                + " <input type=\"text\" name=\"name\" value=\"" + esc(name) + "\"></label> <button type=\"submit\">OK</button></form>");
    }

    static Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8), null);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private int limit() {
        return data.optInt("updatePageLimit", 5);
    }

    private JSONObject recipe(int id) {
        for (JSONObject r : recipes) if (r.optInt("CookBook_ID") == id) return r;
        return null;
    }

    /** {average rating rounded to 2 decimals, vote count} from the base values plus the stored votes. */
    private double[] stats(JSONObject r) {
        Map<String, Integer> v = votes.getOrDefault(r.optInt("CookBook_ID"), Map.of());
        int c0 = r.optInt("VotesCount"), c = c0 + v.size();
        double sum = r.optDouble("Rating", 0) * c0 + v.values().stream().mapToInt(Integer::intValue).sum();
        return new double[] {c == 0 ? 0 : Math.round(sum / c * 100) / 100.0, c};
    }

    static String inserts(String table, String[] cols, JSONArray rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) out.add(insert(table, cols, rows.optJSONObject(i)));
        return String.join(";", out);
    }

    static String insert(String table, String[] cols, JSONObject row) {
        StringBuilder b = new StringBuilder("INSERT OR REPLACE INTO " + table + " (" + String.join(", ", cols) + ") VALUES (");
        for (int i = 0; i < cols.length; i++) {
            Object v = row.opt(cols[i]);
            if (i > 0) b.append(", ");
            if (v == null || v == JSONObject.NULL) b.append("NULL");
            else if (v instanceof Number) b.append(v);
            else if (v instanceof Boolean) b.append((Boolean) v ? 1 : 0);
            else b.append('\'').append(v.toString().replace("'", "''")).append('\'');
        }
        return b.append(')').toString();
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A solid 120x90 square whose colour is derived from the image name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[120 * 90];
        Arrays.fill(pixels, name.hashCode() & 0xFFFFFF);
        img.setRGB(0, 0, 120, 90, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        RecipeServer server = new RecipeServer(new File("stubs/recipeserver/data.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
