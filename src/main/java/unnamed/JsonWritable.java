package unnamed;

/**
 * Json写入
 */
public interface JsonWritable {
    /**
     * Json写入
     * @param out out
     */
    void writeJSONString(Appendable out);
}
