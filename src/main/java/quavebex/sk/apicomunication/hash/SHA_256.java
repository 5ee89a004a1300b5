package quavebex.sk.apicomunication.hash;

import quavebex.sk.apicomunication.helper.HexHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA_256 {

    /**
     * Hash string with SHA-256 algorithm
     * @param data string to hash
     * @return hash string as hex numbers
     */
    public static String getHashString(String data) {

        MessageDigest messageDigest;
        try {
            // Create MessageDigest instance
            messageDigest = MessageDigest.getInstance("SHA-256");

            // Digest the data
            byte[] digestedData = messageDigest.digest(data.getBytes());

            // Concatenate bytes to get hash string
            return HexHelper.toString(digestedData).toLowerCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
