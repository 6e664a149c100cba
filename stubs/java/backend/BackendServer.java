package backend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * The backend stand-in: a small HTTP server on a free 127.0.0.1 port with the API, pages and
 * images the app's remote config points at ("{backend}/api/...", see stubs/data/firebase.json).
 * State lives in memory and is loaded from stubs/data/backend (or the folder named by the system
 * property "oishi.backend.data"). Auction changes are written to the realtime-database stand-in.
 *
 * <pre>
 *   String base = BackendServer.start();   // also sets System property "oishi.backend"
 *   ...
 *   BackendServer.reset();                 // state back to the data files
 *   BackendServer.stop();
 * </pre>
 */
public final class BackendServer {
    /** Every handler, the clock task and the test hooks work under this lock. */
    private static final Object LOCK = new Object();

    private static HttpServer server;
    private static ExecutorService pool;
    private static ScheduledExecutorService clock;
    private static String baseUrl;
    private static File dataDir;
    private static Store store;
    private static Accounts accounts;
    private static Rewards rewards;
    private static Auctions auctions;
    private static Misc misc;
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    /** Answers set by answerOnce, by path. */
    private static final Map<String, String> ONCE = new java.util.concurrent.ConcurrentHashMap<>();
    /** False until every auction's state has reached the realtime database once. */
    private static volatile boolean databaseSynced;

    private interface Route {
        Answer handle(Request r) throws Exception;
    }

    private BackendServer() {
    }

    // ------------------------------------------------------------------ public API

