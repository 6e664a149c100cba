package backend;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.Friend;
import backend.Store.User;

/**
 * Accounts: login, register, profile, password, address, language, consent, token check,
 * forgot password, existing email / mobile checks, friends, profile picture, the points-expiry
 * notice. Parameter names are those the app sends (BaseOnActivity.getRequest / getRequestJson
 * plus each caller's own fields).
 */
final class Accounts {
    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern MOBILE = Pattern.compile("^0\\d{9}$");
    private static final Pattern POSTAL = Pattern.compile("^\\d{5}$");

    private final Store store;

    Accounts(Store store) {
        this.store = store;
    }

    // ------------------------------------------------------------------ token rules

    /** The logged-in user; an empty or unknown token answers invalid_token. */
    User requireUser(Request r) {
        User u = store.userByToken(r.token());
        if (u == null) throw Api.invalidToken();
        touch(u, r);
        return u;
    }

    /** The logged-in user or null when the app sent no token; an unknown token answers invalid_token. */
    User optionalUser(Request r) {
        if (r.token().isEmpty()) return null;
        return requireUser(r);
    }

    /** Keeps the device, push token and location the request carried. */
    private static void touch(User u, Request r) {
        if (!r.get("deviceid").isEmpty()) u.deviceid = r.get("deviceid");
        if (!r.get("fcm").isEmpty()) u.fcm = r.get("fcm");
        if (r.params.containsKey("lat")) u.lastLat = r.get("lat");
        if (r.params.containsKey("long")) u.lastLong = r.get("long");
    }

    /** The profile the app parses into GetInfoModel (login, register, getInfo...). */
    JSONObject profile(User u, String token) {
        JSONObject o = Api.complete();
        Api.put(o, "token", token);
        Api.put(o, "profileid", u.profileid);
        Api.put(o, "email", u.email);
        Api.put(o, "mobile", u.mobile);
        Api.put(o, "firstname", u.firstname);
        Api.put(o, "lastname", u.lastname);
        Api.put(o, "gender", u.gender);
        Api.put(o, "bhd", u.bhd);
        Api.put(o, "point", String.valueOf(u.point));
        Api.put(o, "consentrev", u.consentrev);
        Api.put(o, "consentversion", consentVersion());
        Api.put(o, "lang", u.lang);
        Api.put(o, "address", u.address);
        Api.put(o, "road", u.road);
        Api.put(o, "tambon", u.tambon);
        Api.put(o, "amphore", u.amphore);
        Api.put(o, "province", u.province);
        Api.put(o, "postcode", u.postcode);
        Api.put(o, "country", u.country);
        Api.put(o, "profilepic", u.profilepic);
        Api.put(o, "expirePoint", String.valueOf(u.expirePoint));
        Api.put(o, "dateExpirePoint", u.dateExpirePoint);
        Api.put(o, "notifyexpire", u.expirePoint > 0 && !u.expireNoticeSeen ? "1" : "0");
        Api.put(o, "forceupdateaddress", u.hasAddress() ? "0" : "1");
        Api.put(o, "refcode", u.refcode);
        Api.put(o, "shareurl", shareUrl(u));
        Api.put(o, "friendcount", String.valueOf(u.friends.size()));
        return o;
    }

    String consentVersion() {
        return store.configString("consentVersion", "1.0");
    }

    private String shareUrl(User u) {
        return store.baseUrl + "/friend/" + u.refcode;
    }

    // ------------------------------------------------------------------ endpoints

    /** Form: email, password. Error answers carry "msg": "" (wrong login) or "dConsent". */
    JSONObject login(Request r) {
        User u = store.userByEmail(r.get("email"));
        if (u == null || !u.password.equals(r.params.get("password") == null ? "" : r.params.get("password"))) {
            JSONObject e = Api.errorBody("invalid_login", "Email or password is not correct.");
            Api.put(e, "msg", "");
            return e;
        }
        if (u.consentDeclined) {
            store.consentPendingByDevice.put(r.get("deviceid"), u.profileid);
            JSONObject e = Api.errorBody("consent_required", "Please accept the terms to continue.");
            Api.put(e, "msg", "dConsent");
            return e;
        }
        String token = Store.randomToken();
        u.tokens.add(token);
        touch(u, r);
        return profile(u, token);
    }

    /** Token: the token is dropped. */
    JSONObject logout(Request r) {
        User u = requireUser(r);
        u.tokens.remove(r.token());
        return Api.complete();
    }

    JSONObject getInfo(Request r) {
        User u = requireUser(r);
        return profile(u, r.token());
    }

    /** Token check at start: no token is fine ("login": "0"), a known one answers the profile. */
    JSONObject checkAppToken(Request r) {
        User u = optionalUser(r);
        if (u == null) return Api.put(Api.complete(), "login", "0");
        return Api.put(profile(u, r.token()), "login", "1");
    }

