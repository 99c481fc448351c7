package unnamed;

/**
 * 返回数据处理接口
 */
public interface PacketListener {
    public void onPacket(PayloadCodec pkg);
}
