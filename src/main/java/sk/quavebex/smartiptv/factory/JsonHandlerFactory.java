/*
 * Keeps one shared JsonHandler, creating it on the first call and returning that same instance
 * afterwards.
 */
package sk.quavebex.smartiptv.factory;

import sk.quavebex.smartiptv.io.JsonHandler;

public class JsonHandlerFactory {

    private static JsonHandler jsonHandler;

    public static JsonHandler getJsonHandler() {
        if (jsonHandler == null) {
            jsonHandler = new JsonHandler();
        }
        return jsonHandler;
    }
}
