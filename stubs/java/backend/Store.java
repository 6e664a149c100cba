package backend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's whole state, in memory, loaded from the JSON files of the data folder
 * (stubs/data/backend). Loading replaces "{backend}" in the files with the server's base URL and
 * resolves time values written relative to the load time: "now", "now+2h", "now-30m", "now+1d",
 * "now+1d-2h" (units s, m, h, d) become "yyyy-MM-dd HH:mm:ss" in the default time zone.
 * Every handler works on it while holding its monitor.
 */
final class Store {
    static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern TIME_SPEC = Pattern.compile("now((?:[+-]\\d+[smhd])*)");
    private static final Pattern TIME_PART = Pattern.compile("([+-])(\\d+)([smhd])");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Added to the wall clock; tests move the server's time with it. */
    static volatile long clockOffsetMillis;

    final String baseUrl;
    final File dataDir;
    JSONObject config = new JSONObject();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Item> rewards = new LinkedHashMap<>();
    final Map<String, Item> flashDeals = new LinkedHashMap<>();
    final Map<String, Item> lucky = new LinkedHashMap<>();
    final List<JSONObject> bannerImages = new ArrayList<>();
    final List<JSONObject> bannerButtons = new ArrayList<>();
    final Map<String, Auction> auctions = new LinkedHashMap<>();
    final Map<String, CollectCode> collectCodes = new LinkedHashMap<>();
    /** Stat forms as received, oldest first. */
    final List<Map<String, String>> statLog = new ArrayList<>();
    /** Mails the backend "sent" (forgot password), oldest first. */
    final List<Map<String, String>> outbox = new ArrayList<>();
    /** Every request: path, method, encrypted flag and its parameters (passwords masked). */
    final List<Map<String, String>> requestLog = new ArrayList<>();
    /** Registrations counted per device id, for the register limitation. */
    final Map<String, Integer> registrationsByDevice = new HashMap<>();
    /** Device id to the profile whose login was refused with "dConsent", until consent is given. */
    final Map<String, String> consentPendingByDevice = new HashMap<>();
    /** Profile pictures uploaded through updateProfilePic, by file name. */
    final Map<String, byte[]> uploads = new HashMap<>();
    /** Realtime-database writes waiting to be sent once the state lock is released. */
    final List<Object[]> pendingDatabaseWrites = new ArrayList<>();
    private int nextProfileNumber = 1;

    private Store(String baseUrl, File dataDir) {
        this.baseUrl = baseUrl;
        this.dataDir = dataDir;
    }

    // ------------------------------------------------------------------ entities

    static final class User {
        String profileid = "", email = "", password = "", firstname = "", lastname = "", mobile = "";
        String gender = "", bhd = "", lang = "th", consentrev = "";
        String address = "", road = "", tambon = "", amphore = "", province = "", postcode = "", country = "th";
        String profilepic = "", refcode = "";
        int point, expirePoint;
        String dateExpirePoint = "";
        boolean expireNoticeSeen;
        boolean consentDeclined;
        String accept1 = "", accept2 = "";
        final Set<String> tokens = new LinkedHashSet<>();
        final List<Friend> friends = new ArrayList<>();
        final List<Redemption> history = new ArrayList<>();
        final Map<String, Integer> privileges = new HashMap<>();
        int collectFailures;
        String deviceid = "", fcm = "", lastLat = "", lastLong = "";

        boolean hasAddress() {
            return !address.isEmpty() && !province.isEmpty() && !postcode.isEmpty();
        }

        int redeemCount(String itemId) {
            int n = 0;
            for (Redemption r : history) if (r.itemid.equals(itemId)) n++;
            return n;
        }
    }

    static final class Friend {
        String profileid = "", date = "";
    }

    static final class Redemption {
        String itemid = "", kind = "reward", code = "", redeemdate = "", expiretime = "", deliveraddress = "";
    }

    /** A reward, flash deal or lucky prize: its seed fields plus the counters kept here. */
    static final class Item {
        String id = "", kind = "reward";
        JSONObject data = new JSONObject();
        int point, qty, redeemcount, maxredeem;
        String validbegin = "", validactivate = "", validend = "";
        boolean delivery;
    }

    static final class Bid {
        String profileid = "";
        int point;
        long at;
    }

    static final class Auction {
        String id = "";
        JSONObject data = new JSONObject();
        int step, startPoint, extraSeconds;
        long validBegin, validActivate, finish;
        String lastupdate = "";
        final List<Bid> bids = new ArrayList<>();
        final Set<String> joined = new LinkedHashSet<>();
        /** The status last written to the realtime database. */
        String publishedStatus = "";
        boolean settled;
        /** The delivery address the winner saved, or null. */
        JSONObject winnerAddress;

        Bid highest() {
            Bid best = null;
            for (Bid b : bids) if (best == null || b.point > best.point) best = b;
            return best;
        }

        /** This user's total bid in this auction, 0 when none. */
        int bidOf(String profileid) {
            int best = 0;
            for (Bid b : bids) if (b.profileid.equals(profileid) && b.point > best) best = b.point;
            return best;
        }
    }

