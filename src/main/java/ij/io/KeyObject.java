package ij.io;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A key object selection document: its concept name code and the instances it references. */
public class KeyObject {

	public final String codeValue;

	public final String codingSchemeDesignator;

	public final String codeMeaning;

	/** The referenced SOP instance UIDs of each series, in file order. */
	public final Map<String, List<String>> referencedSopInstanceUids = new LinkedHashMap<>();

	public KeyObject(String codeValue, String codingSchemeDesignator, String codeMeaning) {
		this.codeValue = codeValue;
		this.codingSchemeDesignator = codingSchemeDesignator;
		this.codeMeaning = codeMeaning;
	}

	public void addReferencedSopInstanceUid(String seriesInstanceUid, String sopInstanceUid) {
		referencedSopInstanceUids.computeIfAbsent(seriesInstanceUid, uid -> new ArrayList<>()).add(sopInstanceUid);
	}
}
