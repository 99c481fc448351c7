/*
 * Turns fixed-length digit strings into arrays of single digit values and passes them with a
 * 12-byte block to CryptoUtil.encrypt; any length mismatch returns null, and a non-digit character
 * makes Integer.parseInt throw NumberFormatException.
 */
package unnamed;

public final class DigitCodec {

    public static String computeAuthCode(byte[] bytes, String code, String password) {
        if (bytes.length != 12)
        { return null; }

        if (code.length() != 4)
        { return null; }

        if (password.length() != 6)
        { return null; }

        byte[] codeDigits = new byte[4];
        byte[] passwordDigits = new byte[6];
        for (int i = 0; i < code.length(); ++i) {
            // Worked: code "0427" becomes bytes 0, 4, 2, 7.
            codeDigits[i] = (byte)(0xFF & Integer.parseInt(code.substring(i, i + 1)));
        }

        for (int j = 0; j < password.length(); ++j) {
            passwordDigits[j] = (byte)(0xFF & Integer.parseInt(password.substring(j, j + 1)));
        }

        return CryptoUtil.encrypt(codeDigits, bytes, passwordDigits);
    }

    public static String encryptWithDigits(byte[] bytes, String password) {

        if (bytes.length != 12) {
            return null;
        }
        if (password.length() != 6) {
            return null;
        }

        byte[] passwordDigits = new byte[6];
        for (int i = 0; i < password.length(); ++i) {
            passwordDigits[i] = (byte)(0xFF & Integer.parseInt(password.substring(i, i + 1)));
        }

        byte[] result = CryptoUtil.encrypt(bytes, passwordDigits, BleUtils.randomInt(210));
        String builder = "";
        // Each byte is appended as a signed decimal with no separator, so bytes 5 and -3 give
        // "5-3".
        for (byte b : result) {
            builder += ("" + b);
        }
        return builder;
    }

}