    /** Starts the server (once) and returns its base URL, e.g. http://127.0.0.1:41234. */
    public static synchronized String start() {
        if (server != null) return baseUrl;
        try {
            dataDir = findDataDir();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
            synchronized (LOCK) {
                load();
            }
            pool = Executors.newFixedThreadPool(4, daemon("backend-http"));
            s.setExecutor(pool);
            s.createContext("/", BackendServer::handle);
            s.start();
            server = s;
            System.setProperty("oishi.backend", baseUrl);
            clock = Executors.newSingleThreadScheduledExecutor(daemon("backend-clock"));
            clock.scheduleWithFixedDelay(BackendServer::onClock, 1, 1, TimeUnit.SECONDS);
            publishAuctions();
            return baseUrl;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        clock.shutdownNow();
        server = null;
        System.clearProperty("oishi.backend");
    }

    /** Reloads all state from the data files (times are resolved against now again). */
    public static synchronized void reset() {
        if (server == null) throw new IllegalStateException("backend stand-in is not running");
        Store.clockOffsetMillis = 0;
        ONCE.clear();
        synchronized (LOCK) {
            load();
        }
        publishAuctions();
    }

    public static String baseUrl() {
        return baseUrl;
    }

    /** Writes every auction's current state to LoyaltyAuction/AuctionItems in the realtime database. */
    public static void publishAuctions() {
        List<Object[]> writes;
        synchronized (LOCK) {
            auctions.publishAll();
            writes = drainWrites();
        }
        databaseSynced = writeDatabase(writes);
    }

    /** The stat forms received (CallAPI/StatLog), oldest first. */
    public static List<Map<String, String>> statLog() {
        synchronized (LOCK) {
            return copy(store.statLog);
        }
    }

    /** The mails sent by forgot password: to, subject, link, date. */
    public static List<Map<String, String>> outbox() {
        synchronized (LOCK) {
            return copy(store.outbox);
        }
    }

    /** Every request received: method, path, encrypted, and its parameters (passwords masked). */
    public static List<Map<String, String>> requestLog() {
        synchronized (LOCK) {
            return copy(store.requestLog);
        }
    }

    /** The user's profile as the API answers it (token left empty), or null. */
    public static JSONObject profileOf(String email) {
        synchronized (LOCK) {
            Store.User u = store.userByEmail(email);
            return u == null ? null : accounts.profile(u, "");
        }
    }

    /** Logs the user out everywhere: the app's next call answers invalid_token. */
    public static void revokeTokens(String email) {
        synchronized (LOCK) {
            Store.User u = store.userByEmail(email);
            if (u != null) u.tokens.clear();
        }
    }

    /** Moves the server's clock (server time, validity windows, auction ends) by this much. */
    public static void setClockOffsetMillis(long millis) {
        Store.clockOffsetMillis = millis;
        onClock();
    }

    /** Ends the auction now: losers are refunded and FINISH is written to the database. */
    public static void finishAuction(String itemId) {
        List<Object[]> writes;
        synchronized (LOCK) {
            auctions.finishNow(itemId);
            writes = drainWrites();
        }
        writeDatabase(writes);
    }

    /** Another user bids: the same rules as the app's place call; returns the answer. */
    public static JSONObject placeBidAs(String email, String itemId, int totalPoint) {
        List<Object[]> writes;
        JSONObject answer;
        synchronized (LOCK) {
            Store.User u = store.userByEmail(email);
            Store.Auction a = store.auctions.get(itemId);
            if (u == null || a == null) throw new IllegalArgumentException(email + " / " + itemId);
            a.joined.add(u.profileid);
            try {
                answer = auctions.placeBid(u, a, String.valueOf(totalPoint));
            } catch (Api.Failure f) {
                answer = f.body;
            }
            writes = drainWrites();
        }
        writeDatabase(writes);
        return answer;
    }

    /** The next request to this path gets this text as its answer (e.g. an error page or ""). */
    public static void answerOnce(String path, String body) {
        ONCE.put(path, body);
    }

    /** Base64 of the AES/CBC body the app's doPostDataRaw sends, for tests that call the API directly. */
    public static String encrypt(String json) throws Exception {
        return Request.encrypt(json);
    }

    // ------------------------------------------------------------------ setup

    private static void load() {
        store = Store.load(dataDir, baseUrl);
        accounts = new Accounts(store);
        rewards = new Rewards(store, accounts);
        auctions = new Auctions(store, accounts);
        misc = new Misc(store, rewards);
        routes();
    }

    private static void routes() {
        ROUTES.clear();
        // accounts
        json("/api/login", accounts::login);
        json("/api/logout", accounts::logout);
        json("/api/getInfo", accounts::getInfo);
        json("/api/checkAppToken", accounts::checkAppToken);
        json("/api/register", accounts::register);
        json("/api/registerEnc", r -> {
            r.requireEncrypted();
            return accounts.register(r);
        });
        json("/api/checkExistingEmail", accounts::checkExistingEmail);
        json("/api/checkExistingMobile", accounts::checkExistingMobile);
        json("/api/forgotPassword", accounts::forgotPassword);
        json("/api/updatePassword", accounts::updatePassword);
        json("/api/updateAddress", accounts::updateAddress);
        json("/api/updateLang", accounts::updateLang);
        json("/api/updateProfilePic", accounts::updateProfilePic);
        json("/api/updateExpireNotify", accounts::updateExpireNotify);
        json("/api/consent", accounts::consent);
        json("/api/checkConsent", accounts::checkConsent);
        json("/api/getFriend", accounts::getFriend);
        // rewards
        json("/api/rewardList", rewards::rewardList);
        json("/api/flashDealList", rewards::flashDealList);
        json("/api/bannerList", rewards::bannerList);
        json("/api/rewardRedeem", rewards::redeemReward);
        json("/api/flashDealRedeem", rewards::redeemFlashDeal);
        json("/api/luckyList", rewards::luckyList);
        json("/api/luckyRedeem", rewards::redeemLucky);
        json("/api/rewardLog", rewards::rewardLog);
        json("/api/pointCollect", rewards::pointCollect);
        json("/api/pointCollect2021", rewards::pointCollect);
        json("/api/checkCollectStatus", rewards::checkCollectStatus);
        json("/api/checkCollectStatus2021", rewards::checkCollectStatus);
        // auctions
        json("/api/auctionList", auctions::list);
        json("/api/auctionItems", auctions::list);
        json("/api/auctionJoin", auctions::join);
        json("/api/auctionPlace", auctions::place);
        json("/api/checkAuctionFinish", auctions::checkFinish);
        json("/api/auctionSummary", auctions::summary);
        json("/api/auctionWinnerSave", auctions::winnerSave);
        // misc
        json("/api/serverTime", misc::serverTime);
        json("/api/stat", misc::stat);
        json("/api/checkCountry", misc::checkCountry);
        json("/api/check", misc::emailCheck);
        ROUTES.put("/web/condition", misc::conditionPage);
        ROUTES.put("/web/contact", misc::contactPage);
        ROUTES.put("/web/history", misc::historyPage);
        ROUTES.put("/web/noti", misc::notificationPage);
        ROUTES.put("/web/reset", misc::resetPage);
    }

    private static void json(String path, Function<Request, JSONObject> handler) {
        ROUTES.put(path, r -> Answer.json(handler.apply(r)));
    }

    private static File findDataDir() {
        String configured = System.getProperty("oishi.backend.data");
        if (configured != null && !configured.isEmpty()) {
            File f = new File(configured);
            if (!f.isDirectory()) throw new IllegalStateException("oishi.backend.data is not a folder: " + f);
            return f;
        }
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/data/backend");
            if (f.isDirectory()) return f;
        }
        throw new IllegalStateException("stubs/data/backend not found above " + System.getProperty("user.dir")
                + "; set -Doishi.backend.data");
    }

