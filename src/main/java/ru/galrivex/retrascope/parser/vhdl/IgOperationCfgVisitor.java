/*
 * Translates an IG operation tree into a fortress expression by visiting it. Each visit method
 * stores its result in the data field. Compound operations recurse through getNode, which runs a
 * fresh visitor on each operand. Attributes yield an Event, which getNode rejects, so an attribute
 * nested inside another operation throws.
 */
package ru.galrivex.retrascope.parser.vhdl;

import java.math.BigInteger;
import java.util.Map;

import org.zamia.instgraph.IGDefaultOperationVisitor;
import org.zamia.instgraph.IGObject;
import org.zamia.instgraph.IGOperation;
import org.zamia.instgraph.IGOperationAttribute;
import org.zamia.instgraph.IGOperationBinary;
import org.zamia.instgraph.IGOperationBinary.BinOp;
import org.zamia.instgraph.IGOperationIndex;
import org.zamia.instgraph.IGOperationObject;
import org.zamia.instgraph.IGOperationRange;
import org.zamia.instgraph.IGOperationUnary;
import org.zamia.instgraph.IGStaticValue;
import org.zamia.instgraph.IGTypeStatic;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventType;
import ru.galrivex.retrascope.model.basis.RangedVariable;

/**
 * Translates IG operations into expressions; an 'event attribute becomes an Event.
 */
final class IgOperationCfgVisitor extends IGDefaultOperationVisitor {
  /**
   * Used whenever the first operand is neither boolean nor a bit vector, which includes
   * enumeration positions, since those are translated as integers.
   */
  private static final Map<BinOp, StandardOperation> INTEGER_OPERATIONS = Map.ofEntries(
      Map.entry(BinOp.ADD, StandardOperation.ADD), Map.entry(BinOp.SUB, StandardOperation.SUB),
      Map.entry(BinOp.MUL, StandardOperation.MUL), Map.entry(BinOp.DIV, StandardOperation.DIV),
      Map.entry(BinOp.MOD, StandardOperation.MOD), Map.entry(BinOp.EQUAL, StandardOperation.EQ),
      Map.entry(BinOp.NEQUAL, StandardOperation.NOTEQ), Map.entry(BinOp.LESS, StandardOperation.LESS),
      Map.entry(BinOp.LESSEQ, StandardOperation.LESSEQ), Map.entry(BinOp.GREATER, StandardOperation.GREATER),
      Map.entry(BinOp.GREATEREQ, StandardOperation.GREATEREQ));
  /**
   * Booleans support only logic and equality; ordering or arithmetic on them has no entry and is
   * rejected in visitBinary.
   */
  private static final Map<BinOp, StandardOperation> BOOLEAN_OPERATIONS = Map.of(
      BinOp.AND, StandardOperation.AND, BinOp.OR, StandardOperation.OR, BinOp.XOR, StandardOperation.XOR,
      BinOp.EQUAL, StandardOperation.EQ, BinOp.NEQUAL, StandardOperation.NOTEQ);
  /**
   * Comparisons map to their unsigned forms, so "1111" < "0001" is false. MUL, DIV and MOD have no
   * entry.
   */
  private static final Map<BinOp, StandardOperation> BIT_VECTOR_OPERATIONS = Map.ofEntries(
      Map.entry(BinOp.ADD, StandardOperation.BVADD), Map.entry(BinOp.SUB, StandardOperation.BVSUB),
      Map.entry(BinOp.EQUAL, StandardOperation.EQ), Map.entry(BinOp.NEQUAL, StandardOperation.NOTEQ),
      Map.entry(BinOp.LESS, StandardOperation.BVULT), Map.entry(BinOp.LESSEQ, StandardOperation.BVULE),
      Map.entry(BinOp.GREATER, StandardOperation.BVUGT), Map.entry(BinOp.GREATEREQ, StandardOperation.BVUGE),
      Map.entry(BinOp.AND, StandardOperation.BVAND), Map.entry(BinOp.OR, StandardOperation.BVOR),
      Map.entry(BinOp.XOR, StandardOperation.BVXOR));

  /**
   * Result of the last visit; it stays null unless one of this class's visit methods runs.
   */
  private Object data;

  /**
   * An expression, or an Event for an 'event attribute.
   */
  static Object getData(final IGOperation operation) {
    // A new visitor per call keeps one operand's result from leaking into another's, since every
    // recursive translation goes through here.
    final IgOperationCfgVisitor visitor = new IgOperationCfgVisitor();
    visitor.visitOperation(operation);
    return visitor.data;
  }

  static Node getNode(final IGOperation operation) {
    final Object data = getData(operation);
    // A null result passes through as null; only a non-Node result, such as an Event, is rejected.
    if (data != null && !(data instanceof Node)) {
      throw new UnsupportedOperationException("Not an expression: " + operation.toHRString());
    }
    return (Node) data;
  }