    static final class CollectCode {
        String code = "";
        int point;
        String usedBy = "";
    }

    // ------------------------------------------------------------------ loading

    static Store load(File dataDir, String baseUrl) {
        Store s = new Store(baseUrl, dataDir);
        long now = now();
        s.config = s.read("config.json", now, new JSONObject());
        JSONArray users = s.readArray("users.json", now);
        for (int i = 0; i < users.length(); i++) s.addUser(users.optJSONObject(i));
        s.readItems("rewards.json", "reward", s.rewards, now);
        s.readItems("flashdeals.json", "flashdeal", s.flashDeals, now);
        s.readItems("lucky.json", "lucky", s.lucky, now);
        JSONObject banners = s.read("banners.json", now, new JSONObject());
        addAll(s.bannerImages, banners.optJSONArray("bannerimage"));
        addAll(s.bannerButtons, banners.optJSONArray("bannerbutton"));
        JSONArray auctions = s.readArray("auctions.json", now);
        for (int i = 0; i < auctions.length(); i++) s.addAuction(auctions.optJSONObject(i));
        JSONArray codes = s.readArray("collectcodes.json", now);
        for (int i = 0; i < codes.length(); i++) {
            JSONObject o = codes.optJSONObject(i);
            CollectCode c = new CollectCode();
            c.code = o.optString("code");
            c.point = o.optInt("point");
            c.usedBy = o.optString("usedby");
            s.collectCodes.put(c.code.toUpperCase(), c);
        }
        return s;
    }

