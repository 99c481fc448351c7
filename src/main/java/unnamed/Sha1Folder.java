/*
 * Computes the SHA-1 digest of the input and rebuilds its 20 bytes as five four-byte groups. Each
 * group is passed through ByteUtils.reverse before being appended in order. Any exception is
 * printed and yields null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Folder {
	public static byte[] digestSha1Folded(byte[] inputBytes) {
		try {
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");

			// Fill the digest buffer.
			sha1Digest.update(inputBytes);

			// Get the result as byte array.
			byte[] result = sha1Digest.digest();

			// 数据流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int off = 0;
			// The 20-byte digest gives five iterations, with off stepping 0, 4, and so on up to
			// 16.
			for (int i = 0; i < result.length; i += 4) {
				// 取出4个字节
				byte[] buf = new byte[4];
				System.arraycopy(result, off, buf, 0, buf.length);
				off += 4;

				if (off > result.length) {
					break;
				}
				
				// 反转
				ByteUtils.reverse(buf);
				baos.write(buf, 0, buf.length);
			}

			baos.flush();
			byte[] bytes = baos.toByteArray();
			baos.close();

			return bytes;
		} catch (NoSuchAlgorithmException nsae) {
			System.out.println("Invalid algorithm." + nsae.toString());
		} catch (Exception nsae) {
			System.out.println("Invalid algorithm." + nsae.toString());
		}
		return null;
	}
}
