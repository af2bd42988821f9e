package pl.com.pixel.med.dicomReader.dicomData;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to the bytes of a DICOM file. A stream that is closed opens its file again
 * when it is next read.
 */
public class DicomStream {

	private static boolean dontHoldFileStream = false;

	private final String path;

	private RandomAccessFile file;

	private boolean littleEndian = true;

	/** Opens the file at the first read. */
	public DicomStream(String path) {
		this.path = path;
	}

	/** Opens the file now when openNow is true, otherwise at the first read. */
	public DicomStream(String path, boolean openNow) throws IOException {
		this(path);
		if (openNow) {
			open();
		}
	}

	private RandomAccessFile open() throws IOException {
		if (file == null) {
			file = new RandomAccessFile(path, "r");
		}
		return file;
	}

	/** Reads length bytes from the given position of the file. */
	public byte[] read(long position, int length) throws IOException {
		byte[] bytes = new byte[length];
		open().seek(position);
		file.readFully(bytes);
		return bytes;
	}

	public long length() throws IOException {
		return open().length();
	}

	public void close() throws IOException {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	/** The byte order of the data set: true for little endian. */
	public boolean isLittleEndian() {
		return littleEndian;
	}

	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian = littleEndian;
	}

	/** When true, the streams of a file are closed as soon as its header has been read. */
	public static boolean isDontHoldFileStream() {
		return dontHoldFileStream;
	}

	public static void setDontHoldFileStream(boolean dontHold) {
		dontHoldFileStream = dontHold;
	}
}
