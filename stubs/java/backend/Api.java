package backend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer conventions the app's ApiManager dispatches on: every JSON answer carries "result"
 * ("complete" or "error", and for the collect status "active" or "blocked"); errors carry a
 * "detail" code and a "message". An unknown token is {"result":"error","detail":"invalid_token"},
 * which ApiManager turns into onInvalidToken.
 */
final class Api {
    private Api() {
    }

    /** Thrown by a feature handler to answer with an error body. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final JSONObject body;

        Failure(JSONObject body) {
            super(body.optString("detail"));
            this.body = body;
        }
    }

    static JSONObject complete() {
        return object("result", "complete");
    }

    static JSONObject result(String result) {
        return object("result", result);
    }

    static JSONObject errorBody(String detail, String message) {
        JSONObject o = object("result", "error");
        put(o, "detail", detail);
        put(o, "errorcode", detail);
        put(o, "message", message);
        return o;
    }

    static Failure fail(String detail) {
        return new Failure(errorBody(detail, messageFor(detail)));
    }

    static Failure fail(String detail, String message) {
        return new Failure(errorBody(detail, message));
    }

    static Failure invalidToken() {
        return fail("invalid_token");
    }

    static JSONObject object(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
        return o;
    }

    /** A short English text for each detail code, carried in "message". */
    static String messageFor(String detail) {
        switch (detail) {
            case "invalid_token": return "Your session has ended. Please log in again.";
            case "decrypt_failed": return "The request could not be decrypted.";
            case "invalid_itemid": return "Unknown item.";
            case "VALIDSTART": return "This item is not available yet.";
            case "ACTIVATESTART": return "This item is not open yet.";
            case "VALIDEND": return "This item has ended.";
            case "SOLDOUT": return "This item is sold out.";
            case "LIMIT_REDEEM": return "You have reached the redeem limit for this item.";
            case "INSUFFICIENT_POINTS": return "You do not have enough points.";
            case "AUCTIONFINISH": return "The auction has finished.";
            case "LOST_CHALLENGE": return "Someone has bid the same or more.";
            case "BID_POINT_FAILED": return "The bid is below the minimum step.";
            case "BID_POINT_ERROR": return "The bid is not valid.";
            case "invlid_auctionid": return "Unknown auction entry. Please join again.";
            case "AUCTION_NOT_FINISH": return "The auction has not finished yet.";
            case "not_winner": return "Only the winner can save a delivery address.";
            case "address_required": return "Please enter the delivery address.";
            case "registered": return "This email is already registered.";
            case "email_existing": return "This email is already registered.";
            case "email_required": return "Please enter your email.";
            case "email_invalid": return "The email is not valid.";
            case "mobile_existing": return "This mobile number is already registered.";
            case "mobile_required": return "Please enter your mobile number.";
            case "mobile_invalid": return "The mobile number needs 10 digits starting with 0.";
            case "password_required": return "Please enter the password.";
            case "password_notematch": return "The passwords do not match.";
            case "current_password_notmatch": return "The current password is not correct.";
            case "register_limitation": return "This device has reached the registration limit.";
            default: return detail.replace('_', ' ');
        }
    }
}
