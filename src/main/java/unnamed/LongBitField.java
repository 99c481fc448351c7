package unnamed;

/**
 * 长整型位字段
 */
public class LongBitField {
	// 位长度
	private int bitLength = 8;
	// 位数据
	private long bits = 0;

	/**
	 * 构造器
	 */
	public LongBitField() {
	}
	
	/**
	 * 构造器
	 * @param b
	 */
	public LongBitField(byte b) {
		// The byte is sign-extended, so -1 sets all 64 bits, not just the low 8.
		this.bits = b;
	}

	/**
	 * 设置特定位
	 * @param index 下标
	 * @param value 值
	 */
	public void setBit(int index, boolean value) {
		if (value) {
			// Java masks the shift count to 6 bits, so index 64 acts as index 0.
			bits = (1L << index) | bits;
		} else {
			bits = ( ~(1L << index) ) & bits;
		}
	}
	
	/**
	 * 获得特定位
	 * @param index 下标
	 * @return 对应位的值
	 */
	public boolean getBit(int index) {
		long k = 1L<<index;
		
		if ( (k & bits) == 0) {
			return false;
		} else {
			return true;
		}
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
		
		StringBuffer sb = new StringBuffer();
		
		// Only the low bitLength (8) bits are printed, as "xxxx xxxx".
		for (int i = bitLength - 1; i >= 0; i--) {
			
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
	
	// ------------------------------ 导出接口 ---------------------------------
	/**
	 * 获得字节值
	 * @return
	 */
	public byte toByte() {
		byte b = (byte)bits; 
		
		return b;
	}
	
	/**
	 * 获得字节值
	 * @return
	 */
	public byte toByteValue() {
		return toByte();
	}
}
