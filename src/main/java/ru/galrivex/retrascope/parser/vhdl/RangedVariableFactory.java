package ru.galrivex.retrascope.parser.vhdl;

import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGOperationRange;
import org.zamia.instgraph.IGTypeStatic;

import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.basis.MetaInfoType;
import ru.galrivex.retrascope.model.basis.Range;
import ru.galrivex.retrascope.model.basis.RangedVariable;
import ru.galrivex.retrascope.model.basis.VariableData;

/**
 * Makes the variables of declared objects and of assignment targets.
 */
final class RangedVariableFactory {
  private RangedVariableFactory() {}

  /**
   * The object's variable, named by its id. Its user data holds its kind and its VHDL type text.
   */
  static NodeVariable getObjectVariable(final IGObject object) {
    final IGTypeStatic type = VariableParamFactory.getStaticType(object.getType());
    final NodeVariable variable = new NodeVariable(object.getId(), getDataType(type));
    final VariableData data = new VariableData(VariableParamFactory.getVariableType(object));
    data.addMetaInfo(MetaInfoType.HDL_TYPE_STR, type.getId());
    variable.setUserData(data);
    return variable;
  }

  /**
   * std_logic and bit are one-bit vectors, arrays of them bit vectors, booleans BOOLEAN, and
   * integers and other enumerations INTEGER.
   */
  static DataType getDataType(final IGTypeStatic type) {
    switch (type.getCat()) {
      case ARRAY:
        return DataType.BIT_VECTOR(type.getCardinality());
      case ENUM:
        return type.isBool() ? DataType.BOOLEAN : type.isCharEnum() ? DataType.BIT_VECTOR(1) : DataType.INTEGER;
      default:
        return DataType.INTEGER;
    }
  }

  /**
   * A whole object, an element v(k) as the range k..k, or a slice v(l downto r) as l..r.
   */
  static RangedVariable getRangedVariable(final IGOperation target) {
    if (target instanceof IGOperationIndex) {
      final IGOperationIndex index = (IGOperationIndex) target;
      final Node bound = IgOperationCfgVisitor.getNode(index.getIndex());
      return new RangedVariable(getRangedVariable(index.getOperand()).getVariable(), new Range(bound, bound));
    }
    if (target instanceof IGOperationRange) {
      final IGOperationRange slice = (IGOperationRange) target;
      return new RangedVariable(getRangedVariable(slice.getOperand()).getVariable(),
          new Range(IgOperationCfgVisitor.getNode(slice.getRange().getLeft()),
              IgOperationCfgVisitor.getNode(slice.getRange().getRight())));
    }
    return new RangedVariable(getObjectVariable(((IGOperationObject) target).getObject()));
  }
}