  static NodeVariable getVariable(final IGObject object) {
    // Delegating here gives an object the same name, type and user data as its declared variable.
    return RangedVariableFactory.getObjectVariable(object);
  }

  /**
   * Integers as integers; booleans as booleans; std_logic and bit as one bit, set for '1' and
   * 'H'; arrays of them as bit vectors with the leftmost element most significant; other
   * enumeration literals as their position.
   */
  @Override
  public void visitStaticValue(final IGStaticValue value) {
    final IGTypeStatic type = value.getStaticType();
    if (type.getCat() == IGTypeStatic.TypeCat.INTEGER) {
      data = new NodeValue(new Data(DataType.INTEGER, value.getNum()));
    } else if (type.isBool()) {
      data = NodeValue.newBoolean(value.isTrue());
    } else if (type.isCharEnum()) {
      data = NodeValue.newBitVector(isSet(value) ? BitVector.TRUE : BitVector.FALSE);
    } else if (type.getCat() == IGTypeStatic.TypeCat.ENUM) {
      // For example, the third literal of a state enumeration becomes the integer 2.
      data = NodeValue.newInteger(value.getEnumOrd());
    } else {
      BigInteger bits = BigInteger.ZERO;
      // Shifts in one bit per entry, from left to right, so the first entry ends up most
      // significant: "1010" gives 10 at width 4.
      for (int i = 0; i < value.getNumArrayEntries(); ++i) {
        bits = bits.shiftLeft(1).add(isSet(value.getValue(i)) ? BigInteger.ONE : BigInteger.ZERO);
      }
      // The width is the entry count, so leading zeros are kept: "0001" is a 4-bit 1.
      data = NodeValue.newBitVector(BitVector.valueOf(bits, value.getNumArrayEntries()));
    }
  }

  private static boolean isSet(final IGStaticValue value) {
    // Every other character, such as 'X', 'Z' or 'U', reads as 0.
    return value.getCharLiteral() == '1' || value.getCharLiteral() == 'H';
  }

  @Override
  public void visitObject(final IGOperationObject operation) {
    data = getVariable(operation.getObject());
  }

  /**
   * The operator is chosen by the type of the first operand.
   */
  @Override
  public void visitBinary(final IGOperationBinary operation) {
    // Both operands are translated first, so an attribute on either side throws here. A bit-vector
    // first operand with < picks BVULT, and a boolean first operand with = picks EQ from the
    // boolean table.
    final Node first = getNode(operation.getA());
    final Node second = getNode(operation.getB());
    final DataTypeId typeId = first.getDataType().getTypeId();
    final StandardOperation operator = (typeId == DataTypeId.LOGIC_BOOLEAN ? BOOLEAN_OPERATIONS
        : typeId == DataTypeId.BIT_VECTOR ? BIT_VECTOR_OPERATIONS : INTEGER_OPERATIONS).get(operation.getBinOp());
    // An operator missing from the chosen table, such as MUL on bit vectors or LESS on booleans,
    // is rejected with the operation's text.
    if (operator == null) {
      throw new UnsupportedOperationException(operation.toHRString());
    }
    data = new NodeOperation(operator, first, second);
  }

  @Override
  public void visitUnary(final IGOperationUnary operation) {
    final Node operand = getNode(operation.getA());
    final boolean bitVector = operand.getDataType().getTypeId() == DataTypeId.BIT_VECTOR;
    // NOT becomes BVNOT on bit vectors and NOT otherwise. Any other unary operator is taken as
    // MINUS on non-bit-vectors and rejected on bit vectors.
    if (operation.getUnaryOp() == IGOperationUnary.UnaryOp.NOT) {
      data = new NodeOperation(bitVector ? StandardOperation.BVNOT : StandardOperation.NOT, operand);
    } else if (!bitVector) {
      data = new NodeOperation(StandardOperation.MINUS, operand);
    } else {
      throw new UnsupportedOperationException(operation.toHRString());
    }
  }

  @Override
  public void visitAttribute(final IGOperationAttribute operation) {
    // The attribute kind is not inspected, so each attribute reaching this method becomes an
    // any-edge event. Its prefix must translate to a plain variable for the cast below.
    final Node prefix = getNode((IGOperation) operation.getItem());
    data = new Event(new RangedVariable((NodeVariable) prefix), EventType.ANY_EDGE);
  }

  @Override
  public void visitIndex(final IGOperationIndex operation) {
    final Node index = getNode(operation.getIndex());
    // An element v(k) is extracted as the range k..k: the index is passed as both bounds, before
    // the vector operand.
    data = new NodeOperation(StandardOperation.BVEXTRACT, index, index, getNode(operation.getOperand()));
  }

  @Override
  public void visitOpRange(final IGOperationRange operation) {
    // A slice passes its left and right bounds as written, then the vector operand.
    data = new NodeOperation(StandardOperation.BVEXTRACT, getNode(operation.getRange().getLeft()),
        getNode(operation.getRange().getRight()), getNode(operation.getOperand()));
  }
}
