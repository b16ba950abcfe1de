// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.solver.constraint;

import java.math.BigDecimal;
import java.math.MathContext;
import com.microsoft.z3.BitVecNum;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Context;
import com.microsoft.z3.Expr;
import com.microsoft.z3.IntNum;
import com.microsoft.z3.Model;
import com.microsoft.z3.RatNum;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Sort;
import com.microsoft.z3.Status;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.data.types.bitvector.BitVector;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.SolverResultBuilder;

/**
 * Builds constraints and solves them with Z3.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class ConstraintUtils {
  private ConstraintUtils() {}

  public static Constraint newConstraint(final Node formula) {
    return new Constraint(formula);
  }

  /**
   * SAT results carry every free variable of the constraint with its model value. A failure to
   * translate or solve gives UNKNOWN with the reason among the errors.
   */
  public static SolverResult solve(final Constraint constraint) {
    try (Context context = new Context()) {
      final Solver solver = context.mkSolver();
      solver.add((BoolExpr) translate(context, constraint.getFormula()));
      final Status status = solver.check();
      if (status == Status.UNSATISFIABLE) {
        return new SolverResultBuilder(SolverResult.Status.UNSAT).build();
      }
      if (status != Status.SATISFIABLE) {
        return new SolverResultBuilder(SolverResult.Status.UNKNOWN).addError(solver.getReasonUnknown()).build();
      }
      final Model model = solver.getModel();
      final SolverResultBuilder builder = new SolverResultBuilder(SolverResult.Status.SAT);
      for (final NodeVariable variable : ExprUtils.getVariables(constraint.getFormula())) {
        final Expr value = model.eval(translate(context, variable), true);
        builder.addVariable(new Variable(variable.getName(), toData(variable.getDataType(), value)));
      }
      return builder.build();
    } catch (final RuntimeException | UnsatisfiedLinkError e) {
      return new SolverResultBuilder(SolverResult.Status.UNKNOWN).addError(e.toString()).build();
    }
  }

  private static Sort sort(final Context context, final DataType type) {
    switch (type.getTypeId()) {
      case LOGIC_BOOLEAN:
        return context.getBoolSort();
      case LOGIC_INTEGER:
        return context.getIntSort();
      case LOGIC_REAL:
        return context.getRealSort();
      default:
        return context.mkBitVecSort(type.getSize());
    }
  }

  private static Data toData(final DataType type, final Expr value) {
    switch (type.getTypeId()) {
      case LOGIC_BOOLEAN:
        return Data.newBoolean(value.isTrue());
      case LOGIC_INTEGER:
        return new Data(type, ((IntNum) value).getBigInteger());
      case LOGIC_REAL:
        final RatNum ratio = (RatNum) value;
        return new Data(type, new BigDecimal(ratio.getBigIntNumerator())
            .divide(new BigDecimal(ratio.getBigIntDenominator()), MathContext.DECIMAL64));
      default:
        return new Data(type, BitVector.valueOf(((BitVecNum) value).getBigInteger(), type.getSize()));
    }
  }

  private static Expr translate(final Context context, final Node node) {
    if (node instanceof NodeVariable) {
      return context.mkConst(((NodeVariable) node).getName(), sort(context, node.getDataType()));
    }
    if (node instanceof NodeValue) {
      final Data data = ((NodeValue) node).getData();
      if (data.getValue() instanceof Boolean) {
        return context.mkBool((Boolean) data.getValue());
      }
      final Object value = data.getValue() instanceof BitVector
          ? ((BitVector) data.getValue()).getValue() : data.getValue();
      return context.mkNumeral(value.toString(), sort(context, data.getType()));
    }
    final NodeOperation operation = (NodeOperation) node;
    final Expr[] x = new Expr[operation.getOperandCount()];
    for (int i = 0; i < x.length; ++i) {
      x[i] = translate(context, operation.getOperand(i));
    }
    switch ((StandardOperation) operation.getOperationId()) {
      case NOT: return context.mkNot(x[0]);
      case AND: return context.mkAnd(x);
      case OR: return context.mkOr(x);
      case XOR: return context.mkXor(x[0], x[1]);
      case IMPL: return context.mkImplies(x[0], x[1]);
      case EQ: return context.mkEq(x[0], x[1]);
      case NOTEQ: return context.mkNot(context.mkEq(x[0], x[1]));
      case LESS: return context.mkLt(x[0], x[1]);
      case LESSEQ: return context.mkLe(x[0], x[1]);
      case GREATER: return context.mkGt(x[0], x[1]);
      case GREATEREQ: return context.mkGe(x[0], x[1]);
      case ADD: return context.mkAdd(x);
      case SUB: return context.mkSub(x);
      case MUL: return context.mkMul(x);
      case DIV: return context.mkDiv(x[0], x[1]);
      case MOD: return context.mkMod(x[0], x[1]);
      case MINUS: return context.mkUnaryMinus(x[0]);
      case BVADD: return context.mkBVAdd(x[0], x[1]);
      case BVSUB: return context.mkBVSub(x[0], x[1]);
      case BVULT: return context.mkBVULT(x[0], x[1]);
      case BVULE: return context.mkBVULE(x[0], x[1]);
      case BVUGT: return context.mkBVUGT(x[0], x[1]);
      case BVUGE: return context.mkBVUGE(x[0], x[1]);
      case BVAND: return context.mkBVAND(x[0], x[1]);
      case BVOR: return context.mkBVOR(x[0], x[1]);
      case BVXOR: return context.mkBVXOR(x[0], x[1]);
      case BVNOT: return context.mkBVNot(x[0]);
      case BVEXTRACT:
        return context.mkExtract(((NodeValue) operation.getOperand(0)).getInteger().intValue(),
            ((NodeValue) operation.getOperand(1)).getInteger().intValue(), x[2]);
      case BVCONCAT:
        Expr result = x[0];
        for (int i = 1; i < x.length; ++i) {
          result = context.mkConcat(result, x[i]);
        }
        return result;
      default:
        throw new IllegalArgumentException("Unsupported operation: " + operation.getOperationId());
    }
  }
}
