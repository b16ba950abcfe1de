package ru.galrivex.retrascope.parser.vhdl;

import org.zamia.ZamiaException;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGOperationRange;
import org.zamia.instgraph.IGType;
import org.zamia.instgraph.IGTypeStatic;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.model.basis.VariableType;

/**
 * Reads the kind and the invariant of a declared object.
 */
final class VariableParamFactory {
  private VariableParamFactory() {}

  /**
   * The kind of the object an assignment target names, through any index or slice; null when
   * the object is neither a signal nor a variable.
   */
  static VariableType getVariableType(final IGOperation target) {
    if (target instanceof IGOperationIndex) {
      return getVariableType(((IGOperationIndex) target).getOperand());
    }
    if (target instanceof IGOperationRange) {
      return getVariableType(((IGOperationRange) target).getOperand());
    }
    return target instanceof IGOperationObject ? getVariableType(((IGOperationObject) target).getObject()) : null;
  }

  /**
   * A port by its direction, a signal, a variable; null for any other object.
   */
  static VariableType getVariableType(final IGObject object) {
    switch (object.getCat()) {
      case SIGNAL:
        switch (object.getDirection()) {
          case IN:
            return VariableType.INPUT;
          case OUT:
          case BUFFER:
            return VariableType.OUTPUT;
          case INOUT:
            return VariableType.INOUT;
          default:
            return VariableType.SIGNAL;
        }
      case VARIABLE:
        return VariableType.VARIABLE;
      default:
        return null;
    }
  }

  /**
   * lo <= v <= hi for a bounded integer type, 0 <= v <= n - 1 for an enumeration of n literals
   * held as an integer; null for any other type.
   */
  static Node getInvariant(final NodeVariable variable, final IGType type) {
    final IGTypeStatic staticType = getStaticType(type);
    if (staticType.getCat() == IGTypeStatic.TypeCat.INTEGER && staticType.getStaticLow() != null) {
      return getRangeInvariant(variable, staticType.getStaticLow(), staticType.getStaticHigh());
    }
    if (staticType.getCat() == IGTypeStatic.TypeCat.ENUM && !staticType.isBool() && !staticType.isCharEnum()) {
      return getRangeInvariant(variable, 0, staticType.getNumEnumLiterals() - 1);
    }
    return null;
  }

  private static Node getRangeInvariant(final NodeVariable variable, final long low, final long high) {
    return new NodeOperation(StandardOperation.AND,
        new NodeOperation(StandardOperation.GREATEREQ, variable, NodeValue.newInteger((int) low)),
        new NodeOperation(StandardOperation.LESSEQ, variable, NodeValue.newInteger((int) high)));
  }

  static IGTypeStatic getStaticType(final IGType type) {
    try {
      return type.computeStaticType(null, null, null);
    } catch (final ZamiaException e) {
      throw new RetrascopeRuntimeException(e);
    }
  }
}