    /**
     * Register (encrypted JSON from the register wizard, or a plain body on /api/register):
     * email, password, confirmpassword, firstname, lastname, mobile, gender, bhd, province,
     * pkey (a friend's referral code, may be empty), deviceid, lang. Error details are those
     * dlgRegisterFragment.bindMessageError knows.
     */
    JSONObject register(Request r) {
        String email = r.get("email");
        String password = r.params.get("password") == null ? "" : r.params.get("password");
        String confirm = r.params.containsKey("confirmpassword") ? r.params.get("confirmpassword") : password;
        String mobile = r.get("mobile");
        if (email.isEmpty()) throw Api.fail("email_required");
        if (!EMAIL.matcher(email).matches()) throw Api.fail("email_invalid");
        if (store.userByEmail(email) != null) throw Api.fail("registered");
        if (password.trim().isEmpty()) throw Api.fail("password_required");
        if (!password.equals(confirm)) throw Api.fail("password_notematch");
        if (r.get("firstname").isEmpty()) throw Api.fail("firstname_required");
        if (r.get("lastname").isEmpty()) throw Api.fail("lastname_required");
        if (mobile.isEmpty()) throw Api.fail("mobile_required");
        if (!MOBILE.matcher(mobile).matches()) throw Api.fail("mobile_invalid");
        if (store.userByMobile(mobile) != null) throw Api.fail("mobile_existing");
        String device = r.get("deviceid");
        int limit = store.configInt("maxRegisterPerDevice", 5);
        int done = store.registrationsByDevice.containsKey(device) ? store.registrationsByDevice.get(device) : 0;
        if (!device.isEmpty() && done >= limit) throw Api.fail("register_limitation");

        User u = new User();
        u.profileid = store.newProfileId();
        u.email = email;
        u.password = password;
        u.firstname = r.get("firstname");
        u.lastname = r.get("lastname");
        u.mobile = mobile;
        u.gender = r.get("gender");
        u.bhd = r.get("bhd");
        u.province = r.get("province");
        u.lang = r.get("lang").isEmpty() ? "th" : r.get("lang");
        u.point = store.configInt("welcomePoint", 0);
        u.refcode = u.profileid;
        u.profilepic = store.baseUrl + "/img/profile-" + u.profileid + ".png";
        String token = Store.randomToken();
        u.tokens.add(token);
        touch(u, r);
        store.users.put(u.profileid, u);
        if (!device.isEmpty()) store.registrationsByDevice.put(device, done + 1);

        String referral = r.first("pkey", "refcode");
        User referrer = referral.isEmpty() ? null : store.userByRefcode(referral);
        if (referrer != null && referrer != u) {
            Friend f = new Friend();
            f.profileid = u.profileid;
            f.date = Store.format(Store.now());
            referrer.friends.add(f);
            referrer.point += store.configInt("refPointPerFriend", 0);
        }
        return profile(u, token);
    }

    /** Form: email. error email_existing / email_invalid / email_required, else complete. */
    JSONObject checkExistingEmail(Request r) {
        String email = r.get("email");
        if (email.isEmpty()) throw Api.fail("email_required");
        if (!EMAIL.matcher(email).matches()) throw Api.fail("email_invalid");
        if (store.userByEmail(email) != null) throw Api.fail("email_existing");
        return Api.complete();
    }

    /** Form: mobile. error mobile_required / mobile_existing, else complete. */
    JSONObject checkExistingMobile(Request r) {
        String mobile = r.get("mobile");
        if (mobile.isEmpty()) throw Api.fail("mobile_required");
        if (store.userByMobile(mobile) != null) throw Api.fail("mobile_existing");
        return Api.complete();
    }

    /** Form: email. A known address gets a reset mail in the outbox; else error email_notfound. */
    JSONObject forgotPassword(Request r) {
        User u = store.userByEmail(r.get("email"));
        if (u == null) throw Api.fail("email_notfound", "No account uses this email.");
        Map<String, String> mail = new LinkedHashMap<>();
        mail.put("to", u.email);
        mail.put("subject", "Reset your password");
        mail.put("link", store.baseUrl + "/web/reset?key=" + Store.randomToken());
        mail.put("date", Store.format(Store.now()));
        store.outbox.add(mail);
        return Api.put(Api.complete(), "message", "A reset link has been sent to " + u.email);
    }

    /** Form: token, currentpassword, password, confirmpassword. */
    JSONObject updatePassword(Request r) {
        User u = requireUser(r);
        String current = r.params.get("currentpassword") == null ? "" : r.params.get("currentpassword");
        String next = r.params.get("password") == null ? "" : r.params.get("password");
        String confirm = r.params.get("confirmpassword") == null ? "" : r.params.get("confirmpassword");
        if (current.trim().isEmpty() || next.trim().isEmpty() || confirm.trim().isEmpty()) {
            throw Api.fail("password_required");
        }
        if (!next.trim().equals(confirm.trim())) throw Api.fail("password_notematch");
        if (!u.password.equals(current)) throw Api.fail("current_password_notmatch");
        if (next.trim().length() < 6) throw Api.fail("password_invalid", "The password needs at least 6 characters.");
        u.password = next.trim();
        return Api.complete();
    }

