/*
 * Checks that DicomTagReader, opened on a file path, reads element values, nested sequences and
 * encapsulated pixel data, and refuses input that is not DICOM. Each test builds a file with the
 * TestDicom helper in a JUnit temporary directory. It then opens a reader on that path, queries
 * elements by tag and closes the reader's stream.
 */
package pl.com.pixel.med.dicomReader;

import static ij.io.TestDicom.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ij.io.TestDicom;
import pl.com.pixel.med.dicomReader.dicomData.DicomDataSet;

class DicomTagReaderTest {

	/**
	 * JUnit injects a temporary directory here and deletes it after the test.
	 */
	@TempDir
	Path dir;

	@Test
	void readsEachTransferSyntaxAndGivesDefaultsForAbsentElements() throws IOException {
		// With null, the test expects no transfer syntax value back, and it expects little-endian
		// reading as in every case but BIG_ENDIAN.
		for (String transferSyntax : new String[] {IMPLICIT, EXPLICIT, BIG_ENDIAN, null}) {
			TestDicom d = new TestDicom(transferSyntax);
			// The file holds Patient's Name, Rows, a two-valued Window Center and eight bytes of
			// Pixel Data. The same path is rewritten on every pass.
			DicomTagReader reader = new DicomTagReader(d.write(dir.resolve("a.dcm"), d.el(0x00100010, "PN", "Doe"),
					d.el(0x00280010, "US", new short[] {4}), d.el(0x00281050, "DS", "40\\400"),
					d.el(0x7FE00010, "OW", new byte[8])).toString());
			// The transfer syntax is passed as the failure message, so a failing pass can be
			// identified.
			assertEquals(transferSyntax, reader.getStringValueForElement(0x00020010), transferSyntax);
			assertEquals("Doe", reader.getStringValueForElement(0x00100010));
			assertEquals(4, reader.getIntValueForElement(0x00280010, 0));
			// The double getter returns only the first value, 40 of "40\400", while the string
			// getter below returns the whole stored text.
			assertEquals(40.0, reader.getDoubleValueForElement(0x00281050, null));
			assertEquals("40\\400", reader.getStringValueForElement(0x00281050));
			assertEquals(!BIG_ENDIAN.equals(transferSyntax), reader.getDicomStream().isLittleEndian());
			assertTrue(reader.isDicomImageFile());

			// None of the tags from here on are written, so each lookup gets null or the default
			// it was given.
			assertNull(reader.findElement(0x00080060));
			assertNull(reader.getStringValueForElement(0x00080060));
			assertEquals("xx", reader.getStringValueForElement(0x00080060, "xx"));
			assertEquals(7, reader.getIntValueForElement(0x00280011, 7));
			assertNull(reader.getDoubleValueForElement(0x00281051, null));
			assertNull(reader.getSubDatasetFromElement(0x52009229, true));
			// Closes the stream before the next pass writes the same path.
			reader.closeDicomStream();
		}
	}

	@Test
	void readsSequencesAndItemsOfDefinedAndUndefinedLength() throws IOException {
		for (String transferSyntax : new String[] {IMPLICIT, EXPLICIT}) {
			TestDicom d = new TestDicom(transferSyntax);
			// The outer sequence has two items. The first holds an element and a nested two-item
			// sequence, and an element follows the outer sequence.
			DicomTagReader reader = new DicomTagReader(d.write(dir.resolve("s.dcm"),
					d.seq(0x00400275, "SQ", true,
							d.item(false, d.el(0x0020000E, "UI", "1.2"), d.seq(0x00081199, "SQ", false,
									d.item(true, d.el(0x00081155, "UI", "1.2.3")),
									d.item(false, d.el(0x00081155, "UI", "1.2.4")))),
							d.item(true, d.el(0x0020000E, "UI", "1.3"))),
					d.el(0x00400280, "ST", "after")).toString());
			DicomDataSet items = reader.getSubDatasetFromElement(0x00400275, true);
			assertEquals(2, items.getNumberOfDataElements(), transferSyntax);
			assertEquals("1.3", items.getDataElement(1).getSubDataSet().getStringValueForElement(0x0020000E));
			// The nested sequence sits only inside an item, so it is found only when the flag is
			// true.
			assertNull(reader.getSubDatasetFromElement(0x00081199, false));
			DicomDataSet nested = reader.getSubDatasetFromElement(0x00081199, true);
			assertEquals(2, nested.getNumberOfDataElements());
			assertEquals("1.2.4", nested.getDataElement(1).getSubDataSet().getStringValueForElement(0x00081155));
			// This element comes after all the sequence data, so reading it shows parsing resumed
			// at the right offset.
			assertEquals("after", reader.getStringValueForElement(0x00400280));
			reader.closeDicomStream();
		}
	}

	@Test
	void readsEncapsulatedPixelDataAndTheElementsAfterIt() throws IOException {
		TestDicom d = new TestDicom(EXPLICIT);
		// Pixel data is written as items, an empty first item followed by one four-byte fragment.
		DicomTagReader reader = new DicomTagReader(d.write(dir.resolve("e.dcm"), d.seq(0x7FE00010, "OB", true,
				d.item(false), d.item(false, new byte[] {1, 2, 3, 4})), d.el(0x7FE10010, "LO", "after")).toString());
		assertTrue(reader.isDicomImageFile());
		// The value length is negative when the length is undefined.
		assertTrue(reader.findElement(0x7FE00010).getValueLength() < 0);
		DicomDataSet fragments = reader.getSubDatasetFromElement(0x7FE00010, false);
		// Index 1 is the fragment after the empty first item.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, fragments.getDataElement(1).getBytes());
		assertEquals("after", reader.getStringValueForElement(0x7FE10010));
		reader.closeDicomStream();
	}

	@Test
	void refusesAFileThatIsNotDicom() throws IOException {
		Path text = Files.writeString(dir.resolve("t.txt"), "hello, this is no DICOM file");
		assertTrue(assertThrows(IOException.class, () -> new DicomTagReader(text.toString())).getMessage()
				.contains("Not a DICOM file"));
		TestDicom d = new TestDicom(EXPLICIT);
		byte[] element = d.el(0x00100010, "PN", "Doe");
		// Cutting two bytes leaves the value shorter than its declared length, and the constructor
		// must fail.
		Path truncated = d.write(dir.resolve("c.dcm"), java.util.Arrays.copyOf(element, element.length - 2));
		assertThrows(IOException.class, () -> new DicomTagReader(truncated.toString()));
	}
}
