package quavebex.sk.apicomunication.io;

import android.util.Log;

import quavebex.sk.apicomunication.data.Constant;
import quavebex.sk.apicomunication.hash.MD5;
import quavebex.sk.apicomunication.hash.SHA_256;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHandler {

    private static final String HASH_SALT_PREFIX = "HASH_SALT_PREFIX_PLACEHOLDER";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    private static final String LOGIN = "#register";
    private static final String HASH_SALT_SUFFIX = "HASH_SALT_SUFFIX_PLACEHOLDER";
    private static final String MD5_SALT_PREFIX = "MD5_SALT_PREFIX_PLACEHOLDER";
    private SecretKeySpec key;
    private URL apiUrl;
    private boolean debug = false;
    private String TAG;

    public RequestHandler(String ip, String id, String pass, String TAG) {
        this.TAG = TAG;
        createConnection(ip, id, pass);
    }

    /**
     * Initialize request handler with basic constant password and login
     *
     * @param ip  of API server, domain or IP
     * @param TAG unique tag for debug
     */
    public RequestHandler(String ip, String TAG) {
        this(ip, LOGIN, PASSWORD, TAG);
    }

    /**
     * Initialize request handler with specific id, password is derived from the id
     *
     * @param ip  of API server
     * @param id  of user account
     * @param TAG unique tag for debug
     */
    public RequestHandler(String ip, String id, String TAG) {
        this(ip, id, MD5.getHashString(MD5_SALT_PREFIX + id), TAG);
    }

    private void createConnection(String ip, String id, String pass) {

        try {

            // check if server address already contains the scheme
            if (ip.contains(Constant.HTTP_PREFIX)) {
                apiUrl = new URL(ip + Constant.HTTP_SUFFIX
                        + SHA_256.getHashString(HASH_SALT_PREFIX
                        + id + HASH_SALT_SUFFIX));
            } else {
                // get url address with salt and create Url object
                apiUrl = new URL(Constant.HTTP_PREFIX + ip + Constant.HTTP_SUFFIX
                        + SHA_256.getHashString(HASH_SALT_PREFIX
                        + id + HASH_SALT_SUFFIX));
            }
            // get secret key and create MessageDigest instance
            String passwordHash = SHA_256.getHashString(HASH_SALT_PREFIX + pass + HASH_SALT_SUFFIX);

            MessageDigest md = MessageDigest.getInstance("SHA256");
            byte[] sharedKeyData = md.digest(passwordHash.getBytes());

            // create secret key
            key = new SecretKeySpec(sharedKeyData, "AES");


        } catch (MalformedURLException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }

    /**
     * Get AES secret key
     *
     * @return AES secret key for specified account
     */
    private SecretKeySpec getKey() {
        return key;
    }

    /**
     * Send request to API server and get json response with result
     *
     * @param json request to API server
     * @return json object with result from server, if not response null
     * @throws IOException internet connection issues
     */
    public JSONObject handleRequest(JSONObject json) throws IOException {

        HttpURLConnection conn = null;
        try {

            // create UrlConnection object from url and set connect timeout
            conn = (HttpURLConnection) apiUrl.openConnection();
            conn.setDoOutput(true);
            conn.setConnectTimeout(8000);

            // if json doesn`t contain device object throw exception
            if (!json.has(Constant.JSON_DEVICE)) {
                throw new IllegalArgumentException();
            }

            if (debug)
                Log.d(TAG, Constant.LOG_REQUEST_JSON + json.toString());

            // create 16 byte IV
            byte[] iv = new byte[16];
            new Random().nextBytes(iv);

            // create streams
            OutputStream os = conn.getOutputStream();

            BufferedOutputStream bos = new BufferedOutputStream(os);

            // write IV to beginning
            bos.write(iv);

            // create encryptedStream
            Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptionCipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            CipherOutputStream cos = new CipherOutputStream(bos, encryptionCipher);

            // create zipped stream
            DeflaterOutputStream dos = new DeflaterOutputStream(cos);

            // write Json object as a string
            dos.write(json.toString().getBytes());
            dos.close();

            // get decrypted and unzipped input strean
            InputStream is = conn.getInputStream();
            is = getDataInputStream(is);

            // read string from input stream and create json
            return new JSONObject(convertStreamToString(is, conn));


        } catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException |
                JSONException e) {
            e.printStackTrace();
        } finally {
            // an HTTP or crypto error leaves the connection open otherwise
            if (conn != null)
                conn.disconnect();
        }

        return null;
    }

    /**
     * Read input stream as string
     *
     * @param is   input stream
     * @param conn connection to disconnect after reading
     * @return string representation of input stream
     */
    private String convertStreamToString(InputStream is, HttpURLConnection conn) {

        BufferedReader reader;
        StringBuilder sb;
        String line;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            conn.disconnect();

            if (debug)
                Log.i(TAG, Constant.LOG_RESPONSE_JSON + sb.toString());

            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Creates decrypted and unzipped input stream
     *
     * @param is encrypted input stream
     * @return decrypted and unzipped input stream
     */
    private InputStream getDataInputStream(InputStream is) {
        byte[] iv = new byte[16];
        try {
            // the IV may come in more than one read
            new DataInputStream(is).readFully(iv);

            // create decryptedStream
            Cipher ciph = Cipher.getInstance("AES/CBC/PKCS5Padding");
            ciph.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
            CipherInputStream cis = new CipherInputStream(is, ciph);

            // create unzipped stream
            return new InflaterInputStream(cis);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
