/*
 * Imitates the app's backend for requests that fit nowhere else, answering each from the shared
 * Store (config, users, stat log, uploads) and Rewards, either as JSON built through Api or as an
 * Answer. Every HTML page is wrapped by page(), whose script forwards a click on any element
 * carrying data-event to the WebViewJavascriptBridge handler 'TriggerHandlerJS'. That event is the
 * JSON built by urlEvent, pageEvent or an item, HTML-escaped by esc. Generated PNGs are kept in a
 * static map keyed by size and colour and shared by all instances.
 */
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.User;

/**
 * Everything else: the stat log, server time, country check, the email check that stands in for
 * the outside address the register dialog calls, the pages behind ApiHelper.webview_*, the friend
 * share page, and the placeholder images the data's image URLs point at.
 */
final class Misc {
    private static final Map<String, byte[]> IMAGE_CACHE = new HashMap<>();
    private static final String[] ROLE_MAILBOXES = {"admin", "info", "support", "sales", "contact", "webmaster"};

    private final Store store;
    private final Rewards rewards;

    Misc(Store store, Rewards rewards) {
        this.store = store;
        this.rewards = rewards;
    }

    /** Form: stat, param1, param2, param3 (CallAPI/StatLog). Kept as received. */
    JSONObject stat(Request r) {
        store.statLog.add(new LinkedHashMap<>(r.params));
        return Api.complete();
    }

    /** GET. "now" as "yyyy-MM-dd HH:mm:ss", the auction countdown's reference. */
    JSONObject serverTime(Request r) {
        return Api.put(Api.complete(), "now", Store.format(Store.now()));
    }

    /** Form with lat / long (every request carries them): whether the device is in Thailand. */
    JSONObject checkCountry(Request r) {
        if (!r.token().isEmpty() && store.userByToken(r.token()) == null) throw Api.invalidToken();
        JSONObject o = Api.complete();
        String country = "";
        try {
            double lat = Double.parseDouble(r.get("lat"));
            double lng = Double.parseDouble(r.get("long"));
            country = lat >= 5.6 && lat <= 20.5 && lng >= 97.3 && lng <= 105.7 ? "TH" : "OTHER";
        } catch (NumberFormatException e) {
            // no location sent
        }
        Api.put(o, "country", country);
        Api.put(o, "inthailand", "TH".equals(country) ? "1" : country.isEmpty() ? "" : "0");
        Api.put(o, "lat", r.get("lat"));
        Api.put(o, "long", r.get("long"));
        return o;
    }

    /**
     * GET /api/check?access_key=&email=&smtp=1&format=1, the query the register dialog sends to
     * its email checking service. Answers format_valid, mx_found and smtp_check from this
     * server's own rules: the address format, domains listed in config "emailCheck.noMxDomains"
     * (and *.invalid, *.test, *.localhost) have no mail exchanger, mailboxes listed in
     * "emailCheck.rejectedMailboxes" fail the SMTP check.
     */
    JSONObject emailCheck(Request r) {
        if (r.get("access_key").isEmpty()) {
            JSONObject o = Api.object("success", false);
            Api.put(o, "error", Api.object("code", 101, "type", "missing_access_key",
                    "info", "You have not supplied an API Access Key."));
            return o;
        }
        String email = r.get("email");
        boolean format = Accounts.EMAIL.matcher(email).matches();
        int at = email.lastIndexOf('@');
        String user = at < 0 ? email : email.substring(0, at);
        String domain = at < 0 ? "" : email.substring(at + 1).toLowerCase();
        JSONObject rules = store.config.optJSONObject("emailCheck");
        boolean mx = format && !listed(rules, "noMxDomains", domain)
                && !domain.endsWith(".invalid") && !domain.endsWith(".test") && !domain.endsWith(".localhost");
        boolean smtp = mx && "1".equals(r.get("smtp")) && !listed(rules, "rejectedMailboxes", email.toLowerCase());
        boolean role = false;
        for (String m : ROLE_MAILBOXES) role |= m.equalsIgnoreCase(user);
        JSONObject o = new JSONObject();
        Api.put(o, "email", email);
        Api.put(o, "did_you_mean", "");
        Api.put(o, "user", user);
        Api.put(o, "domain", domain);
        Api.put(o, "format_valid", format);
        Api.put(o, "mx_found", mx);
        Api.put(o, "smtp_check", smtp);
        Api.put(o, "catch_all", JSONObject.NULL);
        Api.put(o, "role", role);
        Api.put(o, "disposable", listed(rules, "disposableDomains", domain));
        Api.put(o, "free", listed(rules, "freeDomains", domain));
        Api.put(o, "score", !format ? 0.0 : smtp ? 0.8 : mx ? 0.48 : 0.16);
        return o;
    }

