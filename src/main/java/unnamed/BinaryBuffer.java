/*
 * Holds up to eight bytes in data and converts them to and from integers, booleans, doubles and
 * OLE-style dates. The integer and boolean reads decode from index 0 through readRaw, which
 * assembles bytes under byteOrder. Each write encodes through writeRaw and then replaces data via
 * setDataTrimmed, so a write followed by a read of the same width returns the written value.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Both fields are public and start as big-endian order and eight zero bytes.
 */
public class BinaryBuffer {
	// 字节序
	public ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
	// 字节缓冲区
	public byte[] data = new byte[8];

	// --------------------------- 配置 ----------------------------------
	public void setByteOrder(ByteOrder byteOrder) {
		this.byteOrder = byteOrder;
	}

	public void setData(byte[] data) {
		// Stores the caller's array itself; reads index it from 0, so it needs at least as many
		// bytes as the widest read, which is eight for readLong and readDouble.
		this.data = data;
	}

	// -------------------------- 解析 ----------------------------------
	/**
	 * 把字节转换为原始长整型值
	 * @param byteCount
	 * @return
	 */
	private long readRaw(int byteCount) {
		byte[] array = data;

		// 结果
		long result = 0;
		// Big-endian puts data[0] in the highest position: {0x12, 0x34} reads as 0x1234 here and
		// as 0x3412 in the loop below. A one-byte read takes the other loop, which gives the same
		// result.
		if (byteOrder == ByteOrder.BIG_ENDIAN && (byteCount == 2 || byteCount == 4 || byteCount == 8)) {
			for (int i = byteCount - 1; i >= 0; i--) {
				// 有效的无符号8位
				long value = array[i] & 0xFF;
				// 向左搬移
				long shift = (byteCount - i - 1) * 8;
				value <<= shift;
				// 累加
				result |= value;
			}
		}
		else {

			for (int i = 0; i < byteCount; i++) {
				// 有效的无符号8位
				long value = array[i] & 0xFF;
				// 向左搬移
				long shift = i * 8;
				value <<= shift;
				result |= value;
			}
		}
		return result;
	}

	// 无符号字节
	public short readUnsignedByte() {
		// The mask keeps 0..255, so byte 0xFF reads as 255, while readByte returns -1 for it.
		long value = readRaw(1) & 0xFF;
		return (short) value;
	}

	// 字节
	public byte readByte() {
		long value = readRaw(1);
		return (byte) value;
	}

	// 无符号短整型
	public int readUnsignedShort() {
		long value = readRaw(2) & 0xFFFF;
		return (int) value;
	}

	// 短整型
	public short readShort() {
		long value = readRaw(2);
		return (short) value;
	}

	// 无符号整型
	public long readUnsignedInt() {
		long value = readRaw(4) & 0xFFFFFFFFL;
		return value;
	}

	// 整型
	public int readInt() {
		long value = readRaw(4);
		return (int) value;
	}

	// 长整型
	public long readLong() {
		long value = readRaw(8);
		return value;
	}

	// 布尔
	public boolean readBoolean() {
		short value = readUnsignedByte();
		// Only the value 1 is true; 2 or 255 read as false.
		return value == 1;
	}

	// 浮点数
	public double readDouble() {
		double value = 0;

		// Decodes the first eight bytes of data as an IEEE 754 double in little-endian order,
		// whatever byteOrder holds.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		value = buffer.getDouble();
		return value;
	}

	/**
	 * 获得纪元偏移
	 * @return
	 */
	private long getEpochOffset() {
		// 纪元偏移
		long offset = 0;
		// The result is the milliseconds between the two parsed instants; a ParseException leaves
		// it 0.
		try {
			// 解析工具
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			
			// OLE日期起点 1899-12-30
			Date utc0 = df.parse("1899-12-30 00:00:00 GMT+08:00");
			Date utc1 = df.parse("1970-01-01 00:00:00 GMT+00:00");
			
			// 时间戳
			long n2000 = utc1.getTime();
			long n1900 = utc0.getTime();
			
			// 毫秒差
			offset = n2000 - n1900;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return offset;
	}
	
	// 日期
	public Date readDate() {
		// 浮点数
		double value = this.readDouble();
		
		// 毫秒
		long millis = (long)(86400 * 1000 * value);

		// The double counts days, so 1.5 becomes 129,600,000 ms before the epoch offset is
		// subtracted.
		Date dt = new Date(millis - getEpochOffset());

		return dt;
	}

	// ---------------------------- 封装 --------------------------------
	/**
	 * 设置部分数据
	 * @param array 输入的数据
	 * @param count 有效的数据长度
	 */
	public void setDataPartial(byte[] array, int count) {
		// 这里确保长度
		this.data = new byte[8];
		// data is always a fresh eight-byte array with the first count bytes copied and the rest
		// zero; count above 8 or above array.length makes arraycopy throw.
		System.arraycopy(array, 0, this.data, 0, count);
	}

	/**
	 * 设置裁剪后的数据
	 * @param array
	 */
	public void setDataTrimmed(byte[] array) {
		setDataPartial(array, array.length);
	}

	// ----------------------------- 输出 -------------------------------
	private void writeRaw(long l, int len) {
		byte[] array = new byte[len];

		// Mirror of readRaw: for big-endian the lowest byte goes to array[len-1], so writing
		// 0x1234 as a short yields {0x12, 0x34}.
		if (byteOrder == ByteOrder.BIG_ENDIAN && (len == 2 || len == 4 || len == 8)) {
			for (int i = len - 1; i >= 0; i--) {
				long value = l;
				// 向右搬移
				long shift = (len - i - 1) * 8;
				value >>= shift;
				// 有效的无符号8位
				value &= 0xFF;
				array[i] = (byte) value;
			}
		}
		else {

			for (int i = 0; i < len; i++) {
				long value = l;
				// 向右搬移
				long shift = i * 8;
				value >>= shift;
				// 有效的无符号8位
				value &= 0xFF;
				array[i] = (byte) value;
			}
		}

		// 设置数据
		setDataTrimmed(array);
	}

	public void writeByte(byte value) {
		writeRaw(value, 1);
	}

	public void writeUnsignedByte(byte value) {
		// Writes exactly what writeByte writes, since only the low eight bits of the sign-extended
		// value are stored.
		writeRaw(value, 1);
	}

	public void writeShort(short value) {
		writeRaw(value, 2);
	}

	public void writeUnsignedShort(short value) {
		writeRaw(value, 2);
	}
	
	public void writeUnsignedInt(long value) {
		writeRaw(value, 4);
	}

	public void writeInt(int value) {
		writeRaw(value, 4);
	}

	public void writeLong(long value) {
		writeRaw(value, 8);
	}
	
	// ------------------------ 导出接口 -------------------------------------------
	/**
	 * 获得有效的数据
	 * @return 有效的字节序列
	 */
	public byte[] getData() {
		// 就是全缓冲区
		return data;
	}
}
