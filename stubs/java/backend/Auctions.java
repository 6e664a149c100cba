package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Auction;
import backend.Store.Bid;
import backend.Store.Redemption;
import backend.Store.User;

/**
 * Live auctions: list, join, bid, finish check, summary, winner address. The app sends join, place,
 * check finish, summary and winner save as encrypted JSON (ApiManager.doPostDataRaw).
 *
 * An auction is WAITING before validactivate, ONPROGRESS until its finish, then FINISH. Each bid
 * deducts only what it adds to the bidder's own total in that auction; when the auction finishes,
 * every bidder but the winner gets their total back. A bid in the last "extraseconds" (60 by
 * default) moves the finish to now + extraseconds. Each change is written to the realtime database
 * at LoyaltyAuction/AuctionItems/&lt;itemid&gt; as {status, auctionfinish, lastupdate, point,
 * mobile, profileid}, the fields ListAuctionPresenterImplement and AuctionPresenterImplement read.
 */
final class Auctions {
    static final String DATABASE_NODE = "LoyaltyAuction/AuctionItems/";
    static final String WAITING = "WAITING", ON_PROGRESS = "ONPROGRESS", FINISH = "FINISH";

    private final Store store;
    private final Accounts accounts;
    private final Map<String, Long> originalFinish = new LinkedHashMap<>();

    Auctions(Store store, Accounts accounts) {
        this.store = store;
        this.accounts = accounts;
        for (Auction a : store.auctions.values()) originalFinish.put(a.id, a.finish);
    }

    // ------------------------------------------------------------------ state over time

    static String statusOf(Auction a, long now) {
        if (now < a.validActivate) return WAITING;
        if (now < a.finish) return ON_PROGRESS;
        return FINISH;
    }

    /** Settles finished auctions and writes every status change to the realtime database. */
    void tick() {
        long now = Store.now();
        for (Auction a : store.auctions.values()) {
            String status = statusOf(a, now);
            if (FINISH.equals(status) && !a.settled) settle(a);
            if (!status.equals(a.publishedStatus)) publish(a, now);
        }
    }

    /** Writes every auction's current state to the realtime database. */
    void publishAll() {
        long now = Store.now();
        for (Auction a : store.auctions.values()) {
            if (FINISH.equals(statusOf(a, now)) && !a.settled) settle(a);
            publish(a, now);
        }
    }

    private void publish(Auction a, long now) {
        a.publishedStatus = statusOf(a, now);
        store.queueDatabaseWrite(DATABASE_NODE + a.id, databaseValue(a, now));
    }

    Map<String, Object> databaseValue(Auction a, long now) {
        Bid top = a.highest();
        User leader = top == null ? null : store.users.get(top.profileid);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("status", statusOf(a, now));
        v.put("auctionfinish", databaseTime(a.finish));
        v.put("lastupdate", databaseTime(Store.parseTime(a.lastupdate, a.validActivate)));
        v.put("point", (long) (top == null ? a.startPoint : top.point));
        v.put("mobile", leader == null ? "" : Store.maskMobile(leader.mobile));
        v.put("profileid", top == null ? "" : top.profileid);
        return v;
    }

    /**
     * Times in the database carry ".000": the app parses them with "yyyy-MM-dd HH:mm:ss.sss"
     * (isExtraTime) as well as "yyyy-MM-dd HH:mm:ss".
     */
    static String databaseTime(long millis) {
        return Store.format(millis) + ".000";
    }

    /** Gives back the points of every bidder but the winner and books the win in the winner's history. */
    private void settle(Auction a) {
        Bid top = a.highest();
        for (String pid : a.joined) {
            if (top != null && pid.equals(top.profileid)) continue;
            User u = store.users.get(pid);
            if (u != null) u.point += a.bidOf(pid);
        }
        a.settled = true;
        User winner = top == null ? null : store.users.get(top.profileid);
        if (winner != null) {
            Redemption rec = new Redemption();
            rec.itemid = a.id;
            rec.kind = "auction";
            rec.code = "AU-" + a.id + "-" + Store.randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            rec.redeemdate = Store.format(a.finish);
            rec.expiretime = Store.format(a.finish + 30L * 86_400_000L);
            winner.history.add(rec);
        }
    }

    // ------------------------------------------------------------------ endpoints

