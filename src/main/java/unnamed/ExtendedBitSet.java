/*
 * Keeps 64 bits as eight BitSets of eight bits each and converts them to and from a long.
 * toByteArray takes one byte from each set, and toLong decodes those bytes little-endian through
 * BinaryBuffer. setLong splits a long back into the sets, so byte0Bits carries the least
 * significant byte. toString and countBits walk the same eight sets.
 */
package unnamed;

import android.annotation.SuppressLint;

import java.nio.ByteOrder;
import java.util.BitSet;

@SuppressLint("NewApi")
public class ExtendedBitSet {
	private final int bitLength = 64;
	private BitSet byte0Bits = new BitSet(8);
	private BitSet byte1Bits = new BitSet(8);
	private BitSet byte2Bits = new BitSet(8);
	private BitSet byte3Bits = new BitSet(8);
	private BitSet byte4Bits = new BitSet(8);
	private BitSet byte5Bits = new BitSet(8);
	private BitSet byte6Bits = new BitSet(8);
	private BitSet byte7Bits = new BitSet(8);
	private int capacity = bitLength;

	/**
	 * 返回字节数组
	 * @return
	 */
	public byte[] toByteArray() {
		// 每个位集转换为字节
		byte[] a = byte0Bits.toByteArray();
		byte[] b = byte1Bits.toByteArray();
		byte[] c = byte2Bits.toByteArray();
		byte[] d = byte3Bits.toByteArray();
		byte[] e = byte4Bits.toByteArray();
		byte[] f = byte5Bits.toByteArray();
		byte[] g = byte6Bits.toByteArray();
		byte[] h = byte7Bits.toByteArray();

		// 字节
		byte b1 = a.length == 0 ? 0x00 : a[0];
		// BitSet.toByteArray returns an empty array when no bit is set, hence the 0x00 default;
		// otherwise element 0 holds bits 0 to 7.
		byte b2 = b.length == 0 ? 0x00 : b[0];
		byte b3 = c.length == 0 ? 0x00 : c[0];
		byte b4 = d.length == 0 ? 0x00 : d[0];
		byte b5 = e.length == 0 ? 0x00 : e[0];
		byte b6 = f.length == 0 ? 0x00 : f[0];
		byte b7 = g.length == 0 ? 0x00 : g[0];
		byte b8 = h.length == 0 ? 0x00 : h[0];

		// 字节数组
		return new byte[] { b1, b2, b3, b4, b5, b6, b7, b8 };
	}

	/**
	 * 转换为长整型值
	 * @return
	 */
	public long toLong() {
		// 字节数组
		byte[] array = toByteArray();

		// 字节8
		byte[] data = new byte[8];
		// toByteArray always returns eight bytes, so all eight are copied.
		System.arraycopy(array, 0, data, 0, array.length < 8 ? array.length : 8);

		BinaryBuffer buffer = new BinaryBuffer();

		// 解析
		buffer.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		buffer.setData(data);

		// Little-endian order makes the first array element the lowest byte: byte0Bits {0} and
		// byte1Bits {1} give 0x0201.
		return buffer.readLong();
	}

	/**
	 * 由长整型值设置各位，与 toLong 相反
	 * @param value
	 */
	public void setLong(long value) {
		BitSet[] sets = { byte0Bits, byte1Bits, byte2Bits, byte3Bits, byte4Bits, byte5Bits, byte6Bits, byte7Bits };
		for (int i = 0; i < sets.length; i++) {
			sets[i].clear();
			for (int bit = 0; bit < 8; bit++) {
				// Bit i * 8 + bit of the value goes to set i, so 0x0102 sets bit 1 of byte0Bits
				// and bit 0 of byte1Bits.
				sets[i].set(bit, ((value >>> (i * 8 + bit)) & 1) != 0);
			}
		}
	}

	// 字符串输出
	public String toString() {
		// Prints the most significant set first, from byte7Bits through byte0Bits.
		String s = "";
		s += formatBits(byte7Bits);
		s += formatBits(byte6Bits);
		s += formatBits(byte5Bits);
		s += formatBits(byte4Bits);
		s += formatBits(byte3Bits);
		s += formatBits(byte2Bits);
		s += formatBits(byte1Bits);
		s += formatBits(byte0Bits);

		return s;
	}

	private String formatBits(BitSet byteBits) {
		// 格式化后字符串
		String s = "";

		// 从高位到低位
		for (int i = byteBits.length() - 1; i >= 0; i--) {
			// 当前位
			boolean value = byteBits.get(i);

			String flag = "0";
			if (value) {
				flag = "1";
			}

			// 累加标志
			s += flag;

			// 控制空格
			if (i % 4 == 0) {
				s += " ";
			}
		}

		// 对齐
		int left = byteBits.length() % 4;

		// Bits above the highest set bit are not printed, and an empty set gives "". Example: bits
		// {0, 4} have length 5 and print "1 0001 ", then "000" is put in front, giving "0001
		// 0001 ".
		if (left == 1) {
			s = "000" + s;
		} else if (left == 2) {
			s = "00" + s;
		} else if (left == 3) {
			s = "0" + s;
		}

		return s;
	}

	/**
	 * 位统计
	 * @return
	 */
	public int countBits() {
		int count = 0;
	    count += countSetBits(byte0Bits);
	    count += countSetBits(byte1Bits);
	    count += countSetBits(byte2Bits);
	    count += countSetBits(byte3Bits);
	    count += countSetBits(byte4Bits);
	    count += countSetBits(byte5Bits);
	    count += countSetBits(byte6Bits);
	    count += countSetBits(byte7Bits);

		return count;
	}

	/**
	 * 计算位集中置位的个数
	 * @param bb
	 * @return
	 */
	public int countSetBits(BitSet bb) {  
	    // length() is one past the highest set bit, so scanning below it counts every set bit; an
	    // empty set gives 0.
	    int size = bb.length();  
	    int count = 0;  
	    for (int i = 0; i < size; i++) {  
	        if (bb.get(i)) {  
	            count++;  
	        }  
	    }  
	    return count;  
	} 
}
