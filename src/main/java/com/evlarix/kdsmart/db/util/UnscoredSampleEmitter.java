package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Sample;

/**
 * Told by the trial export about each exported sample that has not been scored, for example to
 * list what is still to be measured. Scored samples are not passed.
 */
public interface UnscoredSampleEmitter {

	public void emitUnscoredSample(Sample sample);

}
