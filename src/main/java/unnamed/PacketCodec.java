/*
 * Converts Message2 objects to wire frames and back. encode serializes a message, writes the
 * length byte at offset 9, encrypts the body for most opcodes with a key picked from the shared
 * DeviceSession, and appends a big-endian CRC16. decode takes a frame still ending in its CRC,
 * decrypts the body in place, and builds a message from a lazily filled opcode table before
 * letting it read the frame. setKeys must be called before any encrypted opcode is handled, and
 * the charset set here goes to every reader and writer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;

public class PacketCodec {

    /**
     * Shared with the controller, so keys it installs later, such as the default key, are seen on
     * the next encode or decode.
     */
    private DeviceSession keys;
    private String charset;
    private Hashtable<String, Message2> prototypes;


    public PacketCodec() {
        this.keys = null;
        this.charset = "gb2312";
        this.prototypes = null;
    }

    public void setKeys(DeviceSession keys) {
        this.keys = keys;
    }

    public String getCharset() {
        return this.charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public byte[] encode(Message2 message) {
        ArrayByteSink sink = new ArrayByteSink();
        DataWriter writer = new StreamDataWriter(sink);
        writer.setCharset(getCharset());
        message.write(writer);
        byte[] bytes = writer.toBytes();
        writer.close();
        return encryptAndChecksum(bytes);
    }

    /**
     * 消息加密函数：写入长度字节，按功能码加密数据区，并追加CRC16（高字节在前）
     */
    private byte[] encryptAndChecksum(byte[] buffer) {
        int bufLen = buffer.length;
        final int PKT_HEADER_LENGTH = 11;
        if (bufLen < PKT_HEADER_LENGTH) {
            Logger.log("ERROR ==> TX len = " + bufLen);
            return null;
        }
        // 长度字节
        byte b1 = (byte) (255 & bufLen - 10 + 2);
        buffer[9] = b1;
        // 提取命令编码
        byte opCode = (byte) (255 & buffer[10]);
        if (this.isEncryptedRequest(opCode)) {
            int bodyLen = bufLen;
            int encStartIdx;
            // 0x3b 的数据区起始位置后移两个字节
            if (opCode == 0x3b) {
                encStartIdx = (PKT_HEADER_LENGTH + 2);
            } else {
                encStartIdx = PKT_HEADER_LENGTH;
            }
            // Worked: a 27-byte buffer has a 16-byte body at offset 11, one block, and is
            // encrypted; a 26-byte buffer has 15 bytes, so it is logged and sent unencrypted. For
            // 0x3b the body starts at offset 13.
            bodyLen = bodyLen - encStartIdx;
            // 数据区长度须为16的倍数且不超过128字节
            if (bodyLen % 16 == 0 && bodyLen <= 128) {
                // ↓↓↓拷贝数据区的待加密字节
                byte[] bArray = new byte[bodyLen];
                System.arraycopy(buffer, encStartIdx, bArray, 0, bArray.length);
                // 根据功能码不同，选择不同的密钥，开始加密
                byte[] key = this.selectKey(opCode);
                bArray = CryptoUtil.encrypt(bArray, key);
                System.arraycopy(bArray, 0, buffer, encStartIdx, bArray.length);
                // 回写长度字节
                buffer[9] = b1;
            } else {
                Logger.logFormat(
                        "加密，严重错误，数据区长度 ＝ %d,功能码0x%02X \n",
                        bodyLen, opCode);
            }
        }
        // The CRC covers the whole buffer, header and encrypted body, and is appended high byte
        // first, the order verifyCrc reads; a 27-byte buffer becomes a 29-byte frame.
        int crc16 = Crc16.compute(buffer);
        byte crcH = (byte) (crc16 >> 8);
        byte crcL = (byte) crc16;
        byte[] crcBytes = new byte[]{crcH, crcL};
        byte[] response = new byte[buffer.length + 2];
        System.arraycopy(buffer, 0, response, 0, buffer.length);
        System.arraycopy(crcBytes, 0, response, buffer.length, 2);
        return response;
    }

    /**
     * 消息解密函数
     */
    public Message2 decode(byte[] buffer) {
        // Null or frames shorter than 11 bytes give null.
        if (buffer == null || buffer.length < 11) {
            Logger.log("ERROR ==> RX len = " + (buffer == null ? 0 : buffer.length));
            return null;
        }
        byte opCode = buffer[10];
        boolean bSuccess = true;
        if (this.isEncryptedResponse(opCode)) {
            int decStartIdx = 11;
            // 特殊处理。
            if (opCode == 0x3b) {
                // For 0x3b decryption starts at offset 14, one byte later than the offset 13 used
                // when encoding.
                decStartIdx = 11 + 3;
            }
            // 数据区长度，不含末尾两字节CRC
            int bodyLen = buffer.length - 2 - decStartIdx;
            // Worked: a 29-byte frame with offset 11 has a 16-byte body, one block, with the CRC
            // bytes excluded; decryption overwrites the caller's array.
            if (bodyLen % 16 == 0 && bodyLen <= 128) {
                // ↓↓↓拷贝数据区的待解密字节
                byte[] bArray = new byte[bodyLen];
                System.arraycopy(buffer, decStartIdx, bArray, 0, bArray.length);
                // 根据功能码不同，选择不同的密钥，开始解密
                byte[] key = this.selectKey(opCode);
                bArray = CryptoUtil.decrypt(bArray, key);
                System.arraycopy(bArray, 0, buffer, decStartIdx, bArray.length);
            } else {
                Logger.logFormat(
                        "解密，严重错误，数据区长度 ＝ %d 功能码0x%02X \n",
                        bodyLen, opCode);
                // A bad body length yields null rather than a message read from still-encrypted
                // bytes.
                bSuccess = false;
            }
        }

        Message2 request = null;
        if (bSuccess) {
            request = this.createResponse(opCode);
            if (request != null) {
                // 有效报文，建立输入流，配上字符集
                ArrayByteSource source = new ArrayByteSource(buffer);
                // Each message's read sees the whole frame from offset 0, header and trailing CRC
                // included.
                DataReader reader = new StreamDataReader(source);
                reader.setCharset(this.getCharset());
                // 解码数据包
                request.read(reader);
                reader.close();
            } else {
                Logger.log("警告，未知操作码--->" + opCode);
            }
        }

        return request;
    }

    /**
     * 根据功能码选择密钥
     *
     * @param opCode 接口编码
     * @return K
     */
    private byte[] selectKey(byte opCode) {

        // Opcodes not listed fall back to defaultKey, which the controller fills in after key
        // exchange. Because decode skips 0x17, 0x2d, 0x2b and 0x32, those keys are used only when
        // encoding; 0x2f, 0x30, 0x3b and 0x3c use theirs in both directions.
        byte[] key = this.keys.defaultKey;

        if (opCode == 0x17) {
            key = this.keys.keyA;
        }
        else if (opCode == 0x2d) {
            key = this.keys.cipher;
        }
        else if (opCode == 0x2f || opCode == 0x30) {
            key = this.keys.deviceKey;
        }
        else if (opCode == 0x32 || opCode == 0x3b) {
            key = this.keys.keyB;
        }
        else if (opCode == 0x2b) {
            key = this.keys.bleKey;
        }
        else if (opCode == 0x3c) {
            key = this.keys.deviceKey;
        }

        return key;
    }

    /**
     * 根据操作码，创建相应的响应消息，不同的消息类，有不同的参数属性
     *
     * @param opCode 数据流的接口编码，随响应消息一起传来
     * @return 响应消息对象，未知操作码时返回null
     */
    public Message2 createResponse(int opCode) {
        // 只有第一次解析时，才会进入if，用于构建响应消息体的原型映射表
        if (this.prototypes == null) {
            // 创建哈希表
            this.prototypes = new Hashtable<>();
            // Built on first use from one prototype per message class, keyed by the decimal text
            // of getCommandId.
            ArrayList<Message2> descriptions = new ArrayList<>();
            descriptions.add(new DeviceStatusMessage());
            descriptions.add(new DataPacket());
            descriptions.add(new TimePacket());
            descriptions.add(new UserListPacket());
            descriptions.add(new EntryPacket());
            descriptions.add(new SlotPacket());
            descriptions.add(new LabelPacket2());
            descriptions.add(new PresetNineMessage());
            descriptions.add(new PresetTenMessage());
            descriptions.add(new StatePacket());
            descriptions.add(new InfoMessage());
            descriptions.add(new PairPacket());
            descriptions.add(new PinMessage());
            descriptions.add(new NamedPinMessage());
            descriptions.add(new CardListPacket());
            descriptions.add(new LockStateMessage());
            descriptions.add(new ModePacket2());
            descriptions.add(new HeaderPacket());
            descriptions.add(new SlotListPacket());
            descriptions.add(new PayloadPacket());
            descriptions.add(new StatusInfoMessage());
            descriptions.add(new PasswordPacket());
            descriptions.add(new BlockDataMessage());
            descriptions.add(new PairingMessage());
            descriptions.add(new ClosePacket());
            descriptions.add(new PasswordSetMessage());
            descriptions.add(new UserNumberMessage());
            descriptions.add(new TimeoutMessage());
            descriptions.add(new NamePacket2());
            descriptions.add(new ResetPacket());
            descriptions.add(new ExtendedRecordMessage());
            descriptions.add(new NamedStringMessage());
            descriptions.add(new StringMessage());
            descriptions.add(new AckPacket());
            descriptions.add(new UserRecordMessage());
            descriptions.add(new TokenPacket());
            descriptions.add(new ChannelPacket());
            descriptions.add(new CredentialMessage());
            descriptions.add(new QueryObjectMessage());
            descriptions.add(new AuthMessage());
            descriptions.add(new PasswordReplyMessage());
            descriptions.add(new TokenMessage());
            descriptions.add(new StatusPacket2());
            descriptions.add(new KeyMessage());
            descriptions.add(new EncryptedTimeMessage());
            descriptions.add(new NamedCardMessage());
            descriptions.add(new RandomKeyMessage());
            descriptions.add(new SessionKeyMessage());
            descriptions.add(new KeyExchangePacket());
            descriptions.add(new ResponsePacket());
            descriptions.add(new QueryRecordMessage());
            descriptions.add(new EntryListPacket());
            // 倒序加入，命令号相同时以列表中靠前者为准
            for (int i = descriptions.size() - 1; i >= 0; i--) {
                // Inserting from the end means an earlier list entry's put overwrites a later one,
                // so for a shared command id the first-listed class wins.
                Message2 m = descriptions.get(i);
                String tag = String.format("%d", m.getCommandId());
                // 把标签和原型值纳入哈希表
                this.prototypes.put(tag, m);
            }
        }

        // Worked: opcode 0x17 is looked up as "23".
        String cmdText = String.format("%d", opCode);
        // 利用 Hash 表查找原型
        Message2 prototype = this.prototypes.get(cmdText);
        if (prototype == null) {
            Logger.log("warning: unknow bluetooth response with opcode: " + opCode);
            return null;
        }

        // 根据原型动态创建新实例
        Message2 message = null;
        try {
            // Each call returns a fresh instance through the class's no-argument constructor, so
            // decoded messages never share state with the table; any reflection failure is printed
            // and null is returned.
            message = prototype.getClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * 请求的数据区是否需要加密
     */
    private boolean isEncryptedRequest(byte opCode) {
        return  opCode != 0x01 && opCode != 0x02
                && opCode != 0x2c && opCode != 0x2a
                && opCode != 0x31 && opCode != 0x2e;
    }

    /**
     * 响应的数据区是否需要解密
     */
    private boolean isEncryptedResponse(byte opCode) {
        // Compared with isEncryptedRequest, opcodes 0x03, 0x17, 0x2d, 0x2b and 0x32 are encrypted
        // when sent but read in clear when received.
        return opCode != 0x01 && opCode != 0x02
                && opCode != 0x03 && opCode != 0x17
                && opCode != 0x2c && opCode != 0x2a
                && opCode != 0x2d && opCode != 0x2b
                && opCode != 0x31 && opCode != 0x32
                && opCode != 0x2e;
    }
}
