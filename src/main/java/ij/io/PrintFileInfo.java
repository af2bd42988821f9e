/*
 * Runs FileInfo over each path given on the command line and prints what it read: its description,
 * one row of pixel attributes under its header, pixel spacing, colour, the VOI LUT name and the
 * key object's referenced instances by series. Log4j gets its basic console setup first. A file
 * that cannot be read prints its path and the exception, and the loop goes on.
 */
package ij.io;

import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

import pl.com.pixel.med.dicomReader.DicomTagReader;

/**
 * Example: prints what FileInfo reads from each DICOM file named on the command line, and the
 * error of a file that cannot be read.
 */
public class PrintFileInfo {

	public static void main(String[] args) {
		BasicConfigurator.configure();
		for (String path : args) {
			try {
				DicomTagReader tagReader = new DicomTagReader(path);
				FileInfo fi = new FileInfo(tagReader);
				System.out.println(fi);
				System.out.println(FileInfo.getImagePixelAttributesHeader());
				System.out.println(fi.getImagePixelAttributesInformation() + "\t\t" + fi.getFileName());
				System.out.println("pixel spacing: " + fi.pixelWidth + " x " + fi.pixelHeight + " " + fi.unit);
				System.out.println("colour image: " + fi.isColorImage());
				if (fi.getVoiLut() != null) {
					System.out.println("VOI LUT: " + fi.getVoiLut().name);
				}
				if (fi.getKeyObject() != null) {
					System.out.println("key object: " + fi.getKeyObject().codeMeaning);
					for (Map.Entry<String, List<String>> series : fi.getKeyObject().referencedSopInstanceUids.entrySet()) {
						System.out.println("  series " + series.getKey() + ": " + series.getValue());
					}
				}
				// Both streams are closed, since closing only the reader's one leaves the file
				// open through the FileInfo's own stream.
				tagReader.closeDicomStream();
				fi.closeDicomStream();
			} catch (Exception e) {
				System.out.println(path + ": " + e);
			}
		}
	}
}
