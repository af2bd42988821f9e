/*
 * Checks FileInfo against small DICOM files that TestDicom writes into a temporary folder, each
 * parsed by a fresh DicomTagReader. The tests cover header values in both byte orders, missing
 * elements, pixel types by bits and sign, the choice among pixel spacings including nested
 * sequences, palette and VOI lookup tables, key object references, photometric and planar rules,
 * text descriptions, copies, and when file streams are held or closed. Most tests share the
 * Explicit VR Little Endian writer d. The key object test uses Implicit VR, so the reader must
 * find its sequences through its table of implicit VRs.
 */
package ij.io;

import static ij.io.TestDicom.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ij.io.FileInfo.PixelSpacingCalibrationMode;
import pl.com.pixel.med.dicomReader.DicomTagReader;
import pl.com.pixel.med.dicomReader.DicomTagReadersCache;
import pl.com.pixel.med.dicomReader.dicomData.DicomStream;
import pl.com.pixel.med.utils.lut.VoiLut;

class FileInfoTest {

	@TempDir
	Path dir;

	private final TestDicom d = new TestDicom(EXPLICIT);

	/**
	 * The nanoTime name keeps files written within one test from overwriting one another in the
	 * shared folder.
	 */
	private Path write(TestDicom dicom, byte[]... elements) throws IOException {
		return dicom.write(dir.resolve("f" + System.nanoTime() + ".dcm"), elements);
	}

	private FileInfo read(TestDicom dicom, byte[]... elements) throws IOException {
		return new FileInfo(new DicomTagReader(write(dicom, elements).toString()));
	}

	/** An image of 3 columns and 4 rows with the given bits allocated and pixel representation. */
	private byte[][] image(TestDicom dicom, int bits, int pixelRepresentation, String photometric) {
		// Pixel data is 12 * bits / 8 bytes for the 12 pixels: 12 bytes at 8 bits, 24 at 16 and 48
		// at 32, which the bytesPerFrame asserts expect.
		return new byte[][] {dicom.el(0x00280004, "CS", photometric), dicom.el(0x00280010, "US", new short[] {4}),
				dicom.el(0x00280011, "US", new short[] {3}), dicom.el(0x00280100, "US", new short[] {(short) bits}),
				dicom.el(0x00280103, "US", new short[] {(short) pixelRepresentation}),
				dicom.el(0x7FE00010, "OW", new byte[12 * bits / 8])};
	}

	/**
	 * The extra elements come first and the image elements after them, in one flat list for write.
	 */
	private byte[][] with(byte[][] image, byte[]... elements) {
		return Stream.concat(Stream.of(elements), Stream.of(image)).toArray(byte[][]::new);
	}

	@Test
	void readsTheHeaderInLittleAndBigEndian() throws IOException {
		// Writing the same elements in big endian checks that binary values and intelByteOrder
		// follow the transfer syntax; intelByteOrder is expected only for the little-endian one.
		for (String transferSyntax : new String[] {EXPLICIT, BIG_ENDIAN}) {
			TestDicom dicom = new TestDicom(transferSyntax);
			FileInfo fi = read(dicom, with(image(dicom, 16, 0, "MONOCHROME2"), dicom.el(0x00080060, "CS", "CT"),
					dicom.el(0x00200032, "DS", "1\\2.5\\-3"), dicom.el(0x00200037, "DS", "1\\0\\0\\0\\1\\0"),
					dicom.el(0x00280008, "IS", "2"), dicom.el(0x00280101, "US", new short[] {12}),
					dicom.el(0x00280102, "US", new short[] {11}), dicom.el(0x00281050, "DS", "40\\50"),
					dicom.el(0x00281051, "DS", "400"), dicom.el(0x00281052, "DS", "-1024"),
					dicom.el(0x00281053, "DS", "2"), dicom.el(0x00281054, "LO", "HU")));
			assertEquals(transferSyntax, fi.transferSyntaxUid);
			assertEquals("CT", fi.modality);
			assertEquals(3, fi.width);
			assertEquals(4, fi.height);
			assertEquals(2, fi.numberOfFrames);
			assertEquals(16, fi.bitsAllocated);
			assertEquals(12, fi.bitsStored);
			assertEquals(11, fi.highBit);
			// Of the two values 40\50 only the first, 40, becomes windowCenter.
			assertEquals(40.0, fi.windowCenter);
			assertEquals(400.0, fi.windowWidth);
			assertEquals(-1024.0, fi.rescaleIntercept);
			assertEquals(2.0, fi.rescaleSlope);
			assertEquals("HU", fi.rescaleType);
			assertArrayEquals(new double[] {1, 2.5, -3}, fi.imagePositionPatient);
			assertArrayEquals(new double[] {1, 0, 0, 0, 1, 0}, fi.imageOrientationPatient);
			assertEquals(EXPLICIT.equals(transferSyntax), fi.intelByteOrder);
			assertEquals(FileInfo.GRAY16_UNSIGNED, fi.fileType);
			// 24 bytes is 3 x 4 pixels at 2 bytes each, and the pixel element's declared length
			// agrees.
			assertEquals(24, fi.bytesPerFrame);
			assertEquals(24, fi.getPixelDataElement().getValueLength());
			fi.closeDicomStream();
		}
	}

