package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;

/**
 * Finds the transitions that define the variables a guard reads. A transition defines a variable
 * when its action assigns it.
 */
final class EfsmAnalyser
{
    private final Efsm efsm;

    EfsmAnalyser(Efsm efsm)
    {
        this.efsm = efsm;
    }

    /**
     * For each transition d defining a variable that the target's guard reads: d followed by the
     * shortest path from its destination to the target's source.
     */
    Collection<List<EfsmTransition>> getDefinitionPaths(EfsmTransition target)
    {
        List<List<EfsmTransition>> paths = new ArrayList<List<EfsmTransition>>();
        for(EfsmTransition definition: getDefinitions(target))
            paths.add(withShortestPath(definition, target));
        return paths;
    }

    /**
     * For each such d that lies on a cycle: the loop of d followed by the shortest path from its
     * destination back to its source.
     */
    Collection<Set<List<EfsmTransition>>> getLoopDefinitionPaths(EfsmTransition target)
    {
        List<Set<List<EfsmTransition>>> loops = new ArrayList<Set<List<EfsmTransition>>>();
        for(EfsmTransition definition: getDefinitions(target))
            if(efsm.isReachable(definition.getDestinationState(), definition.getSourceState()))
                loops.add(Collections.singleton(withShortestPath(definition, definition)));
        return loops;
    }

    private List<EfsmTransition> getDefinitions(EfsmTransition target)
    {
        Collection<NodeVariable> used = ExprUtils.getVariables(target.getGuardedAction().getGuard().toNode());
        List<EfsmTransition> definitions = new ArrayList<EfsmTransition>();
        for(EfsmTransition transition: efsm.getTransitions())
            for(Assignment assignment: transition.getGuardedAction().getAction().getAssignments())
                if(used.contains(assignment.getTarget().getVariable()))
                {
                    definitions.add(transition);
                    break;
                }
        return definitions;
    }

    private List<EfsmTransition> withShortestPath(EfsmTransition first, EfsmTransition next)
    {
        List<EfsmTransition> path = new ArrayList<EfsmTransition>();
        path.add(first);
        path.addAll(efsm.getShortestPath(first.getDestinationState(), next.getSourceState(),
                Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT));
        return path;
    }
}