    /** Form: token, address, street, tumbon, district, province, postal, country. */
    JSONObject updateAddress(Request r) {
        User u = requireUser(r);
        if (r.get("address").isEmpty()) throw Api.fail("address_required");
        if (r.get("province").isEmpty()) throw Api.fail("province_required");
        if (!POSTAL.matcher(r.get("postal")).matches()) throw Api.fail("postal_invalid");
        u.address = r.get("address");
        u.road = r.get("street");
        u.tambon = r.get("tumbon");
        u.amphore = r.get("district");
        u.province = r.get("province");
        u.postcode = r.get("postal");
        u.country = r.get("country").isEmpty() ? "th" : r.get("country");
        return profile(u, r.token());
    }

    /** Form: token (may be empty when logged out), lang ("th" or "en"). */
    JSONObject updateLang(Request r) {
        User u = optionalUser(r);
        String lang = r.get("lang");
        if (!"th".equals(lang) && !"en".equals(lang)) throw Api.fail("lang_invalid");
        if (u != null) u.lang = lang;
        return Api.put(Api.complete(), "lang", lang);
    }

    /**
     * Token and the picture as Base64 (PNG or JPEG) in "image" (or "profilepic", "picture",
     * "file"; a "data:...;base64," prefix is fine). The picture is served from /img/upload/.
     */
    JSONObject updateProfilePic(Request r) {
        User u = requireUser(r);
        String data = r.first("image", "profilepic", "picture", "file");
        int comma = data.indexOf("base64,");
        if (comma >= 0) data = data.substring(comma + 7);
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (bytes.length < 8) throw Api.fail("image_invalid");
        String name = u.profileid + "-" + Store.randomCode(6, "abcdefghijklmnopqrstuvwxyz0123456789") + ".png";
        store.uploads.put(name, bytes);
        u.profilepic = store.baseUrl + "/img/upload/" + name;
        return Api.put(Api.complete(), "profilepic", u.profilepic);
    }

    /** Token: the points-expiry notice has been shown; the profile then says notifyexpire "0". */
    JSONObject updateExpireNotify(Request r) {
        User u = requireUser(r);
        u.expireNoticeSeen = true;
        return Api.complete();
    }

    /**
     * Consent: token (or, after a "dConsent" login refusal, the same device id without a token)
     * and the ticked options (accept, accept1, accept2...). Sets consentrev to the current version.
     */
    JSONObject consent(Request r) {
        User u;
        if (r.token().isEmpty()) {
            String pending = store.consentPendingByDevice.remove(r.get("deviceid"));
            u = pending == null ? null : store.users.get(pending);
            if (u == null) throw Api.invalidToken();
        } else {
            u = requireUser(r);
        }
        StringBuilder answers = new StringBuilder();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith("accept") || e.getKey().startsWith("option")) {
                if (answers.length() > 0) answers.append(',');
                answers.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        u.accept1 = answers.toString();
        u.consentDeclined = false;
        u.consentrev = r.first("consentrev", "consentversion").isEmpty() ? consentVersion() : r.first("consentrev", "consentversion");
        JSONObject o = Api.complete();
        Api.put(o, "consentrev", u.consentrev);
        return o;
    }

    /** Token: the user's consent revision against the current one. */
    JSONObject checkConsent(Request r) {
        User u = requireUser(r);
        JSONObject o = Api.complete();
        Api.put(o, "consentrev", u.consentrev);
        Api.put(o, "consentversion", consentVersion());
        Api.put(o, "isconsent", isCurrent(u.consentrev) ? "1" : "0");
        return o;
    }

    private boolean isCurrent(String rev) {
        try {
            return !rev.isEmpty() && new java.math.BigDecimal(rev).compareTo(new java.math.BigDecimal(consentVersion())) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Token: the share URL, the referral points of the campaign and the friends who joined. */
    JSONObject getFriend(Request r) {
        User u = requireUser(r);
        JSONObject o = Api.complete();
        Api.put(o, "url", shareUrl(u));
        Api.put(o, "currentrefpoint", String.valueOf(store.configInt("refPointPerFriend", 0)));
        Api.put(o, "assetthumb", store.configString("refPointAsset", store.baseUrl + "/img/refpoint.png"));
        JSONArray list = new JSONArray();
        for (Friend f : u.friends) {
            User friend = store.users.get(f.profileid);
            if (friend == null) continue;
            String initial = friend.lastname.isEmpty() ? "" : " " + friend.lastname.substring(0, 1) + ".";
            list.put(Api.object("name", friend.firstname + initial,
                    "mobile", Store.maskMobile(friend.mobile),
                    "date", f.date.length() >= 10 ? f.date.substring(0, 10) : f.date));
        }
        Api.put(o, "friendlist", list);
        return o;
    }
}
