/*
 * Asks about a file by its GB2312 URL under code -23. It reads back the result, file size,
 * last-modified time and URL. encode sends only a length byte and the URL bytes.
 */
package unnamed;

import java.util.Date;

public class FileInfoPacket extends BasePacket {
	private byte urlLength;
	public long fileSize;
	public Date lastModified;
	public String url;

	public FileInfoPacket() {
		// The default last-modified time is one year before the packet is created.
		this.lastModified = OleDateUtils.addYears(new Date(), -1);
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		final byte[] data = this.toGb2312Bytes(this.url);
		// The URL's byte count goes out as one byte ahead of the URL bytes.
		this.urlLength = (byte) data.length;
		dw.writeByte(this.urlLength);
		dw.writeBytes(data);
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		this.urlLength = dr.readByte();
		// Size is a 4-byte unsigned value, held in a long.
		this.fileSize = dr.readUInt();
		this.lastModified = dr.readTimestamp();
		this.url = dr.readStringInCharset(this.urlLength);
	}

	@Override
	public String toString() {
		final TextBuilder txt = new TextBuilder();
		txt.appendFormat("应答码 = 0x%02X %s", this.resultCode, this.getResultMessage());
		txt.appendLine("urlLen = " + this.urlLength);
		txt.appendLine("文件大小 = " + this.fileSize);
		txt.appendLine("文件最后修改时间 = " + this.lastModified);
		txt.appendLine("url = " + this.url);
		return txt.toString();
	}

	@Override
	public byte getCode() {
		return -23;
	}
}