    /**
     * Token (may be empty) and itemid ("" for all): the auctions shown in the prizes tab, with the
     * keys of Model/AuctionModel.kt, the status as its enum name and auctionLatesBidding filled in.
     */
    JSONObject list(Request r) {
        User u = accounts.optionalUser(r);
        tick();
        String only = r.get("itemid");
        long now = Store.now();
        JSONArray items = new JSONArray();
        for (Auction a : store.auctions.values()) {
            if (!only.isEmpty() && !only.equals(a.id)) continue;
            if (now < a.validBegin) continue;
            if (now >= Store.parseTime(a.data.optString("validend"), Long.MAX_VALUE)) continue;
            items.put(itemJson(a, u, now));
        }
        return Api.put(Api.complete(), "items", items);
    }

    private JSONObject itemJson(Auction a, User u, long now) {
        JSONObject o = Rewards.copy(a.data);
        Rewards.strip(o, "bids", "winneraddress", "settled", "startpoint", "extraseconds");
        for (String f : new String[]{"titleth", "titleen", "assetthumb", "assetlarge", "descth", "descen", "termth",
                "termen", "finalscreen", "type", "remarken", "remarkth", "detailth", "detailen", "endscreenth",
                "endscreenen", "codelinkout", "assetendscreen", "validend"}) {
            if (!o.has(f)) Api.put(o, f, "");
        }
        Bid top = a.highest();
        String status = statusOf(a, now);
        Api.put(o, "itemid", a.id);
        Api.put(o, "point", String.valueOf(a.step));
        Api.put(o, "qty", o.optString("qty", "1"));
        Api.put(o, "redeemcount", FINISH.equals(status) && top != null ? "1" : "0");
        Api.put(o, "maxredeem", 1);
        Api.put(o, "userredeemcount", 0);
        Api.put(o, "is_limit_redeem", false);
        Api.put(o, "validbegin", Store.format(a.validBegin));
        Api.put(o, "validactivate", Store.format(a.validActivate));
        Api.put(o, "auctionend", Store.format(a.finish));
        Api.put(o, "isFlashDeal", false);
        Api.put(o, "isAcceptConsent", false);
        Api.put(o, "userauctionjoin", u != null && a.joined.contains(u.profileid) ? 1 : 0);
        Api.put(o, "status", WAITING.equals(status) ? "STATUS_WAITING"
                : ON_PROGRESS.equals(status) ? "STATUS_ON_PROGRESS" : "STATUS_AUCTION_END");
        Map<String, Object> db = databaseValue(a, now);
        JSONObject latest = new JSONObject();
        Api.put(latest, "auctionid", a.id);
        for (Map.Entry<String, Object> e : db.entrySet()) Api.put(latest, e.getKey(), e.getValue());
        Api.put(latest, "isExtraTime", a.finish > originalFinish(a));
        Api.put(o, "auctionLatesBidding", latest);
        return o;
    }

    private long originalFinish(Auction a) {
        Long f = originalFinish.get(a.id);
        return f == null ? a.finish : f;
    }

    /** Encrypted: token, itemid. Complete: auctionid (this user's entry), point (own total so far), now. */
    JSONObject join(Request r) {
        r.requireEncrypted();
        User u = accounts.requireUser(r);
        Auction a = auction(r);
        long now = Store.now();
        checkOpen(a, now);
        a.joined.add(u.profileid);
        JSONObject o = Api.complete();
        Api.put(o, "auctionid", entryId(a, u));
        Api.put(o, "point", String.valueOf(a.bidOf(u.profileid)));
        Api.put(o, "now", Store.format(now));
        Api.put(o, "auctionfinish", databaseTime(a.finish));
        Api.put(o, "balance", String.valueOf(u.point));
        return o;
    }

    /**
     * Encrypted: token, auctionid (from join), itemid, point (the bidder's new total). Errors:
     * invalid_itemid, invlid_auctionid (sic, as the app spells it), VALIDSTART, ACTIVATESTART,
     * AUCTIONFINISH, BID_POINT_ERROR, LOST_CHALLENGE / BID_POINT_FAILED (with mobile and
     * currentpoint of the leader), INSUFFICIENT_POINTS.
     */
    JSONObject place(Request r) {
        r.requireEncrypted();
        User u = accounts.requireUser(r);
        Auction a = auction(r);
        if (!entryId(a, u).equals(r.get("auctionid"))) throw Api.fail("invlid_auctionid");
        return placeBid(u, a, r.get("point"));
    }

