package unnamed;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher shared by the app, the lock and the server: AES-128/ECB/NoPadding over whole
 * 16-byte blocks. The output has the input's length; a tail shorter than a block is XORed with
 * the cipher of an all-zero block. Keys are cut or zero-padded to 16 bytes.
 */
public final class CryptoUtil {

    private static byte[] run(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            int whole = data.length - data.length % 16;
            byte[] out = new byte[data.length];
            if (whole > 0) {
                cipher.doFinal(data, 0, whole, out, 0);
            }
            if (whole < data.length) {
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
                byte[] pad = cipher.doFinal(new byte[16]);
                for (int i = whole; i < data.length; i++) {
                    out[i] = (byte) (data[i] ^ pad[i - whole]);
                }
            }
            return out;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    /** A 32-byte virtual-card half, decrypted with its 16-byte key. */
    public static byte[] decryptBlock(byte[] data, byte[] key) {
        return decrypt(data, key);
    }

    /** A per-phone key: the uuid block encrypted with the lock id bytes. */
    public static byte[] deriveKey(byte[] uuid, byte[] lockBytes) {
        return encrypt(uuid, lockBytes);
    }

    /**
     * Dynamic temporary password: 4 request-code digits and 6 password digits encrypted with the
     * 12-byte lock mac; each of the first 10 cipher bytes gives one decimal digit.
     */
    public static String encrypt(byte[] codeDigits, byte[] mac, byte[] passwordDigits) {
        byte[] plain = new byte[16];
        System.arraycopy(codeDigits, 0, plain, 0, codeDigits.length);
        System.arraycopy(passwordDigits, 0, plain, codeDigits.length, passwordDigits.length);
        byte[] cipher = encrypt(plain, mac);
        String digits = "";
        for (int i = 0; i < 10; i++) {
            digits += (cipher[i] & 0xFF) % 10;
        }
        return digits;
    }

    /**
     * One-time password: 6 password digits and a random number encrypted with the 12-byte lock
     * mac; gives 10 digit values (0..9), so a lock can check every random number it allows.
     */
    public static byte[] encrypt(byte[] mac, byte[] passwordDigits, int random) {
        byte[] plain = new byte[16];
        System.arraycopy(passwordDigits, 0, plain, 0, passwordDigits.length);
        plain[passwordDigits.length] = (byte) (random >> 8);
        plain[passwordDigits.length + 1] = (byte) random;
        byte[] cipher = encrypt(plain, mac);
        byte[] digits = new byte[10];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte) ((cipher[i] & 0xFF) % 10);
        }
        return digits;
    }
}