	@Test
	void readsAFileWithoutOrientationOrPhotometricInterpretation() throws IOException {
		FileInfo fi = read(d, d.el(0x00280010, "US", new short[] {4}), d.el(0x00280011, "US", new short[] {3}));
		// Without 0x00200037 the orientation is flagged incorrect and starts with
		// Double.MAX_VALUE; without a frame count numberOfFrames stays 0.
		assertTrue(fi.isImageOrientationIncorrect());
		assertEquals(Double.MAX_VALUE, fi.imageOrientationPatient[0]);
		assertEquals(0, fi.numberOfFrames);
	}

	@Test
	void typesSigned8And32BitImagesByTheirBits() throws IOException {
		// 32 bits with 0x00280103 set to 1 type as int at 4 bytes per pixel, 3 x 4 x 4 = 48 bytes
		// per frame; 8 such bits stay byte with signed set.
		FileInfo fi = read(d, image(d, 32, 1, "MONOCHROME2"));
		assertEquals("int", fi.getType());
		assertEquals(4, fi.getBytesPerPixel());
		assertEquals(48, fi.bytesPerFrame);
		fi = read(d, image(d, 8, 1, "MONOCHROME2"));
		assertEquals("byte", fi.getType());
		assertTrue(fi.signed);
	}

	@Test
	void choosesThePixelSpacing() throws IOException {
		// With both 0x00280030 and 0x00181164 present, 0x00280030 wins: of 0.5\0.25 the second
		// value becomes the width and the first the height, while the 0x00181164 spacing stays
		// reachable by its mode.
		FileInfo both = read(d, d.el(0x00180088, "DS", "2"), d.el(0x00181164, "DS", "0.7\\0.6"),
				d.el(0x00280030, "DS", "0.5\\0.25"));
		assertEquals(0.25, both.pixelWidth);
		assertEquals(0.5, both.pixelHeight);
		assertEquals("mm", both.unit);
		assertEquals(PixelSpacingCalibrationMode.PIXEL_SPACING, both.initialPixelSpacingMode);
		assertEquals(0.6, both.getPixelSpacing(PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING).pixelWidth);

		// With only 0x00181164 present its values are used and the initial mode records that.
		FileInfo imagerOnly = read(d, d.el(0x00181164, "DS", "0.7\\0.6"));
		assertEquals(0.6, imagerOnly.pixelWidth);
		assertEquals(PixelSpacingCalibrationMode.IMAGER_PIXEL_SPACING, imagerOnly.initialPixelSpacingMode);

		// The top-level 1\1 and the 0.5\0.5 under 0x52009229 lose to the 0.3\0.4 under 0x52009230,
		// whose item also gives 1.5 and, from a further nested sequence, 7. Mixing defined and
		// undefined lengths drives both ways readItems finds where an item ends.
		FileInfo enhanced = read(d, d.el(0x00280030, "DS", "1\\1"), d.seq(0x52009229, "SQ", true, d.item(true,
				d.seq(0x00289110, "SQ", false, d.item(false, d.el(0x00280030, "DS", "0.5\\0.5"))))),
				d.seq(0x52009230, "SQ", false, d.item(false, d.seq(0x00189304, "SQ", false, d.item(false,
						d.el(0x00181120, "DS", "7"))), d.seq(0x00289110, "SQ", true, d.item(true,
						d.el(0x00180050, "DS", "1.5"), d.el(0x00280030, "DS", "0.3\\0.4"))))));
		assertEquals(0.4, enhanced.pixelWidth);
		assertEquals(1.5, enhanced.sliceThickness);
		assertEquals(7.0, enhanced.gantryTilt);

		// A zero spacing falls back to 1 in pixel units, and parsePixelSpacing returns null for a
		// single value.
		FileInfo zero = read(d, d.el(0x00280030, "DS", "0\\0"));
		assertEquals("pixel", zero.unit);
		assertEquals(1.0, zero.pixelWidth);
		assertNull(FileInfo.parsePixelSpacing("0.5"));
	}

