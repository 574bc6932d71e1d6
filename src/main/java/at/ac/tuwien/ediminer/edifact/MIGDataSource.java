package at.ac.tuwien.ediminer.edifact;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A partner's message implementation guideline on top of the release it is based upon. The
 * guideline file is kept, and every lookup is answered by the release.
 */
public class MIGDataSource extends DataSource {

	protected File mig;
	protected DataSource basedUpon;

	public MIGDataSource(File mig, DataSource basedUpon, boolean useBasedUpon) {
		this.mig = mig;
		this.basedUpon = basedUpon;
	}

	@Override
	public Hashtable<String,String[]> getCodeSets() {
		return basedUpon.getCodeSets();
	}

	@Override
	public String[] getCodes(String dataElementCode) {
		return basedUpon.getCodes(dataElementCode);
	}

	@Override
	public Vector<DataElement_Spec> getDataElements(String compositeIdentifier) {
		return basedUpon.getDataElements(compositeIdentifier);
	}

	@Override
	public Vector<DataElement_Spec> getDataElementsFromSegment(String segmentCode) {
		return basedUpon.getDataElementsFromSegment(segmentCode);
	}

	@Override
	public String getCodeMeaning(String dataElementCode, String code) {
		return basedUpon.getCodeMeaning(dataElementCode, code);
	}
}
