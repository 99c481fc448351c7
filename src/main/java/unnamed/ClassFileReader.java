/*
 * Loads a whole JVM class file into memory and walks its structure by byte offset. It reports each
 * method, and the local-variable names from its LocalVariableTable, to a ClassVisitor. The
 * constructor indexes the constant pool, noting where each entry starts and how big the largest
 * UTF8 entry is, so that one char buffer can decode any string. accept finds the method table and
 * calls readMember once per method, each call returning the offset of the next method. Strings are
 * decoded only when first asked for and are then cached by constant index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClassFileReader {
	public final byte[] bytes;
	/**
	 * Offset just past the constant pool, where the class access flags begin.
	 */
	public final int headerOffset;
	private final String[] cpStrings;
	/**
	 * For each constant index, the offset of the byte after that entry's tag; index 0 is never
	 * set.
	 */
	private final int[] cpOffsets;
	/**
	 * Size of the largest UTF8 entry, counting its 3-byte header, so it is an upper bound on the
	 * chars any decoded string needs.
	 */
	private final int maxStringLength;

	public ClassFileReader(final InputStream inputStream) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final byte[] buf = new byte[1024];
		// Reads to end of stream in 1 KB pieces. The stream is closed here, so the caller must not
		// reuse it.
		while (true) {
			final int r = inputStream.read(buf);
			if (r == -1) {
				break;
			}
			if (r <= 0) {
				continue;
			}
			bos.write(buf, 0, r);
		}
		inputStream.close();
		this.bytes = bos.toByteArray();
		int maxStringLength = 0;
		// Pool entries start at byte 10, after the 4-byte magic, the 2-byte minor and major
		// versions, and the 2-byte pool count at offset 8.
		int offset = 10;
		// The pool count is one more than the number of entries, so valid indices run from 1 to
		// count-1.
		this.cpOffsets = new int[this.readUnsignedShort(8)];
		final int cpSize = this.cpOffsets.length;
		this.cpStrings = new String[cpSize];
		for (int i = 1; i < cpSize; ++i) {
			this.cpOffsets[i] = offset + 1;
			int size;
			// Each case sets the full entry size, tag included; a UTF8 entry of length 6 gives
			// size 3 + 6 = 9, so the next entry starts 9 bytes later.
			switch (this.bytes[offset]) {
				case 1: {
					size = 3 + this.readUnsignedShort(offset + 1);
					if (size <= maxStringLength) {
						break;
					}
					maxStringLength = size;
					break;
				}
				case 3:
				case 4: {
					size = 5;
					break;
				}
				case 5:
				case 6: {
					size = 9;
					// Long and double entries take two pool indices, so the index after them is
					// skipped and never filled.
					++i;
					break;
				}
				case 9:
				case 10:
				case 11:
				case 12:
				case 18: {
					size = 5;
					break;
				}
				case 15: {
					size = 4;
					break;
				}
				// Any other tag is taken as 3 bytes: the tag plus one 2-byte index.
				default: {
					size = 3;
					break;
				}
			}
			offset += size;
		}
		this.maxStringLength = maxStringLength;
		this.headerOffset = offset;
	}

	public void accept(final ClassVisitor classVisitor) {
		// One decode buffer sized to the longest UTF8 entry, shared by every readUtf8 call below.
		final char[] methodParameters = new char[this.maxStringLength];
		final int header = this.headerOffset;
		// constant pool offset of the super class; read but not used
		final int superClassOffset = this.cpOffsets[this.readUnsignedShort(header + 4)];
		// Header layout: access flags at +0, this class at +2, super class at +4 and interface
		// count at +6, followed by 2 bytes per interface.
		final int interfaceCount = this.readUnsignedShort(header + 6);
		int fieldsOffset = header + 8;
		for (int i = 0; i < interfaceCount; ++i) {
			fieldsOffset += 2;
		}
		// first pass over fields, methods and class attributes
		int offset = fieldsOffset + 2;
		// Each member starts with an 8-byte header (flags, name, descriptor, attribute count);
		// each attribute is a 6-byte header plus the length stored at its bytes 2-5.
		for (int fieldsCount = this.readUnsignedShort(fieldsOffset); fieldsCount > 0; --fieldsCount) {
			int attributesCount = this.readUnsignedShort(offset + 6);
			offset += 8;
			for (; attributesCount > 0; --attributesCount) {
				offset += this.readInt(offset + 2) + 6;
			}
		}
		int methodsCount = this.readUnsignedShort(offset);
		offset += 2;
		for (; methodsCount > 0; --methodsCount) {
			int attributesCount = this.readUnsignedShort(offset + 6);
			offset += 8;
			for (; attributesCount > 0; --attributesCount) {
				offset += this.readInt(offset + 2) + 6;
			}
		}
		int classAttributesCount = this.readUnsignedShort(offset);
		offset += 2;
		for (; classAttributesCount > 0; --classAttributesCount) {
			offset += this.readInt(offset + 2) + 6;
		}
		// skip the fields again, then hand every method to the visitor
		int memberOffset = fieldsOffset + 2;
		for (int fieldsCount = this.readUnsignedShort(fieldsOffset); fieldsCount > 0; --fieldsCount) {
			int attributesCount = this.readUnsignedShort(memberOffset + 6);
			memberOffset += 8;
			for (; attributesCount > 0; --attributesCount) {
				memberOffset += this.readInt(memberOffset + 2) + 6;
			}
		}
		int methodCount = this.readUnsignedShort(memberOffset);
		memberOffset += 2;
		for (; methodCount > 0; --methodCount) {
			// readMember returns the offset just past the method, so this loop moves forward
			// without knowing any method's size.
			memberOffset = this.readMember(classVisitor, methodParameters, memberOffset);
		}
	}

	/**
	 * Reads one method_info, reports it through visitMethod, and, when the visitor gives back a
	 * target and a Code attribute exists, passes each LocalVariableTable name and slot to it. It
	 * returns the offset after the method's attributes.
	 */
	private int readMember(final ClassVisitor classVisitor, final char[] methodParameters, int memberOffset) {
		final int accessFlags = this.readUnsignedShort(memberOffset);
		final String methodName = this.readUtf8(memberOffset + 2, methodParameters);
		final String methodDesc = this.readUtf8(memberOffset + 4, methodParameters);
		int codeOffset = 0;
		int attributesCount = this.readUnsignedShort(memberOffset + 6);
		memberOffset += 8;
		for (; attributesCount > 0; --attributesCount) {
			final String attributeName = this.readUtf8(memberOffset, methodParameters);
			final int attributeLength = this.readInt(memberOffset + 2);
			memberOffset += 6;
			// codeOffset points past the 6-byte attribute header; 0 means no Code attribute was
			// found.
			if (attributeName.equals("Code")) {
				codeOffset = memberOffset;
			}
			memberOffset += attributeLength;
		}
		final LocalVariableTarget localVariableTarget = classVisitor.visitMethod(accessFlags, methodName, methodDesc);
		if (localVariableTarget != null && codeOffset != 0) {
			// Code body: max_stack and max_locals, then code_length at +4 and the bytecode; the
			// exception table after it has 8 bytes per entry.
			int codeLength = this.readInt(codeOffset + 4);
			codeOffset += 8;
			codeOffset += codeLength;
			codeLength = this.readUnsignedShort(codeOffset);
			codeOffset += 2;
			for (; codeLength > 0; --codeLength) {
				codeOffset += 8;
			}
			int localVariableTableOffset = 0;
			int localVariableTypeTableOffset = 0;
			int codeAttributes = this.readUnsignedShort(codeOffset);
			codeOffset += 2;
			for (; codeAttributes > 0; --codeAttributes) {
				final String attributeName2 = this.readUtf8(codeOffset, methodParameters);
				if (attributeName2.equals("LocalVariableTable")) {
					// Both offsets point past the 6-byte attribute header, at the table's entry
					// count.
					localVariableTableOffset = codeOffset + 6;
				} else if (attributeName2.equals("LocalVariableTypeTable")) {
					localVariableTypeTableOffset = codeOffset + 6;
				}
				codeOffset += this.readInt(codeOffset + 2) + 6;
			}
			// Without a LocalVariableTable no variables are reported, and the saved end-of-method
			// offset is returned.
			if (localVariableTableOffset == 0) {
				return memberOffset;
			}
			if (localVariableTypeTableOffset != 0) {
				int i = this.readUnsignedShort(localVariableTypeTableOffset) * 3;
				int currentMethodParametersOffset = localVariableTypeTableOffset + 2;
				// collected from the type table but not passed on
				final int[] methodParametersOffset = new int[i];
				while (i > 0) {
					methodParametersOffset[--i] = currentMethodParametersOffset + 6;
					methodParametersOffset[--i] = this.readUnsignedShort(currentMethodParametersOffset + 8);
					methodParametersOffset[--i] = this.readUnsignedShort(currentMethodParametersOffset);
					currentMethodParametersOffset += 10;
				}
			}
			int localVariablesCount = this.readUnsignedShort(localVariableTableOffset);
			localVariableTableOffset += 2;
			for (; localVariablesCount > 0; --localVariablesCount) {
				// Each LocalVariableTable entry is 10 bytes: start_pc, length, name index at +4,
				// descriptor index at +6 and slot index at +8.
				final int index = this.readUnsignedShort(localVariableTableOffset + 8);
				localVariableTarget.visitLocalVariable(this.readUtf8(localVariableTableOffset + 4, methodParameters), index);
				localVariableTableOffset += 10;
			}
		}
		return memberOffset;
	}

	private int readUnsignedShort(int offset) {
		// Big-endian, as class files are: bytes 0x01 0x02 give 258.
		return (this.bytes[offset++] & 0xFF) << 8 | (this.bytes[offset] & 0xFF);
	}

	private int readInt(int offset) {
		// Big-endian 32-bit; a top byte of 0x80 or more gives a negative int.
		return (this.bytes[offset++] & 0xFF) << 24 | (this.bytes[offset++] & 0xFF) << 16 | (this.bytes[offset++] & 0xFF) << 8 | (this.bytes[offset] & 0xFF);
	}

	/**
	 * Resolves the 2-byte constant index stored at offset to its string. A string is decoded on
	 * first use and cached in cpStrings, so later lookups skip decoding.
	 */
	private String readUtf8(final int offset, final char[] buffer) {
		final int constantIndex = this.readUnsignedShort(offset);
		String value = this.cpStrings[constantIndex];
		if (value != null) {
			return value;
		}
		// cpOffsets points past the tag at the 2-byte length, so the text starts 2 bytes further
		// on.
		final int cpInfoOffset = this.cpOffsets[constantIndex];
		value = this.decodeUtf8(cpInfoOffset + 2, this.readUnsignedShort(cpInfoOffset), buffer);
		return this.cpStrings[constantIndex] = value;
	}

	/**
	 * State machine where state 0 expects a lead byte, 2 means two continuation bytes remain and 1
	 * means one remains. For E4 B8 AD: E4 gives 0x4 and state 2, B8 gives 0x4<<6|0x38 = 0x138 and
	 * state 1, and AD gives 0x138<<6|0x2D = 0x4E2D.
	 */
	private String decodeUtf8(int offset, final int utfLen, final char[] buffer) {
		int length = 0;
		int state = 0;
		char currentValue = '\0';
		for (int end = offset + utfLen, currentByte = offset; currentByte < end; ++currentByte) {
			final byte b = this.bytes[currentByte];
			switch (state) {
				case 0: {
					final int n = b & 0xFF;
					if (n < 128) {
						buffer[length++] = (char) n;
					} else if (n < 224 && n > 191) {
						currentValue = (char) (n & 0x1F);
						state = 1;
					} else {
						currentValue = (char) (n & 0xF);
						state = 2;
					}
					continue;
				}
				case 1: {
					buffer[length++] = (char) ((int) currentValue << 6 | (b & 0x3F));
					state = 0;
					continue;
				}
				case 2: {
					currentValue = (char) ((int) currentValue << 6 | (b & 0x3F));
					state = 1;
					continue;
				}
			}
		}
		return new String(buffer, 0, length);
	}
}