	@Test
	void makesAPaletteImageColor8() throws IOException {
		// At 16 bits each little-endian word puts 1 to 4 in its high byte, so both widths must
		// yield the blues 1, 2, 3, 4; each descriptor says 4 entries from 0.
		for (short bits : new short[] {8, 16}) {
			byte[] data = bits == 8 ? new byte[] {1, 2, 3, 4} : new byte[] {0, 1, 0, 2, 0, 3, 0, 4};
			byte[][] palettes = new byte[6][];
			for (int i = 0; i < 3; i++) {
				palettes[i] = d.el(0x00281101 + i, "US", new short[] {4, 0, bits});
				palettes[3 + i] = d.el(0x00281201 + i, "OW", data);
			}
			FileInfo fi = read(d, with(image(d, 8, 0, "PALETTE COLOR"), palettes));
			assertEquals(FileInfo.COLOR8, fi.fileType, "bits " + bits);
			assertEquals(4, fi.lutSize);
			assertArrayEquals(new byte[] {1, 2, 3, 4}, fi.blues);
		}
	}

	@Test
	void readsTheVoiLut() throws IOException {
		// The descriptor is written as SS with -5 in the middle, so firstMappedValue keeps its
		// sign; three 16-bit values make 6 data bytes.
		VoiLut lut = read(d, d.seq(0x00283010, "SQ", false, d.item(true, d.el(0x00283002, "SS", new short[] {3, -5, 16}),
				d.el(0x00283003, "LO", "Ramp"), d.el(0x00283006, "OW", new short[] {10, 20, 30})))).getVoiLut();
		assertEquals("Ramp", lut.name);
		assertEquals(6, lut.lutData.length);
		assertEquals(3, lut.numberOfEntries);
		assertEquals(-5, lut.firstMappedValue);
		assertEquals(16, lut.bitsPerEntry);
	}

	@Test
	void readsTheKeyObject() throws IOException {
		TestDicom dicom = new TestDicom(IMPLICIT);
		// Series 1.1 has three items, and the middle one holds no 0x00081155, so only 1.1.1 and
		// 1.1.2 are listed, in file order.
		KeyObject keyObject = read(dicom, dicom.seq(0x0040A043, "SQ", true, dicom.item(false,
				dicom.el(0x00080100, "SH", "113000"), dicom.el(0x00080102, "SH", "DCM"),
				dicom.el(0x00080104, "LO", "Of Interest"))), dicom.seq(0x0040A375, "SQ", false, dicom.item(false,
				dicom.el(0x0020000D, "UI", "1"), dicom.seq(0x00081115, "SQ", true,
						dicom.item(true, dicom.el(0x0020000E, "UI", "1.1"), dicom.seq(0x00081199, "SQ", false,
								dicom.item(false, dicom.el(0x00081155, "UI", "1.1.1")),
								dicom.item(false, dicom.el(0x00081150, "UI", "1.2.840.10008.5.1.4.1.1.2")),
								dicom.item(true, dicom.el(0x00081155, "UI", "1.1.2")))),
						dicom.item(false, dicom.el(0x0020000E, "UI", "1.2"), dicom.seq(0x00081199, "SQ", true,
								dicom.item(false, dicom.el(0x00081155, "UI", "1.2.1")))))))).getKeyObject();
		assertEquals("113000", keyObject.codeValue);
		assertEquals("DCM", keyObject.codingSchemeDesignator);
		assertEquals("Of Interest", keyObject.codeMeaning);
		// Map equality ignores insertion order, so this compares series content, while each list's
		// order is still checked.
		assertEquals(Map.of("1.1", List.of("1.1.1", "1.1.2"), "1.2", List.of("1.2.1")),
				keyObject.referencedSopInstanceUids);
	}

	@Test
	void appliesTheColourAndPhotometricRules() throws IOException {
		// Each case is the photometric text, the value of 0x00280006 and the expected file type; 1
		// selects the planar variant.
		Object[][] cases = {{"RGB", 0, FileInfo.RGB}, {"RGB", 1, FileInfo.RGB_PLANAR},
				{"YBR_FULL", 0, FileInfo.YBR_FULL}, {"YBR_FULL", 1, FileInfo.YBR_FULL_PLANAR},
				{"YBR_FULL_422", 0, FileInfo.YBR_FULL_422}};
		for (Object[] c : cases) {
			FileInfo fi = read(d, with(image(d, 8, 0, (String) c[0]), d.el(0x00280002, "US", new short[] {3}),
					d.el(0x00280006, "US", new short[] {((Integer) c[1]).shortValue()})));
			assertEquals(c[2], fi.fileType, c[0] + " " + c[1]);
			assertTrue(fi.isColorImage());
		}
		// YBR_FULL_422 with 0x00280006 set to 1 is refused with an IOException when FileInfo is
		// built.
		Path planar422 = write(d, with(image(d, 8, 0, "YBR_FULL_422"), d.el(0x00280002, "US", new short[] {3}),
				d.el(0x00280006, "US", new short[] {1})));
		assertThrows(IOException.class, () -> new FileInfo(new DicomTagReader(planar422.toString())));

		FileInfo monochrome1 = read(d, image(d, 16, 0, "MONOCHROME1"));
		assertTrue(monochrome1.whiteIsZero);
		assertFalse(monochrome1.isColorImage());
		// resetWhiteIsZero recomputes the flag from photoInterpretation, so changing the text to
		// MONOCHROME2 clears it.
		monochrome1.photoInterpretation = "MONOCHROME2";
		monochrome1.resetWhiteIsZero();
		assertFalse(monochrome1.whiteIsZero);
	}