    /** The bid itself, shared with the test hook that bids for another user. */
    JSONObject placeBid(User u, Auction a, String pointText) {
        long now = Store.now();
        checkOpen(a, now);
        int total;
        try {
            total = Integer.parseInt(pointText.trim());
        } catch (NumberFormatException e) {
            throw Api.fail("BID_POINT_ERROR");
        }
        Bid top = a.highest();
        int highest = top == null ? a.startPoint : top.point;
        if (total <= highest) throw leaderFailure("LOST_CHALLENGE", a);
        if (total < highest + a.step) throw leaderFailure("BID_POINT_FAILED", a);
        int increment = total - a.bidOf(u.profileid);
        if (increment <= 0) throw Api.fail("BID_POINT_ERROR");
        if (u.point < increment) {
            Api.Failure f = Api.fail("INSUFFICIENT_POINTS");
            Api.put(f.body, "balance", String.valueOf(u.point));
            throw f;
        }
        u.point -= increment;
        Bid bid = new Bid();
        bid.profileid = u.profileid;
        bid.point = total;
        bid.at = now;
        a.bids.add(bid);
        a.joined.add(u.profileid);
        a.lastupdate = Store.format(now);
        if (a.finish - now < a.extraSeconds * 1000L) a.finish = now + a.extraSeconds * 1000L;
        publish(a, now);

        JSONObject o = Api.complete();
        Api.put(o, "auctionid", entryId(a, u));
        Api.put(o, "point", String.valueOf(total));
        Api.put(o, "currentpoint", String.valueOf(total));
        Api.put(o, "balance", String.valueOf(u.point));
        Api.put(o, "mobile", Store.maskMobile(u.mobile));
        Api.put(o, "auctionfinish", databaseTime(a.finish));
        return o;
    }

    private Api.Failure leaderFailure(String detail, Auction a) {
        Bid top = a.highest();
        User leader = top == null ? null : store.users.get(top.profileid);
        Api.Failure f = Api.fail(detail);
        Api.put(f.body, "mobile", leader == null ? "" : Store.maskMobile(leader.mobile));
        Api.put(f.body, "currentpoint", String.valueOf(top == null ? a.startPoint : top.point));
        Api.put(f.body, "profileid", top == null ? "" : top.profileid);
        return f;
    }

    /**
     * Encrypted: token, itemid. Complete with detail ONPROGRESS (and auctionfinish, mobile, point,
     * profileid of the current state) while it runs, detail FINISH once it has ended.
     */
    JSONObject checkFinish(Request r) {
        r.requireEncrypted();
        accounts.requireUser(r);
        Auction a = auction(r);
        long now = Store.now();
        if (now < a.validBegin) throw Api.fail("VALIDSTART");
        if (now < a.validActivate) throw Api.fail("ACTIVATESTART");
        tick();
        JSONObject o = Api.complete();
        Api.put(o, "detail", ON_PROGRESS.equals(statusOf(a, now)) ? ON_PROGRESS : FINISH);
        for (Map.Entry<String, Object> e : databaseValue(a, now).entrySet()) {
            if (!"status".equals(e.getKey())) Api.put(o, e.getKey(), e.getValue());
        }
        return o;
    }

