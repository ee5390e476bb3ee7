package pro.renbevia.module.fiscal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import page.Page;
import pro.renbevia.Waits;

/** Test helper: the answers the app sent to one page function, and waiting for them. */
final class Answers {

    private Answers() {
    }

    /** Each call of fn the page got, its one argument parsed (a JSON string's text as JSON). */
    static List<JsonObject> of(Page page, String fn) {
        List<JsonObject> answers = new ArrayList<>();
        for (String script : new ArrayList<>(page.scripts())) {
            if (!script.startsWith(fn + "(")) continue;
            String arg = script.substring(fn.length() + 1, script.length() - 1);
            if (arg.startsWith("'")) arg = arg.substring(1, arg.length() - 1);
            JsonElement e = JsonParser.parseString(arg);
            answers.add((e.isJsonPrimitive() ? JsonParser.parseString(e.getAsString()) : e).getAsJsonObject());
        }
        return answers;
    }

    /** Waits (the main looper running) until fn has been called n times; its answers. */
    static List<JsonObject> await(Page page, String fn, int n) throws InterruptedException {
        Waits.until(page, () -> of(page, fn).size() >= n);
        return of(page, fn);
    }
}