	@Test
	void describesTheFile() throws IOException {
		FileInfo fi = read(d, image(d, 8, 0, "MONOCHROME2"));
		// The dir part is the absolute temp folder ending with a separator.
		assertTrue(fi.toString().startsWith("name=" + fi.getFileName() + ", dir=" + dir.toAbsolutePath() + "/, "));
		assertTrue(fi.toString().contains("width=3, height=4, nImages=1, type=byte,"));
		assertEquals(1, fi.getBytesPerPixel());
		// The row follows getImagePixelAttributesHeader: width 3, height 4, frames 1, then 1, 8, 0
		// and the photometric text.
		assertEquals("\t3\t4\t1\t1\t8\t0\tMONOCHROME2", fi.getImagePixelAttributesInformation());
		assertTrue(FileInfo.getImagePixelAttributesHeader().startsWith("\twidth\theight\tframes"));
		assertEquals(12, FileInfo.calculateBytesPerFrame(fi));

		// A FileInfo built without a reader reports byte, Untitled and no compression.
		FileInfo empty = new FileInfo();
		assertEquals("byte", empty.getType());
		assertEquals("Untitled", empty.getFileName());
		assertEquals(FileInfo.COMPRESSION_NONE, empty.compression);
	}

	@Test
	void copiesWithItsOwnOrientationAndPosition() throws Exception {
		FileInfo fi = read(d, d.el(0x00200032, "DS", "1\\2\\3"), d.el(0x00200037, "DS", "1\\0\\0\\0\\1\\0"));
		// The copy must own its orientation and position arrays and point, so writing 9 into it
		// leaves the original at 1.
		FileInfo copy = fi.cloneObject();
		copy.imageOrientationPatient[0] = 9;
		copy.imagePositionPatient[0] = 9;
		copy.imagePositionPatientP.x = 9;
		assertEquals(1.0, fi.imageOrientationPatient[0]);
		assertEquals(1.0, fi.imagePositionPatient[0]);
		assertEquals(1.0, fi.imagePositionPatientP.x);
	}

	@Test
	void holdsOrClosesTheFileStreams() throws IOException {
		// toRealPath resolves links so the path matches the targets read from /proc/self/fd.
		Path file = write(d, image(d, 8, 0, "MONOCHROME2")).toRealPath();
		DicomTagReader tagReader = new DicomTagReader(file.toString());
		// Closing only the reader's stream leaves the file open, so FileInfo holds a stream of its
		// own; closing that one releases the file.
		FileInfo held = new FileInfo(tagReader);
		tagReader.closeDicomStream();
		assertTrue(isOpen(file));
		held.closeDicomStream();
		assertFalse(isOpen(file));
		try {
			// With dontHoldFileStream set no descriptor stays open after FileInfo is built, even
			// though this reader is never closed.
			DicomStream.setDontHoldFileStream(true);
			new FileInfo(new DicomTagReader(file.toString()));
			assertFalse(isOpen(file));
			// With the cache switch also on, FileInfo's stream opens on first use: reading bytes
			// 128 to 131 reopens the file and finds DICM.
			DicomTagReadersCache.setUseDicomTagReadersCache(true);
			FileInfo cached = new FileInfo(new DicomTagReader(file.toString()));
			assertEquals("DICM", new String(cached.getDicomStream().read(128, 4)));
			cached.closeDicomStream();
		} finally {
			// Both switches are static, so finally resets them to keep later tests unaffected.
			DicomStream.setDontHoldFileStream(false);
			DicomTagReadersCache.setUseDicomTagReadersCache(false);
		}
	}

	/**
	 * Lists this process's open descriptors under /proc/self/fd, which exists on Linux, and looks
	 * for one linking to the file; a descriptor that cannot be read counts as no match.
	 */
	private static boolean isOpen(Path file) throws IOException {
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			return descriptors.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(file);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}
}
