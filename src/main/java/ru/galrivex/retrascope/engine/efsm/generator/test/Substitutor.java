package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.model.basis.Assignment;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;

/**
 * Builds path constraints. The inputs read at step k of a path are named name@k; inner variables
 * keep their names and stand for their values at the start of the path.
 */
public final class Substitutor
{
    private static final String ANNOTATION = "@";

    private final Efsm efsm;

    public Substitutor(Efsm efsm)
    {
        this.efsm = efsm;
    }

    /**
     * The weakest precondition of the path: from the last step back, the constraint is the step's
     * guard with annotated inputs and the later constraint with each inner variable replaced by
     * its value after the step's action.
     */
    public Node backtrack(List<EfsmTransition> path)
    {
        Node constraint = NodeValue.newBoolean(true);
        for(int step = path.size() - 1; step >= 0; step--)
        {
            GuardedAction guardedAction = path.get(step).getGuardedAction();
            Map<NodeVariable, Node> after = new LinkedHashMap<NodeVariable, Node>();
            for(Assignment assignment: guardedAction.getAction().getAssignments())
            {
                if(assignment.getTarget().isRanged())
                    throw new UnsupportedOperationException("Ranged assignments are not supported: " + assignment);
                after.put(assignment.getTarget().getVariable(), substitute(annotate(assignment.getValue(), step), after));
            }
            Node guard = annotate(guardedAction.getGuard().toNode(), step);
            constraint = step == path.size() - 1 ? guard : ExprUtils.getConjunction(guard, substitute(constraint, after));
        }
        return constraint;
    }

    private Node annotate(Node expression, int step)
    {
        List<NodeBinding.BoundVariable> bindings = new ArrayList<NodeBinding.BoundVariable>();
        for(NodeVariable variable: ExprUtils.getVariables(expression))
            if(efsm.containsInput(variable.getName()))
                bindings.add(NodeBinding.bindVariable(variable,
                        new NodeVariable(variable.getName() + ANNOTATION + step, variable.getDataType())));
        return Transformer.substituteAllBindings(new NodeBinding(expression, bindings));
    }

    private static Node substitute(Node expression, Map<NodeVariable, Node> values)
    {
        List<NodeBinding.BoundVariable> bindings = new ArrayList<NodeBinding.BoundVariable>();
        for(Map.Entry<NodeVariable, Node> value: values.entrySet())
            bindings.add(NodeBinding.bindVariable(value.getKey(), value.getValue()));
        return Transformer.substituteAllBindings(new NodeBinding(expression, bindings));
    }

    /**
     * Strips the step annotation; a plain name passes unchanged.
     */
    public static String deannotateName(String name)
    {
        int index = name.lastIndexOf(ANNOTATION);
        return index > 0 && name.substring(index + 1).matches("\\d+") ? name.substring(0, index) : name;
    }

    /**
     * The values of annotated variables by step, then by plain name; plain variables are left out.
     */
    public static Map<Integer, Map<String, Data>> deannotateInputs(Collection<Variable> variables)
    {
        Map<Integer, Map<String, Data>> inputs = new TreeMap<Integer, Map<String, Data>>();
        for(Variable variable: variables)
        {
            String name = deannotateName(variable.getName());
            if(!name.equals(variable.getName()))
            {
                int step = Integer.parseInt(variable.getName().substring(name.length() + ANNOTATION.length()));
                inputs.computeIfAbsent(step, k -> new LinkedHashMap<String, Data>()).put(name, variable.getData());
            }
        }
        return inputs;
    }
}