    private static boolean listed(JSONObject rules, String key, String value) {
        JSONArray arr = rules == null ? null : rules.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            if (arr.optString(i).equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ pages

    /** webview_condition: the terms. */
    Answer conditionPage(Request r) {
        String body = "<h1>" + esc(store.configString("consentTopic", "Terms and conditions")) + "</h1>"
                + "<div id=\"terms\">" + store.configString("termsHtml", "") + "</div>"
                + eventLink("Back to rewards", pageEvent("reward", ""));
        return Answer.html(page("Terms and conditions", body));
    }

    /** webview_contact: the contact channels, each a link event. */
    Answer contactPage(Request r) {
        JSONObject contact = store.config.optJSONObject("contact");
        StringBuilder body = new StringBuilder("<h1>Contact us</h1><ul id=\"contact\">");
        if (contact != null) {
            for (String k : Rewards.keys(contact)) {
                String value = contact.optString(k);
                String url = "phone".equals(k) ? "tel:" + value : "email".equals(k) ? "mailto:" + value : value;
                body.append("<li>").append(eventLink(k + ": " + value, urlEvent(url))).append("</li>");
            }
        }
        body.append("</ul>");
        return Answer.html(page("Contact us", body.toString()));
    }

    /**
     * webview_history?token=...: the user's codes (the dialog passes the token to the page as an
     * event; a test or the page's address can carry it as the query). Each entry is an event with
     * the item's fields and "finalscreen", which dlgWebViewFragment routes to the code screens.
     */
    Answer historyPage(Request r) {
        User u = store.userByToken(r.token());
        StringBuilder body = new StringBuilder("<h1>Redeem history</h1>");
        if (u == null) {
            body.append("<p id=\"login\">Please log in to see your codes.</p>")
                    .append(eventLink("Register", pageEvent("register", "")));
        } else {
            JSONArray items = rewards.history(u);
            body.append("<p id=\"owner\">").append(esc(u.firstname + " " + u.lastname)).append("</p><ul id=\"history\">");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                String label = item.optString("titleth") + " - " + item.optString("code")
                        + ("1".equals(item.optString("isExpired")) ? " (expired)" : "");
                body.append("<li>").append(eventLink(label, item.toString())).append("</li>");
            }
            body.append("</ul>");
            if (items.length() == 0) body.append("<p id=\"empty\">No codes yet.</p>");
        }
        return Answer.html(page("Redeem history", body.toString()));
    }

    /** webview_noti: the notices of config "notifications", each with its event. */
    Answer notificationPage(Request r) {
        JSONArray list = store.config.optJSONArray("notifications");
        StringBuilder body = new StringBuilder("<h1>News</h1><ul id=\"notifications\">");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject n = list.optJSONObject(i);
            JSONObject event = n.optJSONObject("event");
            body.append("<li><b>").append(esc(n.optString("title"))).append("</b><br>").append(esc(n.optString("text")));
            if (event != null) body.append(eventLink(n.optString("action", "Open"), event.toString()));
            body.append("</li>");
        }
        body.append("</ul>");
        return Answer.html(page("News", body.toString()));
    }

    /** The share URL of friend-get-friend: /friend/&lt;refcode&gt;. */
    Answer friendPage(String refcode) {
        User u = store.userByRefcode(refcode);
        String body = u == null ? "<p id=\"unknown\">Unknown invitation.</p>"
                : "<h1>Join " + esc(u.firstname) + "</h1><p>Register with the friend code <b id=\"refcode\">"
                + esc(u.refcode) + "</b> and both of you collect points.</p>"
                + eventLink("Register", pageEvent("register", u.refcode));
        return Answer.html(page("Invitation", body));
    }

    /** The link of the forgot-password mail. */
    Answer resetPage(Request r) {
        return Answer.html(page("Reset password", "<h1>Reset password</h1><p>Key <code>" + esc(r.get("key"))
                + "</code> received. Choose a new password in the app.</p>"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"th\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:16px}a.event{display:block;padding:8px 0}</style>"
                + "<script>function sendEvent(evt){try{if(window.WebViewJavascriptBridge){"
                + "window.WebViewJavascriptBridge.callHandler('TriggerHandlerJS',evt);}}catch(e){}}"
                + "document.addEventListener('click',function(e){var t=e.target.closest('[data-event]');"
                + "if(t){e.preventDefault();sendEvent(t.getAttribute('data-event'));}});</script>"
                + "</head><body>" + body + "</body></html>";
    }

    private static String eventLink(String label, String eventJson) {
        return "<a class=\"event\" href=\"#\" data-event=\"" + esc(eventJson) + "\">" + esc(label) + "</a>";
    }

    private static String urlEvent(String url) {
        JSONArray param = new JSONArray();
        param.put(Api.object("id", 1, "name", "url", "value", url));
        return Api.object("target", "url", "param", param).toString();
    }

    private static String pageEvent(String pageName, String id) {
        JSONArray param = new JSONArray();
        param.put(Api.object("id", 1, "name", "page", "value", pageName));
        param.put(Api.object("id", 2, "name", "id", "value", id));
        return Api.object("target", "page", "param", param).toString();
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ images

    /**
     * /img/&lt;name&gt;.png: a solid-colour PNG. The colour comes from ?c=RRGGBB or from the name;
     * the size from ?w= and ?h= (64 by default, at most 512). /img/upload/&lt;file&gt; serves the
     * uploaded profile pictures.
     */
    Answer image(String name, Request r) throws IOException {
        if (name.startsWith("upload/")) {
            byte[] bytes = store.uploads.get(name.substring("upload/".length()));
            return bytes == null ? Answer.notFound("/img/" + name) : Answer.png(bytes);
        }
        int w = clamp(r.get("w"), 64);
        int h = clamp(r.get("h"), w);
        Color color = colour(r.get("c"), name);
        String key = w + "x" + h + ":" + color.getRGB();
        synchronized (IMAGE_CACHE) {
            byte[] cached = IMAGE_CACHE.get(key);
            if (cached != null) return Answer.png(cached);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] bytes = out.toByteArray();
        synchronized (IMAGE_CACHE) {
            IMAGE_CACHE.put(key, bytes);
        }
        return Answer.png(bytes);
    }

    private static int clamp(String text, int fallback) {
        try {
            return Math.max(1, Math.min(512, Integer.parseInt(text)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Color colour(String hex, String name) {
        if (hex.matches("[0-9a-fA-F]{6}")) return new Color(Integer.parseInt(hex, 16));
        float hue = (name.hashCode() & 0xffff) / 65535f;
        return Color.getHSBColor(hue, 0.45f, 0.85f);
    }
}
