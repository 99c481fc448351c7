/*
 * Collects text in a StringBuffer through plain, line, formatted and hex-suffixed appends;
 * toString returns everything appended so far.
 */
package unnamed;

public class TextBuilder {

    private StringBuffer buffer = new StringBuffer();

    public void appendFormat(String format, Object... args) {
        buffer.append(String.format(format, args));
    }


    public void appendFormatted(String format, Object... args) {
        buffer.append(String.format(format, args));
    }

    public void append(String text) {
        buffer.append(text);
    }

    public void appendLine(String text) {
        buffer.append(text).append('\n');
    }

    /**
     * Appends the text followed by the data as rendered by BleUtils.bytesToSpacedHex.
     */
    public void appendWithHex(String text, byte[] data) {
        buffer.append(text + BleUtils.bytesToSpacedHex(data));
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
