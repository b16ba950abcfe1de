/*
 * Engine building one test for the first EFSM of the input model in two phases that share the
 * random generator's reachability information. First it draws a fixed number of sequences of a
 * fixed length from the random FATE generator. Then a directed generator, chosen by name, supplies
 * further sequences until it returns null. The sequence count and the directed generator's total
 * coverage are logged at INFO level.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import ru.galrivex.retrascope.basis.Arguments;
import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.util.Log;

/**
 * Generates a test for the model's first EFSM: random FATE sequences first, then directed
 * sequences (FATE or FATE+) from what the random ones reached, until the directed generator has
 * no more.
 */
public final class FateTestGenerator extends Engine {
	public static final String ENGINE_ID = "efsm-fate-test-generator";

	public static final Parameter SEQUENCES = new Parameter("fate-sequences", true,
			"Number of random sequences (default 5)");
	public static final Parameter LENGTH = new Parameter("fate-length", true,
			"Number of vectors of a random sequence (default 10)");
	public static final Parameter LOOP_LIMIT = new Parameter("fate-loop-limit", true,
			"Maximum number of loop iterations of the directed generation (default 3)");
	public static final Parameter DIRECTED = new Parameter("fate-directed", true,
			"Directed generation: fate (default) or fate-plus");

	public FateTestGenerator() {
		super(ENGINE_ID, EfsmModel.TYPE, EntityType.get(Test.ENTITY_TYPE_ID));
		addParameter(SEQUENCES);
		addParameter(LENGTH);
		addParameter(LOOP_LIMIT);
		addParameter(DIRECTED);
	}

	@Override
	public Test start(Map<EntityType, Entity> inputs) {
		final Arguments arguments = parseArguments(inputs);
		// The numeric parameters are parsed as decimal ints with defaults 5, 10 and 3; a
		// non-numeric value throws NumberFormatException.
		final int sequences = Integer.parseInt(arguments.getValue(SEQUENCES, "5"));
		final int length = Integer.parseInt(arguments.getValue(LENGTH, "10"));
		final int loopLimit = Integer.parseInt(arguments.getValue(LOOP_LIMIT, "3"));
		final String directed = arguments.getValue(DIRECTED, "fate");

		final Efsm efsm = ((EfsmModel) inputs.get(EfsmModel.TYPE)).getEfsms().get(0);
		final RandomFateGenerator randomGenerator = new RandomFateGenerator(efsm);
		final Test test = new Test();
		// With the defaults this adds 5 sequences of 10 vectors, 50 vectors in all; a count of
		// zero adds no sequences, and a length of zero adds empty ones.
		for (int i = 0; i < sequences; i++) {
			final Iterator<Vector> vectors = randomGenerator.getNextSequenceIterator();
			final Sequence sequence = new Sequence();
			for (int j = 0; j < length; j++) {
				// Exactly length vectors are taken with next, so each random iterator must supply
				// at least that many.
				sequence.addVector(vectors.next());
			}
			test.addSequence(sequence);
		}

		// The directed generator is built only after the random phase, so it receives the
		// reachability information as it stands once every random sequence has been drawn.
		final AtomicTestGenerator directedGenerator;
		if (directed.equals("fate")) {
			directedGenerator = new DirectedFateGenerator(efsm, loopLimit, randomGenerator.getReachabilityInformation());
		} else if (directed.equals("fate-plus")) {
			directedGenerator = new DirectedFatePlusGenerator(efsm, loopLimit, randomGenerator.getReachabilityInformation());
		} else {
			// The name match is exact and case-sensitive, so any other value, FATE included, stops
			// the engine before directed generation.
			throw new IllegalArgumentException("Unknown directed generation: " + directed + "; use fate or fate-plus");
		}
		for (Iterator<Vector> vectors = directedGenerator.getNextSequenceIterator(); vectors != null;
				vectors = directedGenerator.getNextSequenceIterator()) {
			final Sequence sequence = new Sequence();
			vectors.forEachRemaining(sequence::addVector);
			test.addSequence(sequence);
		}
		Log.getLogger(getClass()).log(Level.INFO, ENGINE_ID + " on " + efsm.getName() + ": "
				+ test.getSequences().size() + " sequences; " + directedGenerator.getTotalCoverage());
		return test;
	}
}