    private void addUser(JSONObject o) {
        User u = new User();
        u.profileid = o.optString("profileid", "P" + (1000 + nextProfileNumber));
        u.email = o.optString("email");
        u.password = o.optString("password");
        u.firstname = o.optString("firstname");
        u.lastname = o.optString("lastname");
        u.mobile = o.optString("mobile");
        u.gender = o.optString("gender");
        u.bhd = o.optString("bhd");
        u.lang = o.optString("lang", "th");
        u.consentrev = o.optString("consentrev");
        u.consentDeclined = o.optBoolean("consentdeclined");
        u.address = o.optString("address");
        u.road = o.optString("road");
        u.tambon = o.optString("tambon");
        u.amphore = o.optString("amphore");
        u.province = o.optString("province");
        u.postcode = o.optString("postcode");
        u.country = o.optString("country", "th");
        u.profilepic = o.optString("profilepic", baseUrl + "/img/profile-" + u.profileid + ".png");
        u.refcode = o.optString("refcode", u.profileid);
        u.point = o.optInt("point");
        u.expirePoint = o.optInt("expirePoint");
        u.dateExpirePoint = o.optString("dateExpirePoint");
        u.expireNoticeSeen = o.optBoolean("expirenoticeseen");
        String token = o.optString("token");
        if (!token.isEmpty()) u.tokens.add(token);
        JSONArray friends = o.optJSONArray("friends");
        for (int i = 0; friends != null && i < friends.length(); i++) {
            JSONObject f = friends.optJSONObject(i);
            Friend fr = new Friend();
            fr.profileid = f.optString("profileid");
            fr.date = f.optString("date");
            u.friends.add(fr);
        }
        JSONArray history = o.optJSONArray("history");
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject h = history.optJSONObject(i);
            Redemption r = new Redemption();
            r.itemid = h.optString("itemid");
            r.kind = h.optString("kind", "reward");
            r.code = h.optString("code");
            r.redeemdate = h.optString("redeemdate");
            r.expiretime = h.optString("expiretime");
            r.deliveraddress = h.optString("deliveraddress");
            u.history.add(r);
        }
        JSONObject privileges = o.optJSONObject("privileges");
        if (privileges != null) {
            for (Iterator<String> it = privileges.keys(); it.hasNext(); ) {
                String k = it.next();
                u.privileges.put(k, privileges.optInt(k));
            }
        }
        nextProfileNumber++;
        users.put(u.profileid, u);
    }

    private void readItems(String file, String kind, Map<String, Item> into, long now) {
        JSONArray arr = readArray(file, now);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            Item it = new Item();
            it.id = o.optString("itemid");
            it.kind = kind;
            it.data = o;
            it.point = o.optInt("point");
            it.qty = o.optInt("qty");
            it.redeemcount = o.optInt("redeemcount");
            it.maxredeem = o.optInt("maxredeem", 1);
            it.validbegin = o.optString("validbegin");
            it.validactivate = o.optString("validactivate", it.validbegin);
            it.validend = o.optString("validend");
            it.delivery = o.optBoolean("delivery");
            into.put(it.id, it);
        }
    }

    private void addAuction(JSONObject o) {
        Auction a = new Auction();
        a.id = o.optString("itemid");
        a.data = o;
        a.step = o.optInt("point", 1);
        a.startPoint = o.optInt("startpoint", 0);
        a.extraSeconds = o.optInt("extraseconds", 60);
        a.validBegin = parseTime(o.optString("validbegin"), 0);
        a.validActivate = parseTime(o.optString("validactivate"), a.validBegin);
        a.finish = parseTime(o.optString("auctionend"), a.validActivate);
        a.settled = o.optBoolean("settled");
        JSONArray bids = o.optJSONArray("bids");
        for (int i = 0; bids != null && i < bids.length(); i++) {
            JSONObject b = bids.optJSONObject(i);
            Bid bid = new Bid();
            bid.profileid = b.optString("profileid");
            bid.point = b.optInt("point");
            bid.at = parseTime(b.optString("placedate"), a.validActivate);
            a.bids.add(bid);
            a.joined.add(bid.profileid);
        }
        Bid top = a.highest();
        a.lastupdate = format(top == null ? a.validActivate : top.at);
        JSONObject address = o.optJSONObject("winneraddress");
        if (address != null) a.winnerAddress = address;
        auctions.put(a.id, a);
    }

    private JSONObject read(String name, long now, JSONObject fallback) {
        String text = readText(name);
        if (text == null) return fallback;
        try {
            JSONObject o = new JSONObject(text);
            resolveTimes(o, now);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException("backend data file " + name + ": " + e.getMessage(), e);
        }
    }

    private JSONArray readArray(String name, long now) {
        String text = readText(name);
        if (text == null) return new JSONArray();
        try {
            JSONArray a = new JSONArray(text);
            resolveTimes(a, now);
            return a;
        } catch (Exception e) {
            throw new IllegalStateException("backend data file " + name + ": " + e.getMessage(), e);
        }
    }

    private String readText(String name) {
        File f = new File(dataDir, name);
        if (!f.isFile()) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{backend}", baseUrl);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }

    private static void addAll(List<JSONObject> into, JSONArray arr) {
        for (int i = 0; arr != null && i < arr.length(); i++) into.add(arr.optJSONObject(i));
    }

    private static void resolveTimes(Object node, long now) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) {
                Object v = o.get(k);
                if (v instanceof String) {
                    String resolved = resolveTime((String) v, now);
                    if (resolved != null) o.put(k, resolved);
                } else {
                    resolveTimes(v, now);
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object v = a.get(i);
                if (v instanceof String) {
                    String resolved = resolveTime((String) v, now);
                    if (resolved != null) a.put(i, resolved);
                } else {
                    resolveTimes(v, now);
                }
            }
        }
    }

    /** "now+2h" style text as a formatted time, or null when the text is not such a value. */
    static String resolveTime(String spec, long now) {
        Matcher m = TIME_SPEC.matcher(spec.trim());
        if (!m.matches()) return null;
        long t = now;
        Matcher p = TIME_PART.matcher(m.group(1));
        while (p.find()) {
            long n = Long.parseLong(p.group(2));
            long unit;
            switch (p.group(3)) {
                case "s": unit = 1000L; break;
                case "m": unit = 60_000L; break;
                case "h": unit = 3_600_000L; break;
                default: unit = 86_400_000L; break;
            }
            t += ("-".equals(p.group(1)) ? -1 : 1) * n * unit;
        }
        return format(t);
    }

    // ------------------------------------------------------------------ time

    static long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    static String format(long millis) {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(millis));
    }

    /** Parses "yyyy-MM-dd HH:mm[:ss]"; empty or unreadable text gives the fallback. */
    static long parseTime(String text, long fallback) {
        if (text == null || text.trim().isEmpty()) return fallback;
        String t = text.trim();
        String[] patterns = {TIME_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new SimpleDateFormat(p).parse(t).getTime();
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        return fallback;
    }

    // ------------------------------------------------------------------ lookups

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (u.tokens.contains(token)) return u;
        return null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile.trim())) return u;
        return null;
    }

    User userByRefcode(String refcode) {
        for (User u : users.values()) if (u.refcode.equalsIgnoreCase(refcode.trim())) return u;
        return null;
    }

    String newProfileId() {
        String id;
        do {
            id = "P" + (1000 + nextProfileNumber++);
        } while (users.containsKey(id));
        return id;
    }

    static String randomToken() {
        return randomCode(32, "abcdefghijklmnopqrstuvwxyz0123456789");
    }

    static String randomCode(int length, String alphabet) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** "0812345678" as "081xxxx678", as other bidders and friends are shown. */
    static String maskMobile(String mobile) {
        if (mobile == null || mobile.length() < 7) return mobile == null ? "" : mobile;
        StringBuilder sb = new StringBuilder(mobile.substring(0, 3));
        for (int i = 3; i < mobile.length() - 3; i++) sb.append('x');
        return sb.append(mobile.substring(mobile.length() - 3)).toString();
    }

    String configString(String key, String fallback) {
        return config.optString(key, fallback);
    }

    int configInt(String key, int fallback) {
        return config.optInt(key, fallback);
    }

    /** Queues a realtime-database write; BackendServer sends it after the state lock is released. */
    void queueDatabaseWrite(String path, Map<String, Object> value) {
        pendingDatabaseWrites.add(new Object[]{path, value});
    }
}
