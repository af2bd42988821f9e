package pl.com.pixel.med.dicomReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import pl.com.pixel.med.dicomReader.dicomData.DicomDataElement;
import pl.com.pixel.med.dicomReader.dicomData.DicomDataSet;
import pl.com.pixel.med.dicomReader.dicomData.DicomStream;

/**
 * Reads the data set of a DICOM file: a Part 10 file (128-byte preamble, "DICM", the file meta
 * group in Explicit VR Little Endian, then the data set in the transfer syntax it names), or a
 * raw Implicit VR Little Endian data set with no preamble.
 */
public class DicomTagReader {

	private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";

	private static final String EXPLICIT_VR_BIG_ENDIAN = "1.2.840.10008.1.2.2";

	private static final int ITEM = 0xFFFEE000, ITEM_DELIMITER = 0xFFFEE00D,
			SEQUENCE_DELIMITER = 0xFFFEE0DD, PIXEL_DATA = 0x7FE00010;

	private static final int SQ = 'S' << 8 | 'Q', UN = 'U' << 8 | 'N';

	/** VRs whose explicit header has two reserved bytes and a four-byte length. */
	private static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW", "SQ", "SV",
			"UC", "UN", "UR", "UT", "UV");

	/**
	 * In Implicit VR, the VRs of the tags FileInfo reads that are binary or sequences; any other
	 * tag is read as text, and any other undefined length as a sequence.
	 */
	private static final Map<Integer, Integer> IMPLICIT_VRS = new HashMap<>();

	static {
		implicitVr("US", "00280002 00280006 00280010 00280011 00280100 00280101 00280102 00280103 "
				+ "00280106 00280107 00281101 00281102 00281103 00283002");
		implicitVr("OW", "00281201 00281202 00281203 00283006 7FE00010");
		implicitVr("SQ", "00081115 00081199 00189304 00283010 00289110 0040A043 0040A375 52009229 52009230");
	}

	private static void implicitVr(String vr, String tags) {
		for (String tag : tags.split(" ")) {
			IMPLICIT_VRS.put(Integer.parseUnsignedInt(tag, 16), vr.charAt(0) << 8 | vr.charAt(1));
		}
	}

	private final String path;

	private final String fileName;

	private final String directory;

	private final DicomStream dicomStream;

	private final DicomDataSet dataSet = new DicomDataSet();

	private final long end;

	private long position;

	private boolean explicitVr;

	public DicomTagReader(String path) throws IOException {
		File file = new File(path).getAbsoluteFile();
		this.path = path;
		fileName = file.getName();
		directory = file.getParent() + File.separator;
		dicomStream = new DicomStream(path, true);
		end = dicomStream.length();
		try {
			if (end >= 132 && "DICM".equals(new String(dicomStream.read(128, 4), StandardCharsets.US_ASCII))) {
				position = 132;
				explicitVr = true;
				while (position < end) {
					int tag = readTag();
					if (tag >>> 16 != 0x0002) {
						position -= 4;
						break;
					}
					dataSet.addDataElement(readElement(tag));
				}
				String transferSyntax = getStringValueForElement(0x00020010, IMPLICIT_VR_LITTLE_ENDIAN);
				explicitVr = !transferSyntax.equals(IMPLICIT_VR_LITTLE_ENDIAN);
				dicomStream.setLittleEndian(!transferSyntax.equals(EXPLICIT_VR_BIG_ENDIAN));
			} else {
				// a raw data set starts with an element of a standard group: even and not 0
				int group = end < 8 ? 0 : readTag() >>> 16;
				if (group == 0 || group % 2 == 1) {
					throw notDicom("no DICM prefix and no data set at the start");
				}
				position = 0;
			}
			readDataSet(dataSet, end);
		} catch (IOException e) {
			dicomStream.close();
			throw e;
		}
	}

	/** Reads elements into the data set up to until, or, when it is negative, up to an item delimiter. */
	private DicomDataSet readDataSet(DicomDataSet set, long until) throws IOException {
		while (until < 0 || position < until) {
			int tag = readTag();
			if (tag == ITEM_DELIMITER) {
				readInt();
				break;
			}
			set.addDataElement(readElement(tag));
		}
		return set;
	}

	private DicomDataElement readElement(int tag) throws IOException {
		int vr;
		int length;
		if (explicitVr) {
			byte[] letters = read(2);
			if (!Character.isUpperCase(letters[0]) || !Character.isUpperCase(letters[1])) {
				throw notDicom(String.format("no VR for the tag %08X", tag));
			}
			vr = letters[0] << 8 | letters[1];
			if (LONG_VRS.contains(new String(letters, StandardCharsets.US_ASCII))) {
				read(2);
				length = readInt();
			} else {
				length = buffer(2).getShort() & 0xFFFF;
			}
		} else {
			vr = IMPLICIT_VRS.getOrDefault(tag, UN);
			length = readInt();
		}
		if (vr == SQ || length == -1) {
			// undefined-length pixel data holds fragments; any other undefined length is a sequence
			return new DicomDataElement(tag, vr, length, dicomStream.isLittleEndian(), null,
					readItems(length, vr != SQ && tag == PIXEL_DATA));
		}
		return new DicomDataElement(tag, vr, length, dicomStream.isLittleEndian(), read(length), null);
	}

	/** Reads the items of a sequence, or the fragments of encapsulated pixel data, as ITEM elements. */
	private DicomDataSet readItems(int length, boolean fragments) throws IOException {
		DicomDataSet items = new DicomDataSet();
		long itemsEnd = length < 0 ? -1 : position + length;
		while (itemsEnd < 0 || position < itemsEnd) {
			int tag = readTag();
			int itemLength = readInt();
			if (tag == SEQUENCE_DELIMITER) {
				break;
			}
			if (tag != ITEM) {
				throw notDicom(String.format("the tag %08X stands where an item should", tag));
			}
			items.addDataElement(new DicomDataElement(ITEM, 0, itemLength, dicomStream.isLittleEndian(),
					fragments ? read(itemLength) : null, fragments ? null
							: readDataSet(new DicomDataSet(), itemLength < 0 ? -1 : position + itemLength)));
		}
		return items;
	}

	private byte[] read(int length) throws IOException {
		if (length < 0 || position + length > end) {
			throw notDicom("a value runs past the end of the file");
		}
		byte[] bytes = dicomStream.read(position, length);
		position += length;
		return bytes;
	}

	private ByteBuffer buffer(int length) throws IOException {
		return ByteBuffer.wrap(read(length)).order(dicomStream.isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
	}

	private int readInt() throws IOException {
		return buffer(4).getInt();
	}

	private int readTag() throws IOException {
		ByteBuffer tag = buffer(4);
		return (tag.getShort() & 0xFFFF) << 16 | (tag.getShort() & 0xFFFF);
	}

	private IOException notDicom(String why) {
		return new IOException("Not a DICOM file: " + path + ": " + why);
	}

	public DicomDataElement findElement(int tag) {
		return dataSet.findElement(tag);
	}

	/** The whole value as text, or null when the element is absent. */
	public String getStringValueForElement(int tag) {
		return dataSet.getStringValueForElement(tag);
	}

	public String getStringValueForElement(int tag, String defaultValue) {
		return dataSet.getStringValueForElement(tag, defaultValue);
	}

	/** The first value, or the default when the element is absent or not a number. */
	public Double getDoubleValueForElement(int tag, Double defaultValue) {
		return dataSet.getDoubleValueForElement(tag, defaultValue);
	}

	public int getIntValueForElement(int tag, int defaultValue) {
		Double value = dataSet.getDoubleValueForElement(tag, null);
		return value == null ? defaultValue : value.intValue();
	}

	public DicomDataSet getSubDatasetFromElement(int tag, boolean searchSubDataSets) {
		return dataSet.getSubDatasetFromElement(tag, searchSubDataSets);
	}

	/** True when the file holds pixel data. */
	public boolean isDicomImageFile() {
		return findElement(PIXEL_DATA) != null;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	/** The folder of the file, ending with the separator. */
	public String getDirectory() {
		return directory;
	}

	public DicomStream getDicomStream() {
		return dicomStream;
	}

	public void closeDicomStream() throws IOException {
		dicomStream.close();
	}
}
