package quavebex.sk.apicomunication.helper;

public class HexHelper {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Write bytes as hex numbers, two digits a byte
     * @param data bytes to write
     * @return hex string
     */
    public static String toString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return builder.toString();
    }

    /**
     * Read hex numbers of either case as bytes
     * @param hex hex string
     * @return bytes, empty for a string that is not hex
     */
    public static byte[] toByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
