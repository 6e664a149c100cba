package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.CollectCode;
import backend.Store.Item;
import backend.Store.Redemption;
import backend.Store.User;

/**
 * Rewards home: the reward list, flash deals, banners, redeeming (points, codes, limits, sold out,
 * validity), lucky prizes, the redeem history and point codes. Items are answered with the keys of
 * Model/RedeemModel.kt and Model/PrizeModel.kt; counters are strings as the models hold them.
 */
final class Rewards {
    /** The string fields of RedeemModel / PrizeModel, answered as "" when the seed leaves them out. */
    private static final String[] TEXT_FIELDS = {"titleth", "titleen", "assetthumb", "assetlarge", "descth",
            "descen", "termth", "termen", "finalscreen", "type", "remarken", "remarkth", "detailth", "detailen",
            "endscreenth", "endscreenen", "codelinkout", "assetendscreen"};
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Store store;
    private final Accounts accounts;

    Rewards(Store store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
    }

    // ------------------------------------------------------------------ lists

    /** Form: token (may be empty), itemid ("" for all). Rewards inside their validity window. */
    JSONObject rewardList(Request r) {
        User u = accounts.optionalUser(r);
        String only = r.get("itemid");
        long now = Store.now();
        JSONArray items = new JSONArray();
        for (Item it : store.rewards.values()) {
            if (!only.isEmpty() && !only.equals(it.id)) continue;
            if (now < Store.parseTime(it.validbegin, 0) || now >= Store.parseTime(it.validend, Long.MAX_VALUE)) continue;
            items.put(itemJson(it, u));
        }
        return Api.put(Api.complete(), "items", items);
    }

    /**
     * Form: token, itemgroup ("" for all). Flash deals that have not ended, including ones whose
     * window has not begun: the app keeps only those inside validbegin..validend.
     */
    JSONObject flashDealList(Request r) {
        User u = accounts.optionalUser(r);
        String only = r.first("itemgroup", "itemid");
        long now = Store.now();
        JSONArray items = new JSONArray();
        for (Item it : store.flashDeals.values()) {
            if (!only.isEmpty() && !only.equals(it.id)) continue;
            if (now >= Store.parseTime(it.validend, Long.MAX_VALUE)) continue;
            items.put(itemJson(it, u));
        }
        return Api.put(Api.complete(), "items", items);
    }

    /**
     * Form: token. "bannerimage" (the pager) and "bannerbutton" (the frame button: only the first
     * is used by the app) inside their windows; a button's "audience" is guest, member or all.
     */
    JSONObject bannerList(Request r) {
        User u = accounts.optionalUser(r);
        long now = Store.now();
        JSONArray images = new JSONArray();
        for (JSONObject b : store.bannerImages) if (inWindow(b, now)) images.put(bannerJson(b));
        JSONArray buttons = new JSONArray();
        for (JSONObject b : store.bannerButtons) {
            String audience = b.optString("audience", "all");
            if ("guest".equals(audience) && u != null) continue;
            if ("member".equals(audience) && u == null) continue;
            if (inWindow(b, now)) buttons.put(bannerJson(b));
        }
        JSONObject o = Api.complete();
        Api.put(o, "bannerimage", images);
        Api.put(o, "bannerbutton", buttons);
        return o;
    }

    /** Form: token. Lucky prizes with the user's privileges, round and campaign. */
    JSONObject luckyList(Request r) {
        User u = accounts.optionalUser(r);
        long now = Store.now();
        JSONArray items = new JSONArray();
        for (Item it : store.lucky.values()) {
            if (now >= Store.parseTime(it.validend, Long.MAX_VALUE)) continue;
            JSONObject o = itemJson(it, u);
            Integer privileges = u == null ? null : u.privileges.get(it.id);
            Api.put(o, "currentprivilege", String.valueOf(privileges == null ? 0 : privileges));
            JSONObject round = o.optJSONObject("roundInfModel");
            Api.put(o, "anounceDate", o.optString("anounceDate", round == null ? "" : round.optString("rounddraw")));
            items.put(o);
        }
        return Api.put(Api.complete(), "items", items);
    }

    // ------------------------------------------------------------------ redeeming

    /**
     * Form: token, itemid, and for delivered items the address (address, street, tumbon,
     * district, province, postal, country; the profile address otherwise). Errors (detail):
     * invalid_itemid, VALIDSTART, ACTIVATESTART, VALIDEND, SOLDOUT, LIMIT_REDEEM,
     * INSUFFICIENT_POINTS, address_required. Complete: code, expiretime, countdown (seconds the
     * code stays valid), point (the balance left) and the counters.
     */
    JSONObject redeemReward(Request r) {
        return redeem(r, store.rewards);
    }

