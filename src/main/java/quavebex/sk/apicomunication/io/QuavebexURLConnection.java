package quavebex.sk.apicomunication.io;

import android.util.Log;

import quavebex.sk.apicomunication.data.Constant;
import quavebex.sk.apicomunication.hash.MD5;
import quavebex.sk.apicomunication.hash.SHA_256;
import quavebex.sk.apicomunication.helper.HexHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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

public class QuavebexURLConnection extends HttpURLConnection {
    private String apiIp;
    private JSONObject deviceJson;
    private String deviceId;
    private String keyName;
    private SecretKeySpec key;
    private HttpURLConnection urlConnection;
    private boolean debug;

    QuavebexURLConnection(URL url, String apiIp, JSONObject deviceJson, String deviceId, boolean debug) {
        super(url);
        keyName = url.toString();
        this.apiIp = apiIp;
        this.deviceJson = deviceJson;
        this.deviceId = deviceId;
        this.debug = debug;
        if (debug)
            Log.d(Constant.DEBUG_URL, url.toString());
    }

    /**
     * Generate Url address with salt, gets content decryption key,
     * prepare Url connection and get input stream
     *
     * @return input stream for reading
     */
    @Override
    public InputStream getInputStream() throws IOException {

        return getKey();
    }

    /**
     * Connect to api and get content key; the request and response are
     * encrypted with an AES key derived from the device id
     */
    private ByteArrayInputStream getKey() throws IOException {

        try {
            String passwordHash = SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + MD5.getHashString("MD5_SALT_PREFIX_PLACEHOLDER" + deviceId) + "HASH_SALT_SUFFIX_PLACEHOLDER");
            String keyId = SHA_256.getHashString("HASH_SALT_PREFIX_PLACEHOLDER" + deviceId + "HASH_SALT_SUFFIX_PLACEHOLDER");

            // get url address with salt and create Url object
            URL url = new URL(Constant.HTTP_PREFIX + apiIp + Constant.HTTP_SUFFIX + keyId);

            // create MessageDigest instance
            MessageDigest md = MessageDigest.getInstance("SHA256");

            // derive key data from the password hash
            byte[] sharedKeyData = new byte[0];
            if (passwordHash != null) {
                sharedKeyData = md.digest(passwordHash.getBytes());
            }

            // create secret key
            key = new SecretKeySpec(sharedKeyData, "AES");

            // create UrlConnection object from url and set connect timeout
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(10000);

            // create Json object with correct fields
            JSONObject object = new JSONObject();
            object.put(Constant.JSON_FUNCTION, "GetContentKey");
            object.put(Constant.JSON_ID, keyName);
            object.put(Constant.JSON_DEVICE, deviceJson);

            // create 16 byte IV
            byte[] iv = new byte[16];
            new Random().nextBytes(iv);

            // create streams
            OutputStream os = urlConnection.getOutputStream();

            BufferedOutputStream bos = new BufferedOutputStream(os);
            // write IV at the beginning of the connection
            bos.write(iv);

            // create encryptedStream
            Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptionCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            CipherOutputStream cos = new CipherOutputStream(bos, encryptionCipher);

            // create zipped stream
            DeflaterOutputStream dos = new DeflaterOutputStream(cos);

            // write Json object as a string
            dos.write(object.toString().getBytes());
            dos.close();

            // get data input stream
            InputStream is = urlConnection.getInputStream();
            is = getDataInputStream(is);
            // get key decoded from hex
            byte[] encodedKey = parseKey(is);

            return new ByteArrayInputStream(encodedKey);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | JSONException | IOException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
            // the stream's reader takes a failed key fetch as an IOException
            throw new IOException(e);
        }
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
            // the IV may come in more than one read; a stream that ends first throws
            new DataInputStream(is).readFully(iv);

            if (debug)
                Log.d("IV", HexHelper.toString(iv));

            // create decryptedStream
            Cipher ciph = Cipher.getInstance("AES/CBC/PKCS7Padding");
            ciph.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            CipherInputStream cis = new CipherInputStream(is, ciph);

            // create unzipped stream
            return new InflaterInputStream(cis);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gets webService key from input stream, this key is hex encoded,
     * so we decode it and return as a byte array
     *
     * @param is decrypted input stream with json response
     * @return decoded key as a byte array
     */
    private byte[] parseKey(InputStream is) throws JSONException {
        JSONObject jObj = new JSONObject(convertStreamToString(is));
        String encodedKey = jObj.getString("key");

        // hex decode key
        return HexHelper.toByteArray(encodedKey);
    }

    /**
     * Read input stream as a string
     *
     * @param is input stream
     * @return input stream as a string
     */
    private String convertStreamToString(InputStream is) {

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
            urlConnection.disconnect();


            if (debug)
                Log.d("Response", sb.toString());

            return sb.toString();
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public void disconnect() {
        if (urlConnection != null)
            urlConnection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public void connect() {

    }

    @Override
    public int getResponseCode() {
        return 200;
    }
}
