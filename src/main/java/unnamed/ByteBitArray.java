/*
 * Stores 64 bits in a fixed eight-byte array and reads or changes them by index. index / 8 picks
 * the byte and index % 8 picks the bit inside it, with bit 0 being the least significant. setBit
 * and getBit share that mapping, and toBitString prints through getBit from bit 63 down to 0.
 */
package unnamed;

/**
 * 个性化字节位数组
 *
 */
public class ByteBitArray {
	// 字节数组
	private byte[] bytes = new byte[8];
	
	public ByteBitArray() {
	}
	
	/**
	 * Copies into the existing eight-byte array: a shorter input leaves the remaining bytes zero,
	 * and one longer than eight throws ArrayIndexOutOfBoundsException.
	 */
	public ByteBitArray(byte[] array) {
		for (int i = 0; i < array.length; i++) {
			this.bytes[i] = array[i];
		}
	}
	
	/**
	 * 获得位长度
	 * @return
	 */
	public int getBitLength() {
		return 8 * this.bytes.length;
	}

	/**
	 * 设置特定位
	 * @param index 下标
	 * @param value 值
	 */
	public void setBit(int index, boolean value) {
		// 偏移
		int quotient = 0; // 商
		int remainder = 0; // 余数
		
		byte byteX = 0;
		
		int arrIndex = 0;
		
		// Index must lie in 0..63. Example: index 13 falls in this chain at bytes[1] with
		// remainder 13 - 8 = 5, giving mask 0x20.
		if (index >= 0 && index < 8) {

			// 字节
			byteX = this.bytes[0];
			arrIndex = 0;
			
			// 商
			quotient = 0;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 8 && index < 16) {

			byteX = this.bytes[1];
			arrIndex = 1;
			
			// 商
			quotient = 1;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 16 && index < 24) {

			byteX = this.bytes[2];
			arrIndex = 2;
			
			// 商
			quotient = 2;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 24 && index < 32) {

			byteX = this.bytes[3];
			arrIndex = 3;
			
			// 商
			quotient = 3;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 32 && index < 40) {

			byteX = this.bytes[4];
			arrIndex = 4;
			
			// 商
			quotient = 4;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 40 && index < 48) {

			byteX = this.bytes[5];
			arrIndex = 5;
			
			// 商
			quotient = 5;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 48 && index < 56) {

			byteX = this.bytes[6];
			arrIndex = 6;
			
			// 商
			quotient = 6;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 56 && index < 64) {

			byteX = this.bytes[7];
			arrIndex = 7;
			
			// 商
			quotient = 7;
			// 余数
			remainder = index - quotient * 8;
		
		}
		
		boolean flag = value;
		if (flag) {
			int k = 1<<remainder;
			byteX = (byte)( k  | byteX);
			
		} else {
			// Clearing ANDs with the inverted mask, so index 13 turns bytes[1] from 0xFF to 0xDF.
			byteX = (byte)( (~(1<<remainder)) & byteX );
		}
		
		// byteX is a copy of the array element, so the change takes effect only when it is stored
		// back here.
		this.bytes[arrIndex] = byteX;
	}
	
	/**
	 * 获得特定位
	 */
	public boolean getBit(int index) {

		// 偏移
		int quotient = 0; // 商
		int remainder = 0; // 余数
		
		byte byteX = 0;
		
		// An index outside 0..63 matches no branch, leaves byteX at 0 and so returns false.
		if (index >= 0 && index < 8) {

			// 字节
			byteX = this.bytes[0];
			
			// 商
			quotient = 0;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 8 && index < 16) {

			byteX = this.bytes[1];
			
			// 商
			quotient = 1;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 16 && index < 24) {

			byteX = this.bytes[2];
			
			// 商
			quotient = 2;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 24 && index < 32) {

			byteX = this.bytes[3];
			
			// 商
			quotient = 3;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 32 && index < 40) {

			byteX = this.bytes[4];
			
			// 商
			quotient = 4;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 40 && index < 48) {

			byteX = this.bytes[5];
			
			// 商
			quotient = 5;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 48 && index < 56) {

			byteX = this.bytes[6];
			
			// 商
			quotient = 6;
			// 余数
			remainder = index - quotient * 8;
		
		} else if (index >= 56 && index < 64) {

			byteX = this.bytes[7];
			
			// 商
			quotient = 7;
			// 余数
			remainder = index - quotient * 8;
		
		}
		
		int k = 1<<remainder;
		
		if ((k & byteX) == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 获得字节数组
	 */
	public byte[] getBytes() {
		// Returns the internal array, so changes made through it alter this object's bits.
		return this.bytes;
	}
	
	/**
	 * 转换为字符串
	 * @return
	 */
	public String toString() {  
		return this.toBitString();  
	}  
	  
	/**
	 * 转换为位字符串
	 * @return
	 */
	public String toBitString() {
		
		StringBuffer sb = new StringBuffer(this.bytes.length * 10);
		
		// Groups the 64 bits by four, with a space after each group but the last: 64 digits and 15
		// spaces, 79 characters in all.
		for (int i = 8 * bytes.length - 1; i >= 0; i--) {
			
			// 当前标志
			boolean flag = getBit(i);
			
			if (flag) {
				sb.append("1");
			}else {
				sb.append("0");
			}
			
			// 控制
			if (i > 0 && i % 4 == 0) {
				sb.append(" ");
			}
		}
		
		return sb.toString();
	}  
}
