// Replacement of the outside library ru.galrivex.fortress, written from this project's calls.
package ru.galrivex.fortress.expression;

public enum StandardOperation {
  NOT, AND, OR, XOR, IMPL,
  EQ, NOTEQ, LESS, LESSEQ, GREATER, GREATEREQ,
  ADD, SUB, MUL, DIV, MOD, MINUS,
  BVADD, BVSUB, BVULT, BVULE, BVUGT, BVUGE, BVAND, BVOR, BVXOR, BVNOT, BVEXTRACT, BVCONCAT
}
