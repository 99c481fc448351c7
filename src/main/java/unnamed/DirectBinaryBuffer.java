/*
 * Uses the caller's array as data, without the eight-byte copy.
 */
package unnamed;

/**
 * 直接引用输入数组的二进制缓冲
 *
 */
public class DirectBinaryBuffer extends BinaryBuffer {

	@Override
	public void setDataPartial(byte[] array, int count) {
		this.data = array;
	}

	@Override
	public void setDataTrimmed(byte[] array) {
		this.data = array;
	}
}
