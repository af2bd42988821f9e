package pl.com.pixel.med.utils.coords;

public class Point3DDouble {

	public double x;

	public double y;

	public double z;

	/** Takes the first three values of the array. */
	public Point3DDouble(double[] xyz) {
		x = xyz[0];
		y = xyz[1];
		z = xyz[2];
	}

	public Point3DDouble copy() {
		return new Point3DDouble(new double[] {x, y, z});
	}
}
