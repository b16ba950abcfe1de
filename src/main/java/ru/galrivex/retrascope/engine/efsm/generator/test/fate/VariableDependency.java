package ru.galrivex.retrascope.engine.efsm.generator.test.fate;

import ru.galrivex.fortress.expression.NodeVariable;

/**
 * An edge of the control dependency graph: the source transition assigns the variable that the
 * guard of the destination transition reads.
 */
final class VariableDependency {
	private final NodeVariable variable;

	VariableDependency(NodeVariable variable) {
		this.variable = variable;
	}

	NodeVariable getVariable() {
		return variable;
	}

	@Override
	public String toString() {
		return variable.getName();
	}
}
