package unnamed;

public class ByteWriter {
    byte[] buffer;
    int position;

    public ByteWriter() {
        this.buffer = new byte[64];
    }

    public ByteWriter(int n) {
        this.buffer = new byte[n];
    }

    public ByteWriter putByte(int value) {
        int capacity = this.buffer.length;
        if (this.position + 1 > capacity) {
            this.ensureCapacity(1);
        }

        this.buffer[this.position++] = (byte)value;
        return this;
    }

    ByteWriter putTwoBytes(int v1, int v2)
    {
        int capacity = this.buffer.length;
        if (this.position + 2 > capacity) {
            ensureCapacity(2);
        }

        this.buffer[this.position++] = (byte)v1;
        this.buffer[this.position++] = (byte)v2;
        return this;
    }

    public ByteWriter putShort(int value) {
        int capacity = this.buffer.length;
        if (this.position + 2 > capacity) {
            ensureCapacity(2);
        }

        this.buffer[this.position++] = (byte)(value >>> 8);
        this.buffer[this.position++] = (byte)value;
        return this;
    }

    ByteWriter putByteAndShort(int v1, int v2)
    {
        int capacity = this.buffer.length;
        if (this.position + 3 > capacity) {
            this.ensureCapacity(3);
        }

        this.buffer[this.position++] = (byte)v1;
        this.buffer[this.position++] = (byte)(v2 >>> 8);
        this.buffer[this.position++] = (byte)v2;
        return this;
    }

    public ByteWriter putInt(int value) {
        int capacity = this.buffer.length;
        if (this.position + 4 > capacity) {
            this.ensureCapacity(4);
        }

        this.buffer[this.position++] = (byte)(value >>> 24);
        this.buffer[this.position++] = (byte)(value >>> 16);
        this.buffer[this.position++] = (byte)(value >>> 8);
        this.buffer[this.position++] = (byte)value;
        return this;
    }

    // Length-prefixed ASCII; the position only advances when the whole string was written
    public ByteWriter putString(String text) {
        int length = text.length();
        if (this.position + 2 + length > this.buffer.length) {
            this.ensureCapacity(2 + length);
        }

        int pos = this.position;
        this.buffer[pos++] = (byte)(length >>> 8);
        this.buffer[pos++] = (byte)length;
        for (int i = 0; i < length; ++i) {
            char ch = text.charAt(i);
            if (ch < '\u0001' || ch > 127) {
                throw new UnsupportedOperationException();
            }

            this.buffer[pos++] = (byte)ch;
        }

        this.position = pos;
        return this;
    }

    public ByteWriter putBytes(byte[] bytes, int srcPos, int length)
    {
        if (this.position + length > this.buffer.length) {
            this.ensureCapacity(length);
        }

        if (bytes != null) {
            System.arraycopy(bytes, srcPos, this.buffer, this.position, length);
        }

        this.position += length;
        return this;
    }

    private void ensureCapacity(int minCapacity)
    {
        int increasedCapacity = this.buffer.length * 2;
        int requiredCapacity = minCapacity + this.position;
        int newCapacity = (increasedCapacity > requiredCapacity ? increasedCapacity : requiredCapacity);
        byte[] newBuffer = new byte[newCapacity];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.position);
        this.buffer = newBuffer;
    }
}
