/*
 * Shared layout for chunked file download requests and replies; subclasses only supply the packet
 * code. encode sends last-modified time, offset, requested chunk size and the GB2312 URL with its
 * length byte and zero padding. readFrom parses the reply header and URL, then reads data no
 * larger than the size that was requested. isComplete tells the caller when the last chunk has
 * arrived.
 */
package unnamed;

import java.util.Date;
import java.util.GregorianCalendar;

public abstract class FileChunkPacket extends BasePacket {
	private byte urlLength;
	public short urlPadLength;
	public short reserved;
	public Date lastModified;
	public long fileSize;
	public long offset;
	public long maxPackageLength;
	public String url;
	public byte[] data;

	public FileChunkPacket() {
		this.lastModified = new GregorianCalendar(1970, 0, 1).getTime();
		// The default request is 2097152 bytes (2 × 1024 × 1024) per chunk; readFrom also uses
		// this value as a cap on the data it reads.
		this.maxPackageLength = 2097152L;
		this.data = new byte[0];
	}

	/**
	 * True when the reply carried no data or the chunk reaches fileSize; for example, offset 1000
	 * plus 500 bytes against a size of 1500 is complete.
	 */
	public boolean isComplete() {
		return this.data.length == 0 || this.offset + this.data.length >= this.fileSize;
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		// data is reused to hold the encoded URL, so after encode it holds URL bytes, not chunk
		// bytes, until readFrom replaces it.
		this.data = this.toGb2312Bytes(this.url);
		// The length goes out as one byte; readFrom reads it back unsigned with & 0xFF.
		this.urlLength = (byte) this.data.length;
		dw.writeTimestamp(this.lastModified);
		dw.writeLong(this.offset);
		dw.writeUInt(this.maxPackageLength);
		dw.writeByte(this.urlLength);
		dw.writeBytes(this.data);
		// The padding count comes from the URL byte count plus 21, and is written as zero bytes.
		final byte padding = BleUtils.calcPadding(this.data.length + 21);
		if (padding > 0) {
			dw.writeBytes(new byte[padding]);
		}
		BleUtils.logFormat("准备下载文件url-->%s,offset = %d maxPkgLength=%d lastModify = %s", this.url, this.offset, this.maxPackageLength, OleDateUtils.formatDate(this.lastModified, "yyyy-MM-dd HH:mm:ss"));
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		this.urlLength = dr.readByte();
		this.urlPadLength = (short) dr.readByte();
		this.reserved = (short) dr.readByte();
		this.lastModified = dr.readTimestamp();
		this.fileSize = dr.readLong();
		this.offset = dr.readLong();
		// The requested size is saved before the reply overwrites it, so data is capped at the
		// smaller of the two: asking 2097152 with a reply of 4096 reads 4096.
		final long requestedLength = this.maxPackageLength;
		this.maxPackageLength = dr.readUInt();
		this.url = dr.readGb2312String(this.urlLength & 0xFF);
		// The URL's padding bytes are skipped to reach the chunk data.
		dr.readBytes(this.urlPadLength);
		this.data = dr.readBytes((int) Math.min(this.maxPackageLength, requestedLength));
		BleUtils.logMessage(String.format("返回下载文件url-->%s ,ResCode=0x%02X,offset=%d , data.length=%d", this.url, this.resultCode, this.offset, this.data.length));
	}

	@Override
	public String toString() {
		final StringBuffer txt = new StringBuffer();
		txt.append("应答码 = " + String.format("0x%02X %s\n", this.resultCode, this.getResultMessage()));
		txt.append("文件URL = " + this.url + "\n");
		txt.append("文件URL长度码 = " + this.urlLength + "\n");
		txt.append("URL补齐长度  = " + this.urlPadLength + "\n");
		txt.append("文件最后修改时间 = " + this.lastModified + "\n");
		txt.append("文件大小 = " + this.fileSize + "\n");
		txt.append("文件块起始偏移  = " + this.offset + "\n");
		txt.append("包大小 = " + this.maxPackageLength + "\n");
		return txt.toString();
	}
}