    JSONObject redeemFlashDeal(Request r) {
        return redeem(r, store.flashDeals);
    }

    /** As redeemReward; a lucky redeem buys one privilege (draw right) for the round. */
    JSONObject redeemLucky(Request r) {
        return redeem(r, store.lucky);
    }

    private JSONObject redeem(Request r, Map<String, Item> catalogue) {
        User u = accounts.requireUser(r);
        Item it = catalogue.get(r.first("itemid", "itemgroup"));
        if (it == null) throw Api.fail("invalid_itemid");
        long now = Store.now();
        if (now < Store.parseTime(it.validbegin, 0)) throw Api.fail("VALIDSTART");
        if (now < Store.parseTime(it.validactivate, 0)) throw Api.fail("ACTIVATESTART");
        if (now >= Store.parseTime(it.validend, Long.MAX_VALUE)) throw Api.fail("VALIDEND");
        if (it.redeemcount >= it.qty) throw Api.fail("SOLDOUT");
        if (u.redeemCount(it.id) >= it.maxredeem) throw Api.fail("LIMIT_REDEEM");
        if (u.point < it.point) throw Api.fail("INSUFFICIENT_POINTS");
        String deliverTo = "";
        if (it.delivery) {
            deliverTo = r.get("address").isEmpty() ? profileAddress(u) : requestAddress(r);
            if (deliverTo.trim().isEmpty()) throw Api.fail("address_required");
        }

        u.point -= it.point;
        it.redeemcount++;
        Redemption rec = new Redemption();
        rec.itemid = it.id;
        rec.kind = it.kind;
        rec.code = ("lucky".equals(it.kind) ? "LK" : it.id) + "-" + Store.randomCode(8, CODE_ALPHABET);
        rec.redeemdate = Store.format(now);
        long expires;
        if ("lucky".equals(it.kind)) {
            expires = Store.parseTime(it.data.optString("anounceDate"), Store.parseTime(it.validend, now));
            Integer had = u.privileges.get(it.id);
            u.privileges.put(it.id, (had == null ? 0 : had) + 1);
        } else {
            int minutes = it.data.optInt("codeexpireminutes", store.configInt("codeExpireMinutes", 15));
            expires = now + minutes * 60_000L;
        }
        rec.expiretime = Store.format(expires);
        rec.deliveraddress = deliverTo;
        u.history.add(rec);

        JSONObject o = Api.complete();
        Api.put(o, "itemid", it.id);
        Api.put(o, "code", rec.code);
        Api.put(o, "expiretime", rec.expiretime);
        Api.put(o, "countdown", "lucky".equals(it.kind) ? 0 : (int) ((expires - now) / 1000));
        Api.put(o, "point", String.valueOf(u.point));
        Api.put(o, "finalscreen", it.data.optString("finalscreen"));
        Api.put(o, "codelinkout", it.data.optString("codelinkout"));
        Api.put(o, "redeemcount", String.valueOf(it.redeemcount));
        Api.put(o, "userredeemcount", u.redeemCount(it.id));
        Api.put(o, "deliveraddress", deliverTo);
        if ("lucky".equals(it.kind)) Api.put(o, "currentprivilege", String.valueOf(u.privileges.get(it.id)));
        return o;
    }

    /** Token: the user's codes, newest first, with the keys of Model/HistoryQRCodeRedeemModel.kt. */
    JSONObject rewardLog(Request r) {
        User u = accounts.requireUser(r);
        return Api.put(Api.complete(), "items", history(u));
    }

    JSONArray history(User u) {
        long now = Store.now();
        List<Redemption> list = new ArrayList<>(u.history);
        Collections.reverse(list);
        JSONArray items = new JSONArray();
        for (Redemption rec : list) {
            JSONObject o = historyItemBase(rec, u);
            Api.put(o, "code", rec.code);
            Api.put(o, "expiretime", rec.expiretime);
            Api.put(o, "isExpired", Store.parseTime(rec.expiretime, Long.MAX_VALUE) <= now ? "1" : "0");
            Api.put(o, "redeemdate", rec.redeemdate);
            Api.put(o, "rewardlisttype", rec.kind);
            Api.put(o, "deliveraddress", rec.deliveraddress);
            items.put(o);
        }
        return items;
    }

