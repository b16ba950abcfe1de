package ru.galrivex.retrascope.engine.cgaa.transformer.efsm;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.cfg.CfgDefaultVisitor;
import ru.galrivex.retrascope.model.cfg.CfgModelNode;
import ru.galrivex.retrascope.model.cfg.Module;

/**
 * Represents visitor for CFG with mapping functionality.
 */
class MapCfgVisitor extends CfgDefaultVisitor {
	/**
	 * Keys are nodes of the input graph. Each value lists the nodes that replace the key: one node
	 * in most cases, or a whole sub-graph for a split switch.
	 */
	private Map<CfgModelNode, List<CfgModelNode>> oldNewMap;
	private Map<Module, Set<NodeVariable>> clockMap;
	/**
	 * Read by subclasses to decide which conditions depend on state variables of a module.
	 */
	private Map<Module, Set<NodeVariable>> stateMap;

	/**
	 * Sets old-new node mapping.
	 * @param map is an old-new node mapping.
	 */
	public void setOldNewMap(Map<CfgModelNode, List<CfgModelNode>> map) {
		// Setters reject null. Getters return null until the matching setter has run.
		InvariantChecks.checkNotNull(map);
		this.oldNewMap = map;
	}

	/**
	 * Provides old-new node mapping.
	 * @return an old-new node mapping.
	 */
	public Map<CfgModelNode, List<CfgModelNode>> getOldNewMap() {
		return oldNewMap;
	}

	/**
	 * Sets mapping between modules and clock variables of their processes.
	 * @param map is a mapping between modules and clock variables of their processes.
	 */
	public void setClockMap(Map<Module, Set<NodeVariable>> map) {
		InvariantChecks.checkNotNull(map);
		this.clockMap = map;
	}

	/**
	 * Provides mapping between modules and clock variables of their processes.
	 * @return a mapping between modules and clock variables of their processes.
	 */
	public Map<Module, Set<NodeVariable>> getClockMap() {
		return clockMap;
	}

	/**
	 * Sets mapping between modules and state variables used in them.
	 * @param map is a mapping between modules and state variables used in them.
	 */
	public void setStateMap(Map<Module, Set<NodeVariable>> map) {
		InvariantChecks.checkNotNull(map);
		this.stateMap = map;
	}

	/**
	 * Provides mapping between modules and state variables used in them.
	 * @return mapping between modules and state variables used in them.
	 */
	public Map<Module, Set<NodeVariable>> getStateMap() {
		return stateMap;
	}
}
