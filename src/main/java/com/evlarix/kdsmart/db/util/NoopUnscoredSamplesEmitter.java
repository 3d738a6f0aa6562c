package com.evlarix.kdsmart.db.util;

import com.evlarix.kdsmart.db.entities.Sample;

/**
 * Ignores unscored samples; used when the caller of the export gives no emitter.
 */
public class NoopUnscoredSamplesEmitter implements UnscoredSampleEmitter {

	@Override
	public void emitUnscoredSample(Sample sample) {
	}
}