    /**
     * Encrypted: token, itemid. firstplace (the winner, once finished: mobile, point, placedate,
     * isMe, useraddress, endscreen) and joinlist (each bidder's best bid, highest first), as
     * Model/AuctionSummary.kt reads them. detail is FINISH or ONPROGRESS.
     */
    JSONObject summary(Request r) {
        r.requireEncrypted();
        User me = accounts.requireUser(r);
        Auction a = auction(r);
        tick();
        long now = Store.now();
        boolean finished = FINISH.equals(statusOf(a, now));
        Bid top = a.highest();
        JSONArray firstplace = new JSONArray();
        if (finished && top != null) {
            User winner = store.users.get(top.profileid);
            boolean isMe = top.profileid.equals(me.profileid);
            JSONObject first = new JSONObject();
            Api.put(first, "mobile", winner == null ? "" : isMe ? winner.mobile : Store.maskMobile(winner.mobile));
            Api.put(first, "point", String.valueOf(top.point));
            Api.put(first, "placedate", Store.format(top.at));
            Api.put(first, "isMe", isMe);
            Api.put(first, "useraddress", winnerAddress(a, winner));
            Api.put(first, "endscreen", "en".equals(me.lang) ? a.data.optString("endscreenen") : a.data.optString("endscreenth"));
            firstplace.put(first);
        }
        List<Bid> best = new ArrayList<>();
        for (String pid : a.joined) {
            Bid b = null;
            for (Bid x : a.bids) if (x.profileid.equals(pid) && (b == null || x.point > b.point)) b = x;
            if (b != null) best.add(b);
        }
        Collections.sort(best, new Comparator<Bid>() {
            @Override
            public int compare(Bid x, Bid y) {
                return Integer.compare(y.point, x.point);
            }
        });
        JSONArray joinlist = new JSONArray();
        for (Bid b : best) {
            User bidder = store.users.get(b.profileid);
            String mobile = bidder == null ? "" : bidder == me ? bidder.mobile : Store.maskMobile(bidder.mobile);
            joinlist.put(Api.object("mobile", mobile, "point", String.valueOf(b.point), "placedate", Store.format(b.at)));
        }
        JSONObject o = Api.complete();
        Api.put(o, "detail", finished ? FINISH : ON_PROGRESS);
        Api.put(o, "firstplace", firstplace);
        Api.put(o, "joinlist", joinlist);
        return o;
    }

    /**
     * Encrypted: token, itemid, address, street, tumbon, district, province, postal, country.
     * Only the winner of a finished auction; errors invalid_itemid, AUCTION_NOT_FINISH,
     * not_winner, address_required.
     */
    JSONObject winnerSave(Request r) {
        r.requireEncrypted();
        User u = accounts.requireUser(r);
        Auction a = auction(r);
        tick();
        if (!FINISH.equals(statusOf(a, Store.now()))) throw Api.fail("AUCTION_NOT_FINISH");
        Bid top = a.highest();
        if (top == null || !top.profileid.equals(u.profileid)) throw Api.fail("not_winner");
        if (r.get("address").isEmpty() || r.get("province").isEmpty()) throw Api.fail("address_required");
        JSONObject address = new JSONObject();
        for (String k : new String[]{"address", "street", "tumbon", "district", "province", "country", "postal"}) {
            Api.put(address, k, r.get(k));
        }
        a.winnerAddress = address;
        String line = Rewards.join(r.get("address"), r.get("street"), r.get("tumbon"), r.get("district"),
                r.get("province"), r.get("postal"));
        for (Redemption rec : u.history) {
            if ("auction".equals(rec.kind) && rec.itemid.equals(a.id)) rec.deliveraddress = line;
        }
        return Api.complete();
    }

    // ------------------------------------------------------------------ helpers

    private Auction auction(Request r) {
        Auction a = store.auctions.get(r.get("itemid"));
        if (a == null) throw Api.fail("invalid_itemid");
        return a;
    }

    private static void checkOpen(Auction a, long now) {
        if (now < a.validBegin) throw Api.fail("VALIDSTART");
        if (now < a.validActivate) throw Api.fail("ACTIVATESTART");
        if (now >= a.finish) throw Api.fail("AUCTIONFINISH");
    }

    /** The auction id the app gets from join and sends back with each bid. */
    static String entryId(Auction a, User u) {
        return a.id + "-" + u.profileid;
    }

    private JSONObject winnerAddress(Auction a, User winner) {
        if (a.winnerAddress != null) return a.winnerAddress;
        JSONObject o = new JSONObject();
        Api.put(o, "address", winner == null ? "" : winner.address);
        Api.put(o, "street", winner == null ? "" : winner.road);
        Api.put(o, "tumbon", winner == null ? "" : winner.tambon);
        Api.put(o, "district", winner == null ? "" : winner.amphore);
        Api.put(o, "province", winner == null ? "" : winner.province);
        Api.put(o, "country", winner == null ? "" : winner.country);
        Api.put(o, "postal", winner == null ? "" : winner.postcode);
        return o;
    }

    /** Test hook: ends the auction now. */
    void finishNow(String itemId) {
        Auction a = store.auctions.get(itemId);
        if (a == null) throw new IllegalArgumentException("no auction " + itemId);
        long now = Store.now();
        if (a.finish > now) a.finish = now - 1;
        tick();
    }
}
