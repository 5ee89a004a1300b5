/*
 * Plain holder for a registration reply: result code, message, zone code, an embedded ping object
 * and a skip flag.
 */
package sk.quavebex.smartiptv.data;

import org.json.JSONObject;

public class RegistrationResponse {
    public int code;
    public String message;
    public int zoneCode;
    public JSONObject ping;
    public boolean skipRegistration;

    public RegistrationResponse() {
    }

}
