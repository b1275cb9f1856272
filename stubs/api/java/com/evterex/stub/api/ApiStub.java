/*
 * Stand-in for the app's REST API (the hosts https://<host>.example/api/web/v1/... that rest/ calls),
 * a server that can't be had. It answers every request of rest/ the way its parser reads it, computed
 * from the data in Db (seeded from data.json) and the request: the JDK's HTTP server and Jackson only.
 * It routes on method and path and ignores the host; params are read from the query, the form or JSON
 * body, and the request headers (the GET requests of rest/ send their params as headers). The token is
 * the access-token query param: none or "demo" is a guest, an unknown one gets 401. Images named by the
 * data are served under /images/ as plain generated PNGs, with URLs built from the request's Host.
 */
package com.evterex.stub.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiStub {

    /**
     * Every API path must start with this; dispatch strips it and matches the rest against the
     * route patterns, so the patterns carry no leading slash.
     */
    static final String PREFIX = "/api/web/v1/";
    /**
     * Index 0 is Monday, the same order open() uses for a shop's hours and breaks lists, so
     * work_time_mon is hours.get(0).
     */
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
    /**
     * Page size used when per-page is missing, zero or negative.
     */
    static final int PER_PAGE = 20;

    /**
     * The whole data set; every handler runs while holding its monitor (see serve), so no two
     * requests change the lists at once.
     */
    public final Db db;
    private final HttpServer server;
    /**
     * Daemon threads, so the pool never keeps the JVM alive on its own; main keeps the process
     * running by joining itself instead.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stub");
        t.setDaemon(true);
        return t;
    });
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Tried in the order added; the first whose pattern fully matches the path and whose method
     * pattern matches the request method wins.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Generated PNG bytes per image name, filled on first request and reused, so a name always
     * yields the same bytes.
     */
    private final Map<String, byte[]> pngs = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Start of the day the server started, in seconds: campaign days count from here. */
    private final long day0 = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();

    /**
     * The returned body decides the answer: a map or list becomes JSON, a byte[] goes out as PNG,
     * and null goes with status 204.
     */
    interface Handler {
        Object handle(Call c) throws Exception;
    }

    /**
     * method is a regex alternation such as "PATCH|POST", matched against the upper-cased request
     * method.
     */
    record Route(String method, Pattern path, Handler handler) {
    }

    /**
     * Thrown by handlers to end a request with this status and body; serve catches it and
     * serializes body as it is.
     */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Object body;

        ApiError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** One request: its params, path groups, caller and what the answer carries besides the body. */
    final class Call {
        final HttpExchange ex;
        /**
         * Names lose a trailing [], so "categories[]=1&categories[]=2" collects as categories [1,
         * 2]; query values are added before body values.
         */
        final Map<String, List<String>> params = new HashMap<>();
        /**
         * Set by dispatch to the matching route's matcher, so arg(n) reads the path's capture
         * groups.
         */
        Matcher args;
        /**
         * Set only when the body starts with { or [; orderDelivery reads nested data from it.
         */
        JsonNode json;
        /**
         * Null for a guest; dispatch sets it from access-token just before the handler runs.
         */
        Db.Account user;
        /**
         * Handlers change this to 201 after creating or 204 after deleting; serve sends it.
         */
        int status = 200;
        /**
         * Set by page(); when not null, serve sends it as X-Pagination-Page-Count.
         */
        Integer pages;

        /**
         * Reading and parsing happen here, before serve takes the db lock; a malformed JSON body
         * throws and ends as a 500.
         */
        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            // Query first, so for a name given both in the query and in the body p() returns the
            // query value.
            addForm(ex.getRequestURI().getRawQuery());
            // The body is read whole before any route is chosen, even for GET.
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                json = mapper.readTree(text);
                // Only top-level fields become params, each through asText(); a nested object or
                // array gives an empty string, and a top-level array adds none.
                json.fields().forEachRemaining(f -> add(f.getKey(), f.getValue().asText()));
            } else {
                // Any body that is not JSON is parsed as form-encoded pairs.
                addForm(text);
            }
        }

        private void addForm(String form) {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                // A pair without = gives the name with an empty value, e.g. "flag" becomes
                // flag="".
                add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private void add(String name, String value) {
            params.computeIfAbsent(name.endsWith("[]") ? name.substring(0, name.length() - 2) : name,
                    k -> new ArrayList<>()).add(value);
        }

        /** The named param from the query or body, else from a request header of that name; null if none. */
        String p(String name) {
            List<String> v = params.get(name);
            // Only the first value of a repeated param is returned.
            return v != null ? v.get(0) : ex.getRequestHeaders().getFirst(name);
        }

        /** Every value of a list param such as categories[] or sections[]. */
        List<Integer> ints(String name) {
            // Values that are not plain digits are dropped; a missing param gives an empty list,
            // which the searches read as no filter.
            return params.getOrDefault(name, List.of()).stream().filter(v -> v.matches("\\d+"))
                    .map(Integer::valueOf).collect(Collectors.toList());
        }

        int id(String name) {
            String v = p(name);
            // -1 means missing or not a plain non-negative integer; the searches read a negative
            // id as no filter, e.g. shop_id=abc matches every shop.
            return v != null && v.trim().matches("\\d+") ? Integer.parseInt(v.trim()) : -1;
        }

        String arg(int group) {
            // Valid only once dispatch has set args.
            return args.group(group);
        }

        String host() {
            String host = ex.getRequestHeaders().getFirst("Host");
            // Falls back to the bound address when the request has no Host header, so image URLs
            // stay absolute.
            return host != null ? host : "127.0.0.1:" + port();
        }
    }

    private ApiStub(int port) throws IOException {
        db = Db.load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context for every path; dispatch does all the routing itself.
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        // Routes are registered before start, so no request can arrive while the list is still
        // empty.
        routes();
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static ApiStub start(int port) {
        try {
            return new ApiStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once without waiting for exchanges in progress, then interrupts the pool's
        // threads.
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        // Port from the first argument, else 8080; a non-numeric argument throws
        // NumberFormatException.
        ApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on http://127.0.0.1:" + stub.port());
        // Joins the current thread, which never ends, so the process runs until killed; the daemon
        // server threads would not keep it alive alone.
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void on(String methods, String path, Handler handler) {
        // Compiled once; dispatch uses matches(), so a pattern must cover the whole path after the
        // prefix.
        routes.add(new Route(methods, Pattern.compile(path), handler));
    }

    private void routes() {
        on("GET", "user/login", this::login);
        on("POST", "user/signup", this::signup);
        on("POST", "user/request-password-reset", this::resetPassword);

        // need() turns a guest into a 401 here.
        on("GET", "profile/view", c -> profile(need(c)));
        on("PATCH|POST", "profile/update", this::updateProfile);
        on("GET", "profile/history", this::history);
        // All of the caller's rows, items and sales alike, grouped by shop.
        on("GET", "profile/saved-items", c -> basket(c, b -> true));
        // Answers a bare number: the count of the caller's basket rows of both types.
        on("GET", "profile/saved-items-count", c -> basketOf(need(c)).size());
        on("GET", "profile/saved-items-map", this::basketMap);
        // The caller's saved shops, nearest first when lat and lng are sent, not paged.
        on("GET", "profile/saved-shops", c -> sortByDistance(c, favouriteShops(need(c))).stream()
                .map(s -> shopJson(c, s)).collect(Collectors.toList()));
        // A guest gets 0 rather than a 401.
        on("GET", "profile/new-discounts-count", c -> c.user == null ? 0
                : db.discounts.stream().filter(d -> d.userId == c.user.id && d.isNew).count());
        // Counts only running campaigns; a guest has read none, so every running campaign counts
        // for them.
        on("GET", "profile/unread-campaign-count", c -> db.campaigns.stream()
                .filter(s -> active(s) && isNew(c, s)).count());
        on("POST", "profile/order-delivery", this::orderDelivery);

        on("POST", "saved-items", this::saveItem);
        // Both routes share a path and only the method chooses between them; any other method on
        // it gives 405.
        on("PATCH|PUT", "saved-items/(\\d+)", this::checkItem);
        on("DELETE", "saved-items/(\\d+)", this::deleteItem);
        on("POST", "saved-shops", this::saveShop);
        on("DELETE", "saved-shops", this::deleteShop);

        // Sorted before paging, so page 1 holds the nearest shops.
        on("GET", "shops/search", c -> page(c, sortByDistance(c, shopsWhere(c, s -> true))).stream()
                .map(s -> shopJson(c, s)).collect(Collectors.toList()));
        on("GET", "shops/search-map", c -> markers(c, shopsWhere(c, s -> true)));
        on("GET", "shops/feed", this::feed);
        on("GET", "shops/shop-items", this::shopItems);
        on("GET", "shops/items", this::shopCategories);
        on("GET", "shops/images", c -> shop(c.id("id")).photos.stream()
                .map(p -> obj("id", p, "image_url", img(c, p))).collect(Collectors.toList()));
        on("GET", "shops/phones", c -> {
            List<String> phones = shop(c.id("id")).phones;
            List<Object> out = new ArrayList<>();
            // Ids are the 1-based positions in the shop's phone list, not stored ids.
            for (int i = 0; i < phones.size(); i++) out.add(obj("id", i + 1, "title", phones.get(i)));
            return out;
        });
        on("GET", "shops/reviews", c -> reviews(c, "shop"));
        // GET and POST both count a view; see view().
        on("GET|POST", "shops/detail-view", c -> view(c, "shop"));
        on("GET", "shops/saved-items", c -> {
            int shopId = shop(c.id("id")).id;
            // Only the caller's basket rows for that shop, grouped as in basket().
            return basket(c, b -> b.shopId == shopId);
        });
        // Named paths such as shops/feed never reach this route, since \d+ only matches digits.
        on("GET", "shops/(\\d+)", c -> shopJson(c, shop(Integer.parseInt(c.arg(1)))));

        on("GET", "shop-items/search", c -> page(c, sortItems(c, itemsWhere(c))).stream()
                .map(i -> itemJson(c, i)).collect(Collectors.toList()));
        on("GET", "shop-items/search-map", c -> {
            List<Db.Item> items = itemsWhere(c);
            // The map shows the shops having at least one matching item, not the items themselves.
            return markers(c, db.shops.stream().filter(s -> items.stream().anyMatch(i -> i.shopId == s.id))
                    .collect(Collectors.toList()));
        });
        on("GET", "shop-items/reviews", c -> reviews(c, "shop_item"));
        on("GET|POST", "shop-items/detail-view", c -> view(c, "shop_item"));
        on("GET", "shop-items/(\\d+)", c -> itemDetail(c, item(Integer.parseInt(c.arg(1)))));

        on("GET", "marketing-campaigns/search", c -> page(c, sortCampaigns(c, campaignsWhere(c))).stream()
                .map(s -> saleJson(c, s)).collect(Collectors.toList()));
        on("GET", "marketing-campaigns/search-map", c -> {
            List<Db.Campaign> sales = campaignsWhere(c);
            return markers(c, db.shops.stream().filter(s -> sales.stream().anyMatch(a -> a.shopId == s.id))
                    .collect(Collectors.toList()));
        });
        on("GET", "marketing-campaigns/shops", c -> shopsWithSales(c, db.shops));
        on("GET", "marketing-campaigns/fav-shops", c -> shopsWithSales(c, favouriteShops(need(c))));
        on("GET", "marketing-campaigns/reviews", c -> reviews(c, "marketing_campaign"));
        on("GET|POST", "marketing-campaigns/mark-read", this::markRead);
        on("GET|POST", "marketing-campaigns/detail-view", c -> view(c, "marketing_campaign"));
        on("GET", "marketing-campaigns/(\\d+)", c -> saleJson(c, campaign(Integer.parseInt(c.arg(1)))));

        on("GET", "item-categories/search", this::categoriesWhere);
        on("GET", "item-categories/search-map", c -> {
            // An id param, when given, takes precedence over title; c.id is read again per
            // category but gives the same value each time.
            List<Db.Category> cats = db.categories.stream().filter(k -> c.id("id") >= 0
                    ? k.id == c.id("id") : like(k.name, c.p("title"))).collect(Collectors.toList());
            return markers(c, db.shops.stream().filter(s -> cats.stream()
                    .anyMatch(k -> shopHasCategory(s.id, k.id))).collect(Collectors.toList()));
        });
        // Lists the shop categories whose section is the id param.
        on("GET", "shop-category-sections/categories", c -> db.shopCategories.stream()
                .filter(k -> k.sectionId == c.id("id")).map(k -> obj("id", k.id, "title", k.title))
                .collect(Collectors.toList()));

        // Lists the caller's discounts; each keeps is_new "1" until discountDetail opens it.
        on("GET", "discounts", c -> db.discounts.stream().filter(d -> d.userId == need(c).id)
                .map(d -> discountJson(c, d)).collect(Collectors.toList()));
        // The segment may be empty or non-numeric; discountDetail compares it as text with each
        // id.
        on("GET", "discounts/([^/]*)", this::discountDetail);
        // One answer holding the first three of each kind; see searchAll.
        on("GET", "common/search-detail", this::searchAll);

        on("POST", "shop-reviews", c -> addReview(c, "shop", "shop_id"));
        on("POST", "shop-item-reviews", c -> addReview(c, "shop_item", "item_id"));
        on("POST", "campaign-reviews", c -> addReview(c, "marketing_campaign", "campaign_id"));
    }

    private void serve(HttpExchange ex) throws IOException {
        int status;
        Object body;
        Integer pages = null;
        try {
            Call c = new Call(ex);
            // Every handler runs under the db monitor, so requests are served one at a time
            // against the shared lists and counters.
            synchronized (db) {
                body = dispatch(c);
            }
            status = c.status;
            pages = c.pages;
        } catch (ApiError e) {
            status = e.status;
            body = e.body;
        } catch (Exception e) {
            // Any other exception becomes a 500 whose message is the exception's text.
            status = 500;
            body = error(500, "Internal Server Error", String.valueOf(e));
        }
        byte[] out;
        // Only image() returns bytes; they are sent as they are.
        if (body instanceof byte[]) {
            out = (byte[]) body;
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            // A 204 sends no body; anything else, including a null from a handler that left status
            // 200, is written by Jackson as JSON.
            out = status == 204 ? new byte[0] : mapper.writeValueAsBytes(body);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        if (pages != null) ex.getResponseHeaders().set("X-Pagination-Page-Count", String.valueOf(pages));
        // Length -1 tells the HttpServer that no body follows, as a 204 requires.
        ex.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (status != 204) os.write(out);
        }
    }

    private Object dispatch(Call c) throws Exception {
        String method = c.ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = c.ex.getRequestURI().getPath();
        // Images are served before the prefix check and before access-token is read, so they need
        // no sign-in.
        if (path.startsWith("/images/") && method.equals("GET")) return image(path.substring(8));
        if (!path.startsWith(PREFIX)) throw new ApiError(404, error(404, "Not Found", "Page not found."));
        path = path.substring(PREFIX.length());
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path().matcher(path);
            if (!m.matches()) continue;
            // Remembered so that a path known under another method gives 405 instead of 404.
            pathKnown = true;
            if (!method.matches(r.method())) continue;
            c.args = m;
            // The token is only checked once a route matches, so an unknown path with a bad token
            // still gives 404, not 401.
            c.user = user(c);
            return r.handler().handle(c);
        }
        throw pathKnown ? new ApiError(405, error(405, "Method Not Allowed", "Method Not Allowed. This URL can only handle other methods."))
                : new ApiError(404, error(404, "Not Found", "Page not found."));
    }

    // ---------------------------------------------------------------- answers and errors

    static Map<String, Object> obj(Object... kv) {
        // Keys and values alternate, so kv needs an even length; LinkedHashMap keeps the given
        // order in the JSON.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> error(int status, String name, String message) {
        // The shape of every error except 422; code is always 0.
        return obj("name", name, "message", message, "code", 0, "status", status);
    }

    static ApiError notFound(String what) {
        return new ApiError(404, error(404, "Not Found", what + " not found."));
    }

    /** 422 with one {field, message} per pair given. */
    static ApiError invalid(String... fieldMessage) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < fieldMessage.length; i += 2) list.add(obj("field", fieldMessage[i], "message", fieldMessage[i + 1]));
        // Unlike other errors, a 422 body is a bare list, e.g. invalid("email", "x", "password",
        // "y") gives two objects in that order.
        return new ApiError(422, list);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    static String flag(boolean b) {
        // Booleans go out as the strings "1" or "", never true or false.
        return b ? "1" : "";
    }

    static boolean like(String text, String query) {
        // A null or blank query matches everything; otherwise a case-insensitive substring test
        // with the query trimmed, so "  Milk" finds "Skimmed milk".
        return query == null || query.isBlank()
                || str(text).toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
    }

    static long now() {
        // Epoch seconds, the unit used for review, visit, order and campaign times.
        return System.currentTimeMillis() / 1000;
    }

    /** Cuts out the page asked for (page, per-page) and sets X-Pagination-Page-Count. */
    <T> List<T> page(Call c, List<T> all) {
        // A missing or non-positive per-page falls back to 20, and a page below 1 becomes 1.
        int per = c.id("per-page") > 0 ? c.id("per-page") : PER_PAGE;
        int page = Math.max(1, c.id("page"));
        // Ceiling division: 45 rows at 20 per page give (45 + 19) / 20 = 3 pages, and no rows give
        // 0.
        c.pages = (all.size() + per - 1) / per;
        int from = Math.min(all.size(), (page - 1) * per);
        // A page past the end is empty, e.g. page 4 of 45 rows starts at min(45, 60) = 45; the
        // result is a subList view of all.
        return all.subList(from, Math.min(all.size(), from + per));
    }

    // ---------------------------------------------------------------- accounts

    private Db.Account user(Call c) {
        // Read from the query or body params only, never from headers as p() would.
        String token = str(c.params.getOrDefault("access-token", List.of("")).get(0)).trim();
        // No token or "demo" means a guest: handlers calling need() then answer 401, the others
        // answer without personal fields.
        if (token.isEmpty() || token.equals("demo")) return null;
        Db.Account a = db.account(token);
        // A token naming no account fails the whole request with 401, even on routes open to
        // guests.
        if (a == null) throw unauthorized();
        return a;
    }

    private static ApiError unauthorized() {
        return new ApiError(401, error(401, "Unauthorized", "Your request was made with invalid credentials."));
    }

    private static Db.Account need(Call c) {
        if (c.user == null) throw unauthorized();
        return c.user;
    }

    private static Map<String, Object> tokenJson(Db.Account a) {
        return obj("id", a.id, "email", a.email, "auth_key", a.token, "barcode", a.barcode);
    }

    private Object login(Call c) {
        // Credentials come only from HTTP Basic auth, not from params.
        String auth = str(c.ex.getRequestHeaders().getFirst("Authorization"));
        String[] cred = {"", ""};
        if (auth.startsWith("Basic ")) {
            try {
                // A limit of 2 keeps any colon inside the password; text without a colon gives one
                // element and so an empty password.
                cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Invalid Base64 leaves both empty, which then fails like a wrong password.
        String email = cred[0], password = cred.length > 1 ? cred[1] : "";
        // The email is matched trimmed and case-insensitive, the password exactly.
        Db.Account a = db.accounts.stream().filter(x -> x.email.equalsIgnoreCase(email.trim())
                && x.password.equals(password)).findFirst().orElse(null);
        // An unknown email and a wrong password give the same 422.
        if (a == null) throw invalid("password", "Incorrect username or password.");
        return tokenJson(a);
    }

    private Object signup(Call c) {
        // The email is trimmed, the password is not.
        String email = str(c.p("email")).trim(), password = str(c.p("password")), provider = str(c.p("security_provider"));
        // Looked up before validation so the provider path below can return early.
        Db.Account existing = db.accounts.stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
        // An account made through Facebook or VK signs in again through the same provider.
        if (existing != null && !provider.isEmpty() && provider.equals(existing.provider) && existing.password.equals(password)) {
            return tokenJson(existing);
        }
        // All failures are gathered and sent together in one 422, in the order email, password,
        // security_provider, then the profile flags.
        List<String> errors = new ArrayList<>();
        if (email.isEmpty()) err(errors, "email", "Email cannot be blank.");
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) err(errors, "email", "Email is not a valid email address.");
        else if (existing != null) err(errors, "email", "This email address has already been taken.");
        if (password.isEmpty()) err(errors, "password", "Password cannot be blank.");
        else if (provider.isEmpty() && password.length() < 6) {
            // With Facebook or VK the password is the provider's user id, whatever its length.
            err(errors, "password", "Password should contain at least 6 characters.");
        }
        // The empty alternative allows no provider, meaning a plain email account.
        if (!provider.matches("|fb|vk")) err(errors, "security_provider", "Security Provider is invalid.");
        checkFlags(c, errors);
        if (!errors.isEmpty()) throw invalid(errors.toArray(new String[0]));
        Db.Account a = new Db.Account();
        a.id = Db.nextId(db.accounts, x -> x.id);
        a.email = email;
        a.password = password;
        a.provider = provider;
        // 128 random bits as 32 lower-case hex digits, zero-padded, so a value below 2^124 starts
        // with 0.
        a.token = String.format("%032x", new BigInteger(128, random));
        // "20" plus the id padded to ten digits makes the twelve digits ean13 needs: id 1 gives
        // 200000000001 and barcode 2000000000015.
        a.barcode = ean13(String.format("20%010d", a.id));
        // Profile fields sent with the signup are stored with the new account; only checkFlags
        // above validates them.
        setProfile(c, a);
        db.accounts.add(a);
        return tokenJson(a);
    }

    /** Adds a field, message pair for a 422 answer. */
    static void err(List<String> errors, String field, String message) {
        // Errors are a flat field, message, field, message list, so invalid() can take them as
        // varargs.
        errors.add(field);
        errors.add(message);
    }

    static String ean13(String twelve) {
        int sum = 0;
        // Weights alternate 1 and 3 from the left over exactly the first twelve characters, which
        // must be digits.
        for (int i = 0; i < 12; i++) sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        // For 200000000001 the sum is 2·1 + 1·3 = 5 and the check digit (10 − 5) % 10 = 5; a sum
        // ending in 0 gives 0, not 10.
        return twelve + (10 - sum % 10) % 10;
    }

    private Object resetPassword(Call c) {
        String email = str(c.p("email")).trim();
        // The format check comes first, so a malformed address gets the format message whether or
        // not an account exists.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "Email is not a valid email address.");
        if (db.accounts.stream().noneMatch(a -> a.email.equalsIgnoreCase(email))) {
            throw invalid("email", "There is no user with such email.");
        }
        // The address is only recorded in db.passwordResets.
        db.passwordResets.add(email);
        // Jackson writes this as a quoted JSON string.
        return "Check your email for further instructions.";
    }

    private static void checkFlags(Call c, List<String> errors) {
        // Each row is param, label and allowed pattern; the leading empty alternative lets an
        // empty value pass, and absent params are not checked.
        String[][] flags = {{"gender", "Gender", "|0|1|2"}, {"married", "Married", "|0|1"},
                {"has_car", "Has Car", "|0|1"}, {"has_children", "Has Children", "|0|1"}, {"birthday", "Birthday", "|-?\\d+"}};
        for (String[] f : flags) {
            String v = c.p(f[0]);
            // Values are trimmed before matching, as setProfile trims before storing.
            if (v != null && !v.trim().matches(f[2])) err(errors, f[0], f[1] + " is invalid.");
        }
    }

    private static void setProfile(Call c, Db.Account a) {
        // Only params present change the account; one present but empty clears its field to "".
        if (c.p("full_name") != null) a.fullName = c.p("full_name").trim();
        if (c.p("phone") != null) a.phone = c.p("phone").trim();
        if (c.p("address") != null) a.address = c.p("address").trim();
        if (c.p("birthday") != null) a.birthday = c.p("birthday").trim();
        if (c.p("gender") != null) a.gender = c.p("gender").trim();
        if (c.p("married") != null) a.married = c.p("married").trim();
        if (c.p("has_car") != null) a.hasCar = c.p("has_car").trim();
        if (c.p("has_children") != null) a.hasChildren = c.p("has_children").trim();
    }

    private static Map<String, Object> profile(Db.Account a) {
        return obj("id", a.id, "email", a.email, "full_name", a.fullName, "phone", a.phone, "birthday", a.birthday,
                "address", a.address, "gender", a.gender, "married", a.married, "has_car", a.hasCar,
                "has_children", a.hasChildren, "barcode", a.barcode);
    }

    private Object updateProfile(Call c) {
        Db.Account a = need(c);
        List<String> errors = new ArrayList<>();
        checkFlags(c, errors);
        // Length is measured before trimming, so trailing spaces count toward the 255.
        if (c.p("full_name") != null && c.p("full_name").length() > 255) {
            err(errors, "full_name", "Full Name should contain at most 255 characters.");
        }
        // Validation finishes before setProfile runs, so a 422 leaves the account unchanged.
        if (!errors.isEmpty()) throw invalid(errors.toArray(new String[0]));
        setProfile(c, a);
        return profile(a);
    }

    // ---------------------------------------------------------------- look-ups and computed fields

    private Db.Shop shop(int id) {
        // Wraps db.shop so a missing id ends the request with 404 "Shop not found.".
        Db.Shop s = db.shop(id);
        if (s == null) throw notFound("Shop");
        return s;
    }

    private Db.Item item(int id) {
        Db.Item i = db.item(id);
        if (i == null) throw notFound("Item");
        return i;
    }

    private Db.Campaign campaign(int id) {
        Db.Campaign s = db.campaign(id);
        if (s == null) throw notFound("Campaign");
        return s;
    }

    private String img(Call c, String name) {
        return name == null || name.isEmpty() ? "" : "http://" + c.host() + "/images/" + name;
    }

    /** The caller's position from lat and lng, or null. */
    private static double[] here(Call c) {
        try {
            // A missing lat or lng throws NullPointerException and a non-numeric one
            // NumberFormatException; both give null.
            return new double[]{Double.parseDouble(c.p("lat")), Double.parseDouble(c.p("lng"))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Kilometres from the caller to the shop, or -1 when the caller sent no position. */
    private static double km(Call c, Db.Shop s) {
        double[] h = here(c);
        if (h == null) return -1;
        double dLat = Math.toRadians(s.lat - h[0]), dLng = Math.toRadians(s.lng - h[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(h[0])) * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine great-circle distance on a sphere of radius 6371 km: two points one degree of
        // latitude apart give about 111.195 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String distance(Call c, Db.Shop s) {
        double km = km(c, s);
        // Three decimals with a dot whatever the default locale, e.g. "111.195"; no position gives
        // "".
        return km < 0 ? "" : String.format(Locale.ROOT, "%.3f", km);
    }

    private static List<Db.Shop> sortByDistance(Call c, List<Db.Shop> shops) {
        List<Db.Shop> out = new ArrayList<>(shops);
        // Without a position every km is -1, and List.sort is stable, so the data order is kept.
        out.sort(Comparator.comparingDouble(s -> km(c, s)));
        return out;
    }

    private List<Db.Item> sortItems(Call c, List<Db.Item> items) {
        List<Db.Item> out = new ArrayList<>(items);
        // Items sort by the distance to their own shop.
        out.sort(Comparator.comparingDouble(i -> km(c, db.shop(i.shopId))));
        return out;
    }

    private List<Db.Campaign> sortCampaigns(Call c, List<Db.Campaign> sales) {
        List<Db.Campaign> out = new ArrayList<>(sales);
        out.sort(Comparator.comparingDouble(s -> km(c, db.shop(s.shopId))));
        return out;
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        // "HH:MM" to minutes since midnight, e.g. "09:30" gives 570.
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    private static boolean within(String range, int minute) {
        String[] p = str(range).split("-");
        // The end is exclusive: "09:00-18:00" holds 600 (10:00) but not 1080 (18:00); text without
        // one dash gives false, and a range ending before it starts never holds.
        return p.length == 2 && minute >= minutes(p[0]) && minute < minutes(p[1]);
    }

    /** Open now by the shop's hours of today, and not on its break. */
    static boolean open(Db.Shop s) {
        LocalDateTime t = LocalDateTime.now();
        // getDayOfWeek counts Monday as 1, so day 0 is Monday, matching DAYS; times are the
        // server's local clock.
        int day = t.getDayOfWeek().getValue() - 1, minute = t.getHour() * 60 + t.getMinute();
        // A day missing from hours means closed, one missing from breaks means no break.
        return day < s.hours.size() && within(s.hours.get(day), minute)
                && !(day < s.breaks.size() && within(s.breaks.get(day), minute));
    }

    private long from(Db.Campaign s) {
        // fromDay counts days from the server's start day, e.g. -2 starts two local midnights
        // before day0, each day taken as 86400 s.
        return day0 + s.fromDay * 86400L;
    }

    private long to(Db.Campaign s) {
        // Adds 86399 so the last day counts until 23:59:59.
        return day0 + s.toDay * 86400L + 86399;
    }

    private boolean active(Db.Campaign s) {
        // Both ends are inclusive.
        return from(s) <= now() && now() <= to(s);
    }

    /** Unread by the caller; for a guest, who can keep nothing read, every sale is new. */
    private static boolean isNew(Call c, Db.Campaign s) {
        return c.user == null || !c.user.readCampaigns.contains(s.id);
    }

    private List<Db.Review> reviewsOf(String type, int id) {
        // Newest first by date, so the first match for a user below is that user's review.
        return db.reviews.stream().filter(r -> r.type.equals(type) && r.targetId == id)
                .sorted(Comparator.comparingLong((Db.Review r) -> r.date).reversed()).collect(Collectors.toList());
    }

    private Object avgRating(String type, int id) {
        // One decimal: ratings 4, 5, 5 average 4.667, times 10 rounds to 47, giving 4.7; no
        // reviews give 0.0.
        return Math.round(reviewsOf(type, id).stream().mapToInt(r -> r.rating).average().orElse(0) * 10) / 10.0;
    }

    /** Adds reviews_count, avg_rating, my_rating and my_review of the object to m. */
    private void putRatings(Call c, Map<String, Object> m, String type, int id) {
        List<Db.Review> all = reviewsOf(type, id);
        // A guest never gets my_rating or my_review.
        Db.Review mine = c.user == null ? null : all.stream().filter(r -> r.userId == c.user.id).findFirst().orElse(null);
        m.put("reviews_count", all.size());
        m.put("avg_rating", avgRating(type, id));
        // my_rating goes out as a string, "" when the caller has no review here.
        m.put("my_rating", mine == null ? "" : String.valueOf(mine.rating));
        m.put("my_review", mine == null ? "" : mine.description);
    }

    private Db.Category root(Db.Category k) {
        while (k != null && k.parentId != 0) k = db.category(k.parentId);
        // Follows parent links until parentId 0, giving the top category, e.g. 12 under 3 under a
        // root gives that root.
        return k;
    }

    /** True when category id is catId or lies under it. */
    private boolean under(int id, int catId) {
        // Checks the category itself, then each ancestor: under(12, 3) is true when 12's parent is
        // 3, under(3, 12) is false.
        for (Db.Category k = db.category(id); k != null; k = k.parentId == 0 ? null : db.category(k.parentId)) {
            if (k.id == catId) return true;
        }
        return false;
    }

    private boolean shopHasCategory(int shopId, int catId) {
        // A shop has a category when any of its items lies in it or below it.
        return db.items.stream().anyMatch(i -> i.shopId == shopId && under(i.categoryId, catId));
    }

    private List<Db.Shop> favouriteShops(Db.Account a) {
        // Favourites whose shop db.shop no longer finds are dropped.
        return db.favourites.stream().filter(f -> f.userId == a.id).map(f -> db.shop(f.shopId))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    private List<Db.SavedItem> basketOf(Db.Account a) {
        return db.basket.stream().filter(b -> b.userId == a.id).collect(Collectors.toList());
    }

    private Db.ShopCategory shopCategory(Db.Shop s) {
        // The shop's category from shopCategories, the list sections group, not the item category
        // tree.
        return db.shopCategories.stream().filter(k -> k.id == s.categoryId).findFirst().orElse(null);
    }

    private int section(Db.Shop s) {
        Db.ShopCategory k = shopCategory(s);
        // 0 when the shop's category is not found.
        return k == null ? 0 : k.sectionId;
    }

    private String savedCount(Call c, Db.Shop s) {
        long n = c.user == null ? 0 : basketOf(c.user).stream().filter(b -> b.shopId == s.id).count();
        // "" rather than "0" when the caller saved nothing there or is a guest.
        return n == 0 ? "" : String.valueOf(n);
    }

    // ---------------------------------------------------------------- JSON of the objects

    private Map<String, Object> shopJson(Call c, Db.Shop s) {
        // photo is the first photo's URL, "" without photos; status is always 1.
        Map<String, Object> m = obj("id", s.id, "user_id", s.userId, "title", s.title, "address", s.address,
                "category_id", s.categoryId, "photo", img(c, s.photos.isEmpty() ? "" : s.photos.get(0)),
                "lng", s.lng, "lat", s.lat, "status", 1, "integrated_1c", flag(s.integrated1c), "views_count", s.views);
        putRatings(c, m, "shop", s.id);
        // All seven work_time_* and break_* keys are always sent; days beyond the shop's lists
        // send "".
        for (int i = 0; i < 7; i++) m.put("work_time_" + DAYS[i], i < s.hours.size() ? s.hours.get(i) : "");
        for (int i = 0; i < 7; i++) m.put("break_" + DAYS[i], i < s.breaks.size() ? s.breaks.get(i) : "");
        // cat is null when the shop's category is not found; section_id then sends 0 and
        // category_title "".
        Db.ShopCategory cat = shopCategory(s);
        long items = db.items.stream().filter(i -> i.shopId == s.id).count();
        // A shop without goods or services sends "", which hides its goods row on the store screen.
        m.putAll(obj("items_count", items == 0 ? "" : String.valueOf(items),
                "distance", distance(c, s),
                "is_saved", flag(c.user != null && favouriteShops(c.user).contains(s)),
                "description", s.description, "section_id", cat == null ? 0 : cat.sectionId, "website", s.website,
                "category_title", cat == null ? "" : cat.title, "is_open", flag(open(s))));
        return m;
    }

    /** One item in lists: the fields of the search, shop-items and feed parsers together. */
    private Map<String, Object> itemJson(Call c, Db.Item i) {
        Db.Shop s = db.shop(i.shopId);
        // root_category_id is the top of the item's category chain, 0 when root() gives null.
        Db.Category root = root(db.category(i.categoryId));
        // default_image and image carry the same URL, the first image or "".
        String image = img(c, i.images.isEmpty() ? "" : i.images.get(0));
        return obj("id", i.id, "shop_id", i.shopId, "category_id", i.categoryId, "title", i.title,
                "stock_availability", i.stock, "price", i.price, "uom", i.uom, "shop_title", s.title,
                "distance", distance(c, s), "default_image", image, "image", image,
                "root_category_id", root == null ? 0 : root.id);
    }

    private Object itemDetail(Call c, Db.Item i) {
        Db.Shop s = db.shop(i.shopId);
        Map<String, Object> m = itemJson(c, i);
        // Adds the detail-only fields on top of the list fields; ucat_present carries i.partner as
        // stored.
        m.putAll(obj("barcode", i.barcode, "description", i.description, "views_count", i.views,
                "ucat_present", i.partner, "manufacturer_title", i.manufacturer,
                "manufacturer_logo", img(c, i.manufacturerLogo), "shop_address", s.address));
        putRatings(c, m, "shop_item", i.id);
        // Every image as an object with one link field, in stored order.
        m.put("images", i.images.stream().map(p -> obj("link", img(c, p))).collect(Collectors.toList()));
        return m;
    }

    private Map<String, Object> saleJson(Call c, Db.Campaign a) {
        Db.Shop s = db.shop(a.shopId);
        Map<String, Object> m = obj("id", a.id, "user_id", s.userId, "shop_id", a.shopId, "title", a.title,
                "description", a.description, "date_from", from(a), "date_to", to(a), "status", flag(active(a)),
                "views_count", a.views);
        putRatings(c, m, "marketing_campaign", a.id);
        // avatar is the shop's first photo; filename is the bare image name and image_url its full
        // URL.
        m.putAll(obj("avatar", img(c, s.photos.isEmpty() ? "" : s.photos.get(0)), "filename", a.image,
                "price", a.price, "image_url", img(c, a.image), "address", s.address, "shop_title", s.title,
                "distance", distance(c, s), "lat", s.lat, "lng", s.lng, "is_new", flag(isNew(c, a))));
        return m;
    }

    private Map<String, Object> markerJson(Call c, Db.Shop s) {
        // saved_item_count counts the caller's basket rows at this shop, "" for none.
        return obj("marker_type", "single", "shop_id", s.id, "shop_title", s.title, "shop_address", s.address,
                "lat", s.lat, "lng", s.lng, "saved_item_count", savedCount(c, s), "distance", distance(c, s),
                "section_id", section(s), "integrated_1c", flag(s.integrated1c),
                "is_open", flag(open(s)));
    }

    /**
     * Markers for the shops inside the bounds sent (lat_min, lng_min, lat_max, lng_max): below zoom 16
     * shops sharing a grid cell of a quarter tile become one cluster with their count and mean position.
     */
    private Object markers(Call c, Collection<Db.Shop> shops) {
        double[] b = new double[4];
        String[] names = {"lat_min", "lng_min", "lat_max", "lng_max"};
        boolean bounded = true;
        for (int i = 0; i < 4; i++) {
            try {
                b[i] = Double.parseDouble(c.p(names[i]));
            } catch (RuntimeException e) {
                // A bound missing or not a number switches the bounds filter off entirely.
                bounded = false;
            }
        }
        final boolean inBounds = bounded;
        // When lng_min exceeds lng_max the box crosses the 180° meridian, so a shop passes if it
        // lies east of lng_min or west of lng_max.
        List<Db.Shop> visible = shops.stream().filter(s -> !inBounds
                || (s.lat >= b[0] && s.lat <= b[2] && (b[1] <= b[3] ? s.lng >= b[1] && s.lng <= b[3] : s.lng >= b[1] || s.lng <= b[3])))
                .collect(Collectors.toList());
        double zoom;
        try {
            zoom = Double.parseDouble(c.p("zoom"));
        } catch (RuntimeException e) {
            // No zoom means 99, which is at least 16, so every shop gets its own marker.
            zoom = 99;
        }
        Map<String, List<Db.Shop>> cells = new LinkedHashMap<>();
        // Cell edge in degrees: a tile is 360/2^zoom wide, cut in four, e.g. zoom 10 gives 360 /
        // 1024 / 4 ≈ 0.088°.
        double cell = 360 / Math.pow(2, zoom) / 4;
        for (Db.Shop s : visible) {
            // floor aligns cells on a grid from 0, so shops on either side of 0 never share a
            // cell; at zoom 16 or more the shop id alone is the key.
            String key = zoom >= 16 ? "s" + s.id : Math.floor(s.lat / cell) + ":" + Math.floor(s.lng / cell);
            cells.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }
        List<Object> out = new ArrayList<>();
        for (List<Db.Shop> group : cells.values()) {
            // A cell with one shop gives a normal marker; two or more make a cluster at their mean
            // lat and lng.
            if (group.size() == 1) {
                out.add(markerJson(c, group.get(0)));
            } else {
                out.add(obj("marker_type", "cluster", "lat", group.stream().mapToDouble(s -> s.lat).average().orElse(0),
                        "lng", group.stream().mapToDouble(s -> s.lng).average().orElse(0), "shop_count", group.size()));
            }
        }
        return out;
    }

    private Map<String, Object> savedJson(Call c, Db.SavedItem b) {
        Db.Shop s = db.shop(b.shopId);
        // item_type decides whether itemId names an item or a sale; a row whose item or sale is
        // gone sends empty title and price.
        boolean isItem = b.itemType.equals("shop_item");
        Db.Item i = isItem ? db.item(b.itemId) : null;
        Db.Campaign a = isItem ? null : db.campaign(b.itemId);
        // is_changed compares this price with the one kept at save time: saved "100", now "120"
        // gives "1".
        String price = isItem ? (i == null ? "" : i.price) : (a == null ? "" : a.price);
        return obj("id", b.id, "shop_id", b.shopId, "item_id", b.itemId, "item_type", b.itemType,
                "shop_title", s == null ? "" : s.title, "title", isItem ? (i == null ? "" : i.title) : (a == null ? "" : a.title),
                "price", price, "is_changed", flag(!price.equals(b.price)), "is_checked", b.checked,
                "uom", i == null ? "" : i.uom, "distance", s == null ? "" : distance(c, s));
    }

    private Map<String, Object> reviewJson(Db.Review r) {
        Db.Account author = db.accounts.stream().filter(a -> a.id == r.userId).findFirst().orElse(null);
        // The shop behind the reviewed object, which gives owner_username and owner_id.
        int shopId = r.type.equals("shop") ? r.targetId
                : r.type.equals("shop_item") ? db.item(r.targetId).shopId : db.campaign(r.targetId).shopId;
        Db.Shop s = db.shop(shopId);
        // The target id goes out under a key named after its type.
        String key = r.type.equals("shop") ? "shop_id" : r.type.equals("shop_item") ? "item_id" : "campaign_id";
        // answer_date is sent only when there is an answer, else "".
        return obj("id", r.id, "user_id", r.userId, key, r.targetId, "barcode", author == null ? "" : author.barcode,
                "description", r.description, "answer", r.answer, "rating", r.rating, "review_date", r.date,
                "answer_date", r.answer.isEmpty() ? "" : String.valueOf(r.answerDate),
                "author_username", author == null ? "" : author.fullName, "owner_username", s.owner, "owner_id", s.userId);
    }

    private Map<String, Object> discountJson(Call c, Db.Discount d) {
        Db.Shop s = db.shop(d.shopId);
        return obj("id", d.id, "user_id", d.userId, "shop_id", d.shopId, "barcode", d.barcode, "title", d.title,
                "shop_title", s.title, "shop_address", s.address, "is_new", flag(d.isNew));
    }

    // ---------------------------------------------------------------- searches

    /** Shops by title, shop_id, categories[] (shop categories) and sections[]. */
    private List<Db.Shop> shopsWhere(Call c, Predicate<Db.Shop> more) {
        List<Integer> cats = c.ints("categories"), sections = c.ints("sections");
        // All filters combine with AND; categories[] are compared with the shop's own category,
        // sections[] with that category's section.
        return db.shops.stream().filter(s -> like(s.title, c.p("title")) && more.test(s)
                && (cats.isEmpty() || cats.contains(s.categoryId))
                && (sections.isEmpty() || sections.contains(section(s)))).collect(Collectors.toList());
    }

    /** Items by title, shop_id and categories[] (item categories, with what lies under them). */
    private List<Db.Item> itemsWhere(Call c) {
        int shopId = c.id("shop_id");
        List<Integer> cats = c.ints("categories");
        // Categories match with what lies below them, e.g. categories[]=3 finds an item in 12 when
        // 12 lies under 3.
        return db.items.stream().filter(i -> like(i.title, c.p("title")) && (shopId < 0 || i.shopId == shopId)
                && (cats.isEmpty() || cats.stream().anyMatch(k -> under(i.categoryId, k)))).collect(Collectors.toList());
    }

    /** Running campaigns by title and shop_id. */
    private List<Db.Campaign> campaignsWhere(Call c) {
        int shopId = c.id("shop_id");
        // Finished or not yet started campaigns are never found, whatever the title.
        return db.campaigns.stream().filter(a -> active(a) && like(a.title, c.p("title"))
                && (shopId < 0 || a.shopId == shopId)).collect(Collectors.toList());
    }

    private List<Map<String, Object>> categoriesWhere(Call c) {
        int shopId = c.id("shop_id");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Db.Category k : db.categories) {
            if (!like(k.name, c.p("title"))) continue;
            // shop_count counts the shops, or just shop_id when given, with an item in or under
            // this category; categories with none are left out.
            long shops = db.shops.stream().filter(s -> (shopId < 0 || s.id == shopId) && shopHasCategory(s.id, k.id)).count();
            if (shops > 0) out.add(obj("id", k.id, "name", k.name, "shop_count", shops));
        }
        return out;
    }

    private Object searchAll(Call c) {
        List<Db.Item> items = sortItems(c, itemsWhere(c));
        List<Db.Shop> shops = sortByDistance(c, shopsWhere(c, s -> true));
        List<Db.Campaign> sales = sortCampaigns(c, campaignsWhere(c));
        List<Map<String, Object>> cats = categoriesWhere(c);
        // Each group sends its full total but only its first three entries, nearest first; page
        // and per-page are not read.
        int n = 3;
        return obj("shop-items", obj("total", items.size(), "items", items.stream().limit(n).map(i -> itemJson(c, i)).collect(Collectors.toList())),
                "shops", obj("total", shops.size(), "items", shops.stream().limit(n).map(s -> shopJson(c, s)).collect(Collectors.toList())),
                "marketing-campaigns", obj("total", sales.size(), "items", sales.stream().limit(n).map(a -> saleJson(c, a)).collect(Collectors.toList())),
                "items-categories", obj("total", cats.size(), "items", cats.stream().limit(n).collect(Collectors.toList())));
    }

    /** Shops of sections[] nearest first, a page of them, each with its items in feed_items (kept last). */
    private Object feed(Call c) {
        // Only shops with at least one item; title, categories[] and sections[] still filter
        // through shopsWhere.
        List<Db.Shop> shops = sortByDistance(c, shopsWhere(c, s -> db.items.stream().anyMatch(i -> i.shopId == s.id)));
        List<Object> out = new ArrayList<>();
        for (Db.Shop s : page(c, shops)) {
            // feed_items lists all the shop's items unpaged, with a few of itemJson's fields.
            out.add(obj("id", s.id, "title", s.title, "distance", distance(c, s), "category_id", s.categoryId,
                    "address", s.address, "feed_items", db.items.stream().filter(i -> i.shopId == s.id)
                            .map(i -> {
                                Map<String, Object> m = itemJson(c, i);
                                return obj("id", i.id, "title", i.title, "price", i.price, "image", m.get("image"),
                                        "root_category_id", m.get("root_category_id"));
                            }).collect(Collectors.toList())));
        }
        return out;
    }

    /** The items of shop id in categories[], a page of them. */
    private Object shopItems(Call c) {
        // A missing or unknown id gives 404.
        int shopId = shop(c.id("id")).id;
        List<Integer> cats = c.ints("categories");
        return page(c, db.items.stream().filter(i -> i.shopId == shopId
                && (cats.isEmpty() || cats.stream().anyMatch(k -> under(i.categoryId, k)))).collect(Collectors.toList()))
                .stream().map(i -> itemJson(c, i)).collect(Collectors.toList());
    }

    /**
     * The item categories at level lvl (0 roots, 1 below) under parent_id, for shop_id: choosen_children_count
     * counts the children (or, for a leaf, the items) the shop has there, "" when none.
     */
    private Object shopCategories(Call c) {
        // lvl and parent_id default to -1, which turns their filter off; an unknown shop_id gives
        // 404.
        int shopId = shop(c.id("shop_id")).id, lvl = c.id("lvl"), parent = c.id("parent_id");
        List<Object> out = new ArrayList<>();
        for (Db.Category k : db.categories) {
            // Any category that is not a root counts as level 1, however deep.
            int level = k.parentId == 0 ? 0 : 1;
            if ((lvl >= 0 && level != lvl) || (parent >= 0 && k.parentId != parent)) continue;
            List<Db.Category> children = db.categories.stream().filter(x -> x.parentId == k.id).collect(Collectors.toList());
            // A leaf counts the shop's items placed directly in it; a parent counts its children
            // under which the shop has any item.
            long chosen = children.isEmpty()
                    ? db.items.stream().filter(i -> i.shopId == shopId && i.categoryId == k.id).count()
                    : children.stream().filter(x -> shopHasCategory(shopId, x.id)).count();
            Db.Category root = root(k);
            out.add(obj("parent_id", k.parentId, "lvl", level, "id", k.id, "name", k.name,
                    "total_children_count", children.size(), "data_type", level == 0 ? "s" : root.id == 300 ? "p" : "e",
                    "choosen_children_count", chosen == 0 ? "" : String.valueOf(chosen), "status", 1, "price", "", "uom", ""));
        }
        return out;
    }

    private Object shopsWithSales(Call c, List<Db.Shop> shops) {
        List<Object> out = new ArrayList<>();
        for (Db.Shop s : sortByDistance(c, shops)) {
            List<Db.Campaign> sales = db.campaigns.stream().filter(a -> a.shopId == s.id && active(a)).collect(Collectors.toList());
            // Shops without a running campaign are skipped, so only shops with sales remain,
            // nearest first.
            if (sales.isEmpty()) continue;
            out.add(obj("shop_id", s.id, "shop_title", s.title, "shop_address", s.address,
                    "campaign_count", sales.size(), "is_new", flag(sales.stream().anyMatch(a -> isNew(c, a)))));
        }
        return out;
    }

    // ---------------------------------------------------------------- reviews and history

    private Object reviews(Call c, String type) {
        int id = c.id("id");
        // The look-up only checks that the target exists, ending with 404 if not; its result is
        // unused.
        if (type.equals("shop")) shop(id);
        else if (type.equals("shop_item")) item(id);
        else campaign(id);
        // Newest first, then paged.
        return page(c, reviewsOf(type, id)).stream().map(this::reviewJson).collect(Collectors.toList());
    }

    /** A review by the caller: a second one on the same object replaces the first. */
    private Object addReview(Call c, String type, String key) {
        Db.Account a = need(c);
        int id = c.id(key);
        // A missing target is a 422 on its key field here, not a 404.
        boolean exists = type.equals("shop") ? db.shop(id) != null
                : type.equals("shop_item") ? db.item(id) != null : db.campaign(id) != null;
        List<String> errors = new ArrayList<>();
        if (!exists) err(errors, key, "The object to review does not exist.");
        // The rating is trimmed and must be a whole number from 1 to 5; a blank, non-numeric or
        // out-of-range value each has its own message.
        String rating = str(c.p("rating")).trim();
        if (rating.isEmpty()) err(errors, "rating", "Rating cannot be blank.");
        else if (!rating.matches("\\d+")) err(errors, "rating", "Rating must be an integer.");
        else if (Integer.parseInt(rating) < 1 || Integer.parseInt(rating) > 5) {
            err(errors, "rating", "Rating must be between 1 and 5.");
        }
        if (!errors.isEmpty()) throw invalid(errors.toArray(new String[0]));
        // At most one review per caller and object: an earlier one is updated in place and keeps
        // its id.
        Db.Review r = db.reviews.stream().filter(x -> x.type.equals(type) && x.targetId == id && x.userId == a.id)
                .findFirst().orElse(null);
        if (r == null) {
            r = new Db.Review();
            r.id = Db.nextId(db.reviews, x -> x.id);
            r.userId = a.id;
            r.type = type;
            r.targetId = id;
            db.reviews.add(r);
        }
        r.rating = Integer.parseInt(rating);
        r.description = str(c.p("description"));
        // The date moves to now on every edit, so an edited review sorts as the newest.
        r.date = now();
        // 201 even when an existing review was replaced.
        c.status = 201;
        return reviewJson(r);
    }

    /** A detail view: counts it, and keeps it in the caller's history (one entry per object, the latest). */
    private Object view(Call c, String type) {
        int id = c.id("id"), views;
        // Pre-increment, so views_count includes this view; a missing object gives 404 before
        // anything changes.
        if (type.equals("shop")) views = ++shop(id).views;
        else if (type.equals("shop_item")) views = ++item(id).views;
        else views = ++campaign(id).views;
        // Guests are counted but leave no history.
        if (c.user != null) {
            // Removing the old entry before appending keeps one visit per object, the latest at
            // the end.
            db.history.removeIf(v -> v.userId == c.user.id && v.type.equals(type) && v.id == id);
            Db.Visit v = new Db.Visit();
            v.userId = c.user.id;
            v.type = type;
            v.id = id;
            v.time = now();
            db.history.add(v);
        }
        return obj("id", id, "views_count", views);
    }

    private Object history(Call c) {
        Db.Account a = need(c);
        List<Object> out = new ArrayList<>();
        // Walks from the end, so the most recent visit comes first.
        for (int n = db.history.size() - 1; n >= 0; n--) {
            Db.Visit v = db.history.get(n);
            if (v.userId != a.id) continue;
            String title, info;
            if (v.type.equals("shop")) {
                Db.Shop s = db.shop(v.id);
                title = s.title;
                info = s.address;
            } else if (v.type.equals("shop_item")) {
                Db.Item i = db.item(v.id);
                title = i.title;
                info = db.shop(i.shopId).title;
            } else {
                Db.Campaign s = db.campaign(v.id);
                title = s.title;
                info = db.shop(s.shopId).title;
            }
            out.add(obj("date_of_registration", v.time, "model_type", v.type, "model_id", v.id, "title", title, "add_info", info));
        }
        return out;
    }

    private Object markRead(Call c) {
        Db.Campaign s = campaign(c.id("id"));
        // A guest's read is not kept, so for them is_new stays "1".
        if (c.user != null) c.user.readCampaigns.add(s.id);
        return obj("id", s.id, "is_new", flag(isNew(c, s)));
    }

    private Object discountDetail(Call c) {
        Db.Account a = need(c);
        String id = c.arg(1);
        // The path segment is compared as text, so "07" does not find discount 7; another user's
        // discount gives 404.
        Db.Discount d = db.discounts.stream().filter(x -> x.userId == a.id && String.valueOf(x.id).equals(id))
                .findFirst().orElseThrow(() -> notFound("Discount"));
        // Opening a discount clears its new flag, which lowers profile/new-discounts-count.
        d.isNew = false;
        return discountJson(c, d);
    }

    // ---------------------------------------------------------------- basket, saved shops, orders

    /** The rows of one shop stand together (BasketAdapter's headers need it), shops in the order first saved. */
    private Object basket(Call c, Predicate<Db.SavedItem> which) {
        // groupingBy into a LinkedHashMap keeps shops in the order their first row appears; rows
        // keep their order within a shop.
        return basketOf(need(c)).stream().filter(which)
                .collect(Collectors.groupingBy(b -> b.shopId, LinkedHashMap::new, Collectors.toList()))
                .values().stream().flatMap(List::stream).map(b -> savedJson(c, b)).collect(Collectors.toList());
    }

    private Object basketMap(Call c) {
        List<Db.SavedItem> mine = basketOf(need(c));
        // Every shop holding a basket row, nearest first, as single markers with no bounds or
        // clustering.
        return sortByDistance(c, db.shops.stream().filter(s -> mine.stream().anyMatch(b -> b.shopId == s.id))
                .collect(Collectors.toList())).stream().map(s -> markerJson(c, s)).collect(Collectors.toList());
    }

    private Object saveItem(Call c) {
        Db.Account a = need(c);
        String type = str(c.p("item_type"));
        int shopId = c.id("shop_id"), itemId = c.id("item_id");
        List<String> errors = new ArrayList<>();
        if (!type.equals("shop_item") && !type.equals("marketing_campaign")) {
            err(errors, "item_type", "Item Type is invalid.");
        } else {
            // -2 marks a missing item or sale, since -1 is what id() gives for a missing shop_id.
            int owner = type.equals("shop_item") ? (db.item(itemId) == null ? -2 : db.item(itemId).shopId)
                    : (db.campaign(itemId) == null ? -2 : db.campaign(itemId).shopId);
            // Checks stop at the first failure: missing target, then the target belonging to
            // another shop, then a duplicate of the same type and id.
            if (owner == -2) err(errors, "item_id", "Item Id is invalid.");
            else if (owner != shopId) err(errors, "shop_id", "Shop Id is invalid.");
            else if (basketOf(a).stream().anyMatch(b -> b.itemType.equals(type) && b.itemId == itemId)) {
                err(errors, "item_id", "This item has already been saved.");
            }
        }
        if (!errors.isEmpty()) throw invalid(errors.toArray(new String[0]));
        Db.SavedItem b = new Db.SavedItem();
        b.id = Db.nextId(db.basket, x -> x.id);
        b.userId = a.id;
        b.shopId = shopId;
        b.itemId = itemId;
        b.itemType = type;
        // The price at save time is kept so savedJson can flag later changes.
        b.price = type.equals("shop_item") ? db.item(itemId).price : db.campaign(itemId).price;
        db.basket.add(b);
        c.status = 201;
        return savedJson(c, b);
    }

    private Db.SavedItem saved(Call c) {
        Db.Account a = need(c);
        int id = Integer.parseInt(c.arg(1));
        // Only the caller's own rows; another user's row id gives 404 like a missing one.
        return db.basket.stream().filter(b -> b.id == id && b.userId == a.id).findFirst()
                .orElseThrow(() -> notFound("Saved item"));
    }

    private Object checkItem(Call c) {
        Db.SavedItem b = saved(c);
        String checked = c.p("is_checked");
        if (checked != null) {
            // "" and "0" uncheck, "1" checks; without is_checked the row is left as it is but
            // still returned.
            if (!checked.trim().matches("|0|1")) throw invalid("is_checked", "Is Checked is invalid.");
            b.checked = checked.trim().equals("1") ? "1" : "";
        }
        return savedJson(c, b);
    }

    private Object deleteItem(Call c) {
        db.basket.remove(saved(c));
        // 204 with a null body, so serve sends no body.
        c.status = 204;
        return null;
    }

    private Object saveShop(Call c) {
        Db.Account a = need(c);
        int shopId = c.id("shop_id");
        if (db.shop(shopId) == null) throw invalid("shop_id", "Shop Id is invalid.");
        // A shop can be saved once per user; a second try is a 422.
        if (favouriteShops(a).contains(db.shop(shopId))) throw invalid("shop_id", "This shop has already been saved.");
        Db.SavedShop f = new Db.SavedShop();
        f.userId = a.id;
        f.shopId = shopId;
        db.favourites.add(f);
        c.status = 201;
        return obj("user_id", a.id, "shop_id", shopId);
    }

    private Object deleteShop(Call c) {
        Db.Account a = need(c);
        int shopId = c.id("shop_id");
        // removeIf returns false when nothing matched, which gives 404.
        if (!db.favourites.removeIf(f -> f.userId == a.id && f.shopId == shopId)) throw notFound("Saved shop");
        c.status = 204;
        return null;
    }

    /** An order to deliver: {"data_deliver": {name, email, phone, address, notes, sum, products: [{id, count}]}};
     *  each id is the item_id of a row, item or sale, of the buyer's basket. */
    private Object orderDelivery(Call c) {
        Db.Account a = need(c);
        // Needs a JSON body: a form body leaves json null; a missing data_deliver yields a missing
        // node, not null, which isObject() rejects; both give the same 422.
        JsonNode d = c.json == null ? null : c.json.path("data_deliver");
        if (d == null || !d.isObject()) throw invalid("data_deliver", "Data Deliver cannot be blank.");
        List<String> errors = new ArrayList<>();
        for (String f : new String[]{"name", "phone", "address"}) {
            // Field names become labels by upper-casing the first letter, e.g. phone gives "Phone
            // cannot be blank.".
            if (d.path(f).asText().isBlank()) err(errors, f, Character.toUpperCase(f.charAt(0)) + f.substring(1) + " cannot be blank.");
        }
        // The email is optional and is checked only when not blank.
        if (!d.path("email").asText().isBlank() && !d.path("email").asText().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            err(errors, "email", "Email is not a valid email address.");
        }
        if (!d.path("products").isArray() || d.path("products").isEmpty()) {
            err(errors, "products", "Products cannot be blank.");
        }
        // Iterating a missing node yields nothing, so a missing products list only gives the blank
        // error.
        for (JsonNode p : d.path("products")) {
            int id = p.path("id").asInt(-1);
            // Each product must match the item_id of some row in the caller's basket, of either
            // type, with a count above 0; a missing id reads as -1, a missing count as 0.
            if (basketOf(a).stream().noneMatch(b -> b.itemId == id) || p.path("count").asDouble(0) <= 0) {
                err(errors, "products", "Product " + p.path("id").asText() + " is invalid.");
            }
        }
        if (!errors.isEmpty()) throw invalid(errors.toArray(new String[0]));
        Db.Order o = new Db.Order();
        o.id = Db.nextId(db.orders, x -> x.id);
        o.userId = a.id;
        o.time = now();
        // The whole data_deliver node is stored as sent.
        o.data = d;
        db.orders.add(o);
        c.status = 201;
        return obj("id", o.id, "user_id", a.id, "created_at", o.time);
    }

    // ---------------------------------------------------------------- images

    /** A plain PNG for an image name the data holds: two colours taken from the name. */
    private Object image(String name) throws IOException {
        // Only names that some shop, item or campaign refers to are served; any other name gives
        // 404.
        boolean known = db.shops.stream().anyMatch(s -> s.photos.contains(name))
                || db.items.stream().anyMatch(i -> i.images.contains(name) || name.equals(i.manufacturerLogo))
                || db.campaigns.stream().anyMatch(a -> name.equals(a.image));
        if (!known) throw notFound("Image");
        // Image requests already run inside serve's lock on db; this lock guards the cache as
        // well.
        synchronized (pngs) {
            byte[] png = pngs.get(name);
            if (png == null) {
                int h = name.hashCode();
                BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = im.createGraphics();
                // 0xBF keeps every bit of each channel but 0x40, which is then set, so each
                // channel lies between 0x40 and 0xFF; equal names give equal colours, as
                // String.hashCode is fixed.
                g.setColor(new Color(0x404040 | (h & 0xBFBFBF)));
                g.fillRect(0, 0, 320, 240);
                g.setColor(Color.WHITE);
                // A white circle 100 pixels across centred at 160, 120, the middle of the 320 ×
                // 240 image.
                g.fillOval(110, 70, 100, 100);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(im, "png", out);
                png = out.toByteArray();
                // Cached for the life of the server.
                pngs.put(name, png);
            }
            return png;
        }
    }
}
