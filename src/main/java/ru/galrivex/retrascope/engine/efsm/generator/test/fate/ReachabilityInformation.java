package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulationSnapshot;
import ru.galrivex.retrascope.result.test.Sequence;

/**
 * Where a transition was traversed: the vector of the sequence that took it, and the simulator
 * before and after. The sequence may grow later; only its first vectorNumber + 1 vectors count.
 */
final class ReachabilityInformation {
	final Sequence sequence;
	final int vectorNumber;
	final EfsmSimulationSnapshot sourceStateSnapshot;
	final EfsmSimulationSnapshot destinationStateSnapshot;

	ReachabilityInformation(Sequence sequence, int vectorNumber,
			EfsmSimulationSnapshot sourceStateSnapshot, EfsmSimulationSnapshot destinationStateSnapshot) {
		this.sequence = sequence;
		this.vectorNumber = vectorNumber;
		this.sourceStateSnapshot = sourceStateSnapshot;
		this.destinationStateSnapshot = destinationStateSnapshot;
	}
}
