/*
 * Engine that reads a loop limit and builds a directed generator over the first EFSM of the input
 * model, starting from an empty set of transition paths. Each iterator the generator yields
 * becomes one sequence of the test, until the generator returns null. The number of sequences and
 * the generator's total coverage are then logged at INFO level.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.basis.Parameter;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Test;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.util.Log;

/**
 * Generates a test for the model's first EFSM with the directed generator, until it has no more
 * sequences.
 */
public final class DirectedTestGenerator extends Engine
{
    public static final String ENGINE_ID = "efsm-directed-test-generator";

    public static final Parameter LOOP_LIMIT = new Parameter("directed-loop-limit", true,
            "Maximum number of loop iterations (default 3)");

    public DirectedTestGenerator()
    {
        super(ENGINE_ID, EfsmModel.TYPE, EntityType.get(Test.ENTITY_TYPE_ID));
        addParameter(LOOP_LIMIT);
    }

    @Override
    public Test start(Map<EntityType, Entity> inputs)
    {
        // The value is parsed as a decimal int, and 3 is used when the parameter is absent; a
        // non-numeric value throws NumberFormatException.
        int loopLimit = Integer.parseInt(parseArguments(inputs).getValue(LOOP_LIMIT, "3"));
        // Only the first EFSM is used, and a model with no EFSMs makes get(0) throw.
        Efsm efsm = ((EfsmModel) inputs.get(EfsmModel.TYPE)).getEfsms().get(0);
        DirectedGenerator generator = new DirectedGenerator(efsm, new HashSet<List<EfsmTransition>>(), loopLimit);
        Test test = new Test();

        for(Iterator<Vector> vectors = generator.getNextSequenceIterator(); vectors != null; vectors = generator.getNextSequenceIterator())
        {
            Sequence sequence = new Sequence();
            vectors.forEachRemaining(sequence::addVector);
            test.addSequence(sequence);
        }

        Log.getLogger(getClass()).log(Level.INFO, ENGINE_ID + " on " + efsm.getName() + ": "
                + test.getSequences().size() + " sequences; " + generator.getTotalCoverage());
        return test;
    }
}
