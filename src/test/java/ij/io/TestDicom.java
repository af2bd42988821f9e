/*
 * Builds DICOM bytes for the tests: el, seq and item return encoded elements in the VR mode and
 * byte order of the chosen transfer syntax, and write joins them into a file. With a transfer
 * syntax, write adds a 128-byte zero preamble, DICM and one meta element naming the syntax, itself
 * written in explicit little endian. With null it writes the bare data set, which DicomTagReader
 * reads as implicit little endian.
 */
package ij.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

/** Writes small DICOM files for the tests, in one transfer syntax, or raw when it is null. */
public class TestDicom {

	public static final String IMPLICIT = "1.2.840.10008.1.2", EXPLICIT = "1.2.840.10008.1.2.1",
			BIG_ENDIAN = "1.2.840.10008.1.2.2";

	private final String transferSyntax;

	private final boolean explicit;

	private final ByteOrder order;

	public TestDicom(String transferSyntax) {
		this.transferSyntax = transferSyntax;
		// Only the implicit syntax and null leave VRs out of headers.
		explicit = transferSyntax != null && !transferSyntax.equals(IMPLICIT);
		order = BIG_ENDIAN.equals(transferSyntax) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
	}

	/** An element: a String is text padded to an even length, a short[] 16-bit values, a byte[] as it is. */
	public byte[] el(int tag, String vr, Object value) {
		byte[] bytes;
		if (value instanceof String) {
			String text = (String) value;
			// Odd text gets one trailing space, so CT stays 2 bytes and 0.7\0.6 grows from 7 to 8.
			bytes = (text.length() % 2 == 0 ? text : text + " ").getBytes(StandardCharsets.ISO_8859_1);
		} else if (value instanceof short[]) {
			ByteBuffer buffer = ByteBuffer.allocate(((short[]) value).length * 2).order(order);
			// Shorts follow the syntax's byte order, so big-endian files store them high byte
			// first.
			buffer.asShortBuffer().put((short[]) value);
			bytes = buffer.array();
		} else {
			bytes = (byte[]) value;
		}
		return concat(header(tag, vr, bytes.length), bytes);
	}

	/** A sequence of items, or encapsulated pixel data of fragments, of defined or undefined length. */
	public byte[] seq(int tag, String vr, boolean undefined, byte[]... items) {
		return wrap(tag, vr, undefined, 0xFFFEE0DD, items);
	}

	public byte[] item(boolean undefined, byte[]... elements) {
		return wrap(0xFFFEE000, null, undefined, 0xFFFEE00D, elements);
	}

	public Path write(Path file, byte[]... elements) throws IOException {
		byte[] data = concat(elements);
		if (transferSyntax != null) {
			data = concat(new byte[128], "DICM".getBytes(StandardCharsets.US_ASCII),
					new TestDicom(EXPLICIT).el(0x00020010, "UI", transferSyntax), data);
		}
		return Files.write(file, data);
	}

	private byte[] wrap(int tag, String vr, boolean undefined, int delimiter, byte[]... parts) {
		byte[] body = concat(parts);
		if (undefined) {
			// An undefined length ends with a delimiter header of length 0: the sequence delimiter
			// for seq, the item delimiter for item.
			body = concat(body, header(delimiter, null, 0));
		}
		// -1 is written as 0xFFFFFFFF, which the reader's readInt returns as -1, meaning
		// undefined.
		return concat(header(tag, vr, undefined ? -1 : body.length), body);
	}

	private byte[] header(int tag, String vr, int length) {
		ByteBuffer header = ByteBuffer.allocate(12).order(order);
		header.putShort((short) (tag >>> 16)).putShort((short) tag);
		// Items and delimiters pass a null vr, so they get the tag and a four-byte length even in
		// explicit syntax.
		if (explicit && vr != null) {
			header.put(vr.getBytes(StandardCharsets.US_ASCII));
			// These VRs take two reserved bytes and a four-byte length, 12 header bytes; others
			// take a two-byte length, 8 bytes. All five are in the reader's LONG_VRS.
			if (Set.of("OB", "OW", "SQ", "UN", "UT").contains(vr)) {
				header.putShort((short) 0).putInt(length);
			} else {
				header.putShort((short) length);
			}
		} else {
			header.putInt(length);
		}
		// Keeps only the bytes written: 8 or 12.
		return Arrays.copyOf(header.array(), header.position());
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}
}
