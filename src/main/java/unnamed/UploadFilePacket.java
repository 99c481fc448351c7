/*
 * Uploads a file under code -22. encode writes a header, then the UTF-8 URL followed directly by
 * the content, then zero padding. readFrom reads back the result, category, remote id, time, size
 * and the URL. urlLength in the header is how the receiver splits the URL from the content.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class UploadFilePacket extends BasePacket {
	private byte urlLength;
	public String url;
	public boolean overwrite;
	public byte category;
	public long deviceId;
	public long remoteId;
	public int size;
	public Date modifiedTime;
	public byte[] content;

	public UploadFilePacket() {
		this.url = "";
		this.urlLength = 0;
		this.overwrite = true;
		this.category = 0;
		this.remoteId = 0L;
		this.modifiedTime = new Date();
		this.size = 0;
		this.deviceId = 0L;
		this.content = new byte[0];
	}

	@Override
	public void encode(DataWriter dw) {
		super.encode(dw);
		BleUtils.logMessage("上传文件url--->" + this.url);
		try {
			// URL and content are joined into one block; urlLength marks where the URL ends inside
			// it.
			final byte[] urlByte = TextUtils2.getBytes2(this.url, "utf-8");
			this.urlLength = (byte) urlByte.length;
			final ByteArrayOutputStream dstStream = new ByteArrayOutputStream(urlByte.length + this.content.length);
			dstStream.write(urlByte);
			dstStream.write(this.content);
			final byte[] dst = dstStream.toByteArray();
			// size is always set to the content length, overwriting any value the caller gave; it
			// goes out as an unsigned short.
			this.size = this.content.length;
			dstStream.close();
			// Padding is derived from the block length plus 22; a 10-byte URL and 100 bytes of
			// content give 132.
			final byte appendSize = BleUtils.calcPadding(dst.length + 22);
			dw.writeByte(this.urlLength);
			dw.writeBoolean(this.overwrite);
			dw.writeByte(appendSize);
			dw.writeByte(this.category);
			dw.writeUInt(this.remoteId);
			dw.writeTimestamp(this.modifiedTime);
			dw.writeUShort(this.size);
			dw.writeUInt(this.deviceId);
			dw.writeBytes(dst);
			if (appendSize > 0) {
				dw.writePadding(appendSize);
			}
			BleUtils.logFormat("上传文件 size = %d,appendSize = %d,dst.length = %d deviceId = %d", this.size, appendSize, dst.length, this.deviceId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void readFrom(DataReader dr) {
		super.readFrom(dr);
		this.resultCode = dr.readByte();
		this.urlLength = dr.readByte();
		// This byte is skipped where encode sends the padding count.
		dr.readByte();
		this.category = dr.readByte();
		this.remoteId = dr.readUInt();
		this.modifiedTime = dr.readTimestamp();
		this.size = dr.readUShort();
		// The URL length is masked to 0-255 before the URL string is read.
		this.url = dr.readUtf8String(this.urlLength & 0xFF);
		BleUtils.logFormat("ResCode = 0x%02X 上传文件返回url--->%s", this.resultCode, this.url);
	}

	@Override
	public byte getCode() {
		return -22;
	}
}
