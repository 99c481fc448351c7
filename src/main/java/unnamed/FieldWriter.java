/*
 * Records one field of a generated class file: the constructor links it onto the writer's field
 * list and stores the name and descriptor indexes returned by newUTF8.
 */
package unnamed;

public final class FieldWriter {
	private final int accessFlags;
	private final int nameIndex;
	private final int descriptorIndex;
	FieldWriter next;

	public FieldWriter(
		ClassFileWriter classWriter,
		int access,
		String name,
		String typeDescription) {
		if (classWriter.firstField == null) {
			classWriter.firstField = this;
		} else {
			classWriter.lastField.next = this;
		}
		classWriter.lastField = this;
		accessFlags = access;
		nameIndex = classWriter.newUTF8(name);
		descriptorIndex = classWriter.newUTF8(typeDescription);
	}

	void write(final ByteWriter out) {
		// Bits covered by 0x60000 are cleared before the flags are written.
		out.putShort(accessFlags & (~0x60000))
			.putShort(nameIndex)
			.putShort(descriptorIndex);
		// empty attributes count
		out.putShort(0);
	}

	public void finish() {
	}

	/**
	 * Four two-byte values written by write, so 8 bytes.
	 */
	int size() {
		return 8;
	}
}
