package ru.galrivex.retrascope.model.efsm;

import java.util.ArrayList;
import java.util.List;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;

/**
 * The EFSMs of a design, one per CFG module, the top module's first.
 */
public final class EfsmModel implements Entity {
  public static final EntityType TYPE = EntityType.get("efsm");

  private final List<Efsm> efsms = new ArrayList<>();

  public void addEfsm(final Efsm efsm) {
    efsms.add(efsm);
  }

  public List<Efsm> getEfsms() {
    return efsms;
  }
}