    private static ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static void handle(HttpExchange ex) {
        Answer answer;
        List<Object[]> writes = Collections.emptyList();
        try {
            String path = ex.getRequestURI().getPath();
            Request r = Request.parse(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            if (!databaseSynced) publishAuctions();
            synchronized (LOCK) {
                log(r);
                answer = route(r);
                writes = drainWrites();
            }
        } catch (Api.Failure f) {
            answer = Answer.json(f.body);
        } catch (Throwable t) {
            t.printStackTrace();
            answer = Answer.json(500, Api.errorBody("server_error", String.valueOf(t)));
        }
        writeDatabase(writes);
        try {
            ex.getResponseHeaders().set("Content-Type", answer.contentType);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer.body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private static Answer route(Request r) throws Exception {
        try {
            String once = ONCE.remove(r.path);
            if (once != null) return Answer.html(once);
            Route route = ROUTES.get(r.path);
            if (route != null) return route.handle(r);
            if (r.path.startsWith("/img/")) return misc.image(r.path.substring("/img/".length()), r);
            if (r.path.startsWith("/friend/")) return misc.friendPage(r.path.substring("/friend/".length()));
            return Answer.notFound(r.path);
        } catch (Api.Failure f) {
            return Answer.json(f.body);
        }
    }

    private static void log(Request r) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("method", r.method);
        entry.put("path", r.path);
        entry.put("encrypted", String.valueOf(r.encrypted));
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            boolean secret = e.getKey().toLowerCase().contains("password");
            entry.put(e.getKey(), secret ? "***" : e.getValue());
        }
        store.requestLog.add(entry);
        if (store.requestLog.size() > 1000) store.requestLog.remove(0);
    }

    private static void onClock() {
        List<Object[]> writes;
        synchronized (LOCK) {
            if (auctions == null) return;
            auctions.tick();
            writes = drainWrites();
        }
        writeDatabase(writes);
    }

    /** Takes the queued database writes; call with LOCK held. */
    private static List<Object[]> drainWrites() {
        List<Object[]> writes = new ArrayList<>(store.pendingDatabaseWrites);
        store.pendingDatabaseWrites.clear();
        return writes;
    }

    /** Sends the writes to the realtime-database stand-in, outside LOCK; false if one failed. */
    private static boolean writeDatabase(List<Object[]> writes) {
        boolean ok = true;
        for (Object[] w : writes) {
            try {
                FirebaseDatabase.getInstance().getReference((String) w[0]).setValue(w[1]);
            } catch (Throwable t) {
                ok = false;
                System.err.println("backend: realtime database write to " + w[0] + " failed: " + t);
            }
        }
        return ok;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
        return out;
    }
}