    private JSONObject historyItemBase(Redemption rec, User u) {
        Item it = store.rewards.get(rec.itemid);
        if (it == null && "flashdeal".equals(rec.kind)) it = store.flashDeals.get(rec.itemid);
        if (it == null && "lucky".equals(rec.kind)) it = store.lucky.get(rec.itemid);
        if (it != null) return itemJson(it, u);
        Store.Auction a = store.auctions.get(rec.itemid);
        JSONObject o = a == null ? Api.object("itemid", rec.itemid) : copy(a.data);
        strip(o, "bids", "winneraddress", "settled", "startpoint", "extraseconds");
        for (String f : TEXT_FIELDS) if (!o.has(f)) Api.put(o, f, "");
        for (String f : new String[]{"point", "qty", "redeemcount", "validend", "validactivate"}) {
            if (!o.has(f)) Api.put(o, f, "");
        }
        Api.put(o, "point", o.optString("point"));
        Api.put(o, "qty", o.optString("qty"));
        Api.put(o, "maxredeem", 1);
        Api.put(o, "userredeemcount", 1);
        Api.put(o, "is_limit_redeem", true);
        Api.put(o, "isFlashDeal", false);
        return o;
    }

    // ------------------------------------------------------------------ point codes

    /** Form: token, code. Five wrong codes in a row answer result "blocked". */
    JSONObject pointCollect(Request r) {
        User u = accounts.requireUser(r);
        int maxFailures = store.configInt("collectMaxFailures", 5);
        if (u.collectFailures >= maxFailures) return blocked(u);
        CollectCode c = store.collectCodes.get(r.first("code", "promocode", "collectcode").toUpperCase());
        if (c == null) {
            u.collectFailures++;
            if (u.collectFailures >= maxFailures) return blocked(u);
            throw Api.fail("invalid_code", "This code is not valid.");
        }
        if (!c.usedBy.isEmpty()) throw Api.fail("used_code", "This code has been used.");
        c.usedBy = u.profileid;
        u.collectFailures = 0;
        u.point += c.point;
        JSONObject o = Api.complete();
        Api.put(o, "addpoint", String.valueOf(c.point));
        Api.put(o, "point", String.valueOf(u.point));
        return o;
    }

    /** Token: result "active", or "blocked" after too many wrong codes. */
    JSONObject checkCollectStatus(Request r) {
        User u = accounts.requireUser(r);
        if (u.collectFailures >= store.configInt("collectMaxFailures", 5)) return blocked(u);
        JSONObject o = Api.result("active");
        Api.put(o, "failcount", String.valueOf(u.collectFailures));
        Api.put(o, "point", String.valueOf(u.point));
        return o;
    }

    private JSONObject blocked(User u) {
        JSONObject o = Api.result("blocked");
        Api.put(o, "detail", "blocked");
        Api.put(o, "message", "Too many wrong codes. Please try again later.");
        Api.put(o, "failcount", String.valueOf(u.collectFailures));
        return o;
    }

    // ------------------------------------------------------------------ rendering

    JSONObject itemJson(Item it, User u) {
        JSONObject o = copy(it.data);
        strip(o, "delivery", "codeexpireminutes");
        for (String f : TEXT_FIELDS) if (!o.has(f)) Api.put(o, f, "");
        int mine = u == null ? 0 : u.redeemCount(it.id);
        Api.put(o, "itemid", it.id);
        Api.put(o, "point", String.valueOf(it.point));
        Api.put(o, "qty", String.valueOf(it.qty));
        Api.put(o, "redeemcount", String.valueOf(it.redeemcount));
        Api.put(o, "maxredeem", it.maxredeem);
        Api.put(o, "userredeemcount", mine);
        Api.put(o, "is_limit_redeem", mine >= it.maxredeem);
        Api.put(o, "validbegin", it.validbegin);
        Api.put(o, "validactivate", it.validactivate);
        Api.put(o, "validend", it.validend);
        Api.put(o, "isFlashDeal", "flashdeal".equals(it.kind));
        Api.put(o, "delivery", it.delivery ? "1" : "0");
        return o;
    }

    private static JSONObject bannerJson(JSONObject b) {
        JSONObject o = copy(b);
        strip(o, "audience");
        for (String f : new String[]{"bannerid", "titleth", "titleen", "descth", "descen", "type", "assetthumb",
                "assetlarge", "validbegin", "validend", "target"}) {
            if (!o.has(f)) Api.put(o, f, "");
        }
        if (o.optJSONArray("param") == null) Api.put(o, "param", new JSONArray());
        return o;
    }

    private static boolean inWindow(JSONObject o, long now) {
        return now >= Store.parseTime(o.optString("validbegin"), 0)
                && now < Store.parseTime(o.optString("validend"), Long.MAX_VALUE);
    }

    private static String profileAddress(User u) {
        return join(u.address, u.road, u.tambon, u.amphore, u.province, u.postcode);
    }

    private static String requestAddress(Request r) {
        return join(r.get("address"), r.get("street"), r.get("tumbon"), r.get("district"), r.get("province"), r.get("postal"));
    }

    static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.trim());
        }
        return sb.toString();
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void strip(JSONObject o, String... keys) {
        for (String k : keys) o.remove(k);
    }

    /** Keys present in a seed object, for tests and pages. */
    static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
