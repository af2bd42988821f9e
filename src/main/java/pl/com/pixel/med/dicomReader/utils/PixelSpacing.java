package pl.com.pixel.med.dicomReader.utils;

/** The size of a pixel; DICOM gives it in mm. */
public class PixelSpacing {

	public double pixelWidth;

	public double pixelHeight;

	public String unit = "mm";

	public PixelSpacing(double pixelWidth, double pixelHeight) {
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
	}
}
