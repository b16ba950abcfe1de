/*
 * Static helper telling whether a collection holds exactly one element.
 */
package ru.galrivex.retrascope.engine.cgaa.transformer.efsm;

import java.util.Collection;

final class CgaaEfsmTransformerUtils {
	private CgaaEfsmTransformerUtils() {}

	static boolean containsSingleObject(Collection<?> collection) {
		return collection.size() == 1;
	}
}
