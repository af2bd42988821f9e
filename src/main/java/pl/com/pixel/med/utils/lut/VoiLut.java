package pl.com.pixel.med.utils.lut;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * A VOI LUT: its name, its data as stored, and the three numbers of its descriptor, read as
 * little-endian like the palette descriptors.
 */
public class VoiLut {

	public final String name;

	public final byte[] lutData;

	/** Number of entries; a stored 0 means 65536. */
	public int numberOfEntries;

	/** First stored pixel value mapped; signed when the descriptor's VR is SS. */
	public int firstMappedValue;

	public int bitsPerEntry;

	public VoiLut(String name, byte[] lutData, byte[] lutDescriptor, int lutDescriptorVr) {
		this.name = name;
		this.lutData = lutData;
		if (lutDescriptor != null && lutDescriptor.length >= 6) {
			ShortBuffer descriptor = ByteBuffer.wrap(lutDescriptor).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			numberOfEntries = descriptor.get(0) == 0 ? 65536 : descriptor.get(0) & 0xFFFF;
			firstMappedValue = lutDescriptorVr == ('S' << 8 | 'S') ? descriptor.get(1) : descriptor.get(1) & 0xFFFF;
			bitsPerEntry = descriptor.get(2) & 0xFFFF;
		}
	}
}
