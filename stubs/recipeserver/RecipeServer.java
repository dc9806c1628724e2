// A local stand-in for the app's recipe server, used by the start command and tests.
// Answers the cookbook/apps API from data.json (next to this file) and serves generated PNG images.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

    private final JSONObject data;
    private final List<JSONObject> recipes = new ArrayList<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, String> adTo = new HashMap<>();
    private final Map<String, Long> loadTimes = new HashMap<>();
    private final Map<Integer, Map<String, Integer>> votes = new HashMap<>();
    private final Map<Integer, Long> voteTimes = new HashMap<>();
    private long clock; // orders votes and load times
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

    public synchronized void addRecipe(JSONObject recipe) {
        int id = recipe.optInt("CookBook_ID");
        recipes.removeIf(r -> r.optInt("CookBook_ID") == id);
        recipes.add(recipe);
        recipes.sort(Comparator.comparingInt(r -> r.optInt("CookBook_ID")));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String type = "text/plain; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if (path.matches("/images/[\\w.-]+\\.png")) {
                body = png(path);
                type = "image/png";
            } else if (path.equals("/")) {
                body = answer(query(ex.getRequestURI().getRawQuery())).replace("{host}", "127.0.0.1:" + port).getBytes(UTF_8);
            } else {
                status = 404;
                body = "not found".getBytes(UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = FALSE.getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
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
