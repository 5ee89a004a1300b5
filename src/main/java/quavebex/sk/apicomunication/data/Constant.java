/*
 * String constants shared by the request classes: the pieces that wrap a server address into an
 * "/api.php?id=" URL, the JSON keys of a request body, and log text.
 */
package quavebex.sk.apicomunication.data;

public class Constant {

    /**
     * PREFIX
     */
    public static final String HTTP_PREFIX = "http://";
    /**
     * SUFFIX
     */
    public static final String HTTP_SUFFIX = "/api.php?id=";

    /**
     * JSON
     */
    public static final String JSON_FUNCTION = "function";
    public static final String JSON_ID = "id";
    /**
     * RequestHandler.handleRequest throws IllegalArgumentException when a request lacks this key.
     */
    public static final String JSON_DEVICE = "device";


    /**
     * LOG
     */
    public static final String LOG_REQUEST_JSON = "Request Json: ";
    public static final String LOG_RESPONSE_JSON = "Response Json: ";
    public static final String DEBUG_URL = "URL";
}
