package pl.com.pixel.med.dicomReader.dicomData;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import pl.com.pixel.med.utils.Converter;

/**
 * One element of a data set: its value as stored, or, for a sequence or an item, the data set
 * it holds.
 */
public class DicomDataElement {

	private final int tag;

	private final int vr;

	private final int valueLength;

	private final boolean littleEndian;

	private final byte[] bytes;

	private final DicomDataSet subDataSet;

	/**
	 * @param vr the VR's two letters as an int, the first in the high byte
	 * @param valueLength the declared length, negative when undefined
	 */
	public DicomDataElement(int tag, int vr, int valueLength, boolean littleEndian, byte[] bytes,
			DicomDataSet subDataSet) {
		this.tag = tag;
		this.vr = vr;
		this.valueLength = valueLength;
		this.littleEndian = littleEndian;
		this.bytes = bytes;
		this.subDataSet = subDataSet;
	}

	public DicomDataElement(DicomDataElement element) {
		this(element.tag, element.vr, element.valueLength, element.littleEndian, element.bytes, element.subDataSet);
	}

	public int getTag() {
		return tag;
	}

	public int getVr() {
		return vr;
	}

	public int getValueLength() {
		return valueLength;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public DicomDataSet getSubDataSet() {
		return subDataSet;
	}

	/** The whole value as text without its padding, or null when the element holds no value. */
	public String getStringValue() {
		return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1).trim();
	}

	/**
	 * The first value as a number: binary VRs in the data set's byte order, other VRs as text.
	 * Null when there is no value or it is not a number.
	 */
	public Double getDoubleValue() {
		if (bytes == null) {
			return null;
		}
		ByteBuffer value = ByteBuffer.wrap(bytes).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		try {
			switch (vr) {
				case 'U' << 8 | 'S': return (double) (value.getShort() & 0xFFFF);
				case 'S' << 8 | 'S': return (double) value.getShort();
				case 'U' << 8 | 'L': return (double) (value.getInt() & 0xFFFFFFFFL);
				case 'S' << 8 | 'L': return (double) value.getInt();
				case 'F' << 8 | 'L': return (double) value.getFloat();
				case 'F' << 8 | 'D': return value.getDouble();
				default:
					String text = getStringValue();
					int end = text.indexOf('\\');
					return Converter.string2double(end < 0 ? text : text.substring(0, end));
			}
		} catch (BufferUnderflowException | NumberFormatException e) {
			return null;
		}
	}
}
