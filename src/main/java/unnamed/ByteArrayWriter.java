package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 基于内存的二进制输出工具
 *
 */
public final class ByteArrayWriter {
	
	private ByteArrayOutputStream stream = null;
	
	/**
	 * 内存数据输出
	 */
	public ByteArrayWriter() {
		stream = new ByteArrayOutputStream();
	}

	/**
	 * 内存数据输出
	 * @param size 指定输出的分配大小
	 */
	public ByteArrayWriter(int size) {
		stream = new ByteArrayOutputStream(size);
	}
	
	/**
	 * 写数据
	 * @param b 字节数据
	 * @param n 指定有效的数据
	 */
	public void write(byte[] b, int n) {
		// n must not exceed b.length; bytes are taken from offset 0.
		stream.write(b, 0, n);
	}
	
	/**
	 * 导出字节
	 * @return
	 */
	public byte[] toByteArray() {
		return stream.toByteArray();
	}
	
	/**
	 * 关闭流
	 */
	public void close() {
		try {
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still works
			// afterwards.
			stream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
