package backend;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One HTTP answer: status, content type and bytes. */
final class Answer {
    final int status;
    final String contentType;
    final byte[] body;

    private Answer(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Answer json(JSONObject o) {
        return json(200, o);
    }

    static Answer json(int status, JSONObject o) {
        return new Answer(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Answer html(String page) {
        return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Answer png(byte[] bytes) {
        return new Answer(200, "image/png", bytes);
    }

    static Answer notFound(String path) {
        return json(404, Api.errorBody("not_found", "no such endpoint: " + path));
    }
}
