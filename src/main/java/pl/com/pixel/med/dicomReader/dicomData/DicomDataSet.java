package pl.com.pixel.med.dicomReader.dicomData;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of a file, an item or a sequence, in file order. A sequence's data set holds its
 * items as elements with the tag 0xFFFEE000.
 */
public class DicomDataSet {

	private final List<DicomDataElement> elements = new ArrayList<>();

	public void addDataElement(DicomDataElement element) {
		elements.add(element);
	}

	public int getNumberOfDataElements() {
		return elements.size();
	}

	public DicomDataElement getDataElement(int index) {
		return elements.get(index);
	}

	/** The first element of this data set with the tag, or null. */
	public DicomDataElement findElement(int tag) {
		for (DicomDataElement element : elements) {
			if (element.getTag() == tag) {
				return element;
			}
		}
		return null;
	}

	public String getStringValueForElement(int tag) {
		return getStringValueForElement(tag, null);
	}

	public String getStringValueForElement(int tag, String defaultValue) {
		DicomDataElement element = findElement(tag);
		String value = element == null ? null : element.getStringValue();
		return value == null ? defaultValue : value;
	}

	public Double getDoubleValueForElement(int tag, Double defaultValue) {
		DicomDataElement element = findElement(tag);
		Double value = element == null ? null : element.getDoubleValue();
		return value == null ? defaultValue : value;
	}

	/**
	 * The data set held by the element with the tag. When this data set lacks the tag and
	 * searchSubDataSets is true, the sub data sets of its elements are searched in file order,
	 * depth first. Null when none is found.
	 */
	public DicomDataSet getSubDatasetFromElement(int tag, boolean searchSubDataSets) {
		DicomDataElement element = findElement(tag);
		if (element != null) {
			return element.getSubDataSet();
		}
		for (int i = 0; searchSubDataSets && i < elements.size(); i++) {
			DicomDataSet subDataSet = elements.get(i).getSubDataSet();
			DicomDataSet found = subDataSet == null ? null : subDataSet.getSubDatasetFromElement(tag, true);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
