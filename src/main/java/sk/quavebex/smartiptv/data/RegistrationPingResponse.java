/*
 * Plain holder for the numeric code and status text of a registration ping reply.
 */
package sk.quavebex.smartiptv.data;

public class RegistrationPingResponse {
    public int code;
    public String status;

    public RegistrationPingResponse() {
    }
}
