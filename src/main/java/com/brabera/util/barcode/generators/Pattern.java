package com.brabera.util.barcode.generators;

import com.brabera.util.dataStructures.BitBuffer;

/**
 * The modules of one symbol character, bar = 1 and space = 0.
 */
public interface Pattern {
	void addTo(BitBuffer buf);
}
