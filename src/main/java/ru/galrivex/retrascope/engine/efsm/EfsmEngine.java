package ru.galrivex.retrascope.engine.efsm;

import java.util.Map;

import ru.galrivex.retrascope.basis.Engine;
import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.efsm.EfsmModel;
import ru.galrivex.retrascope.model.efsm.EfsmModelVisitor;
import ru.galrivex.retrascope.model.efsm.EfsmModelWalker;

/**
 * An engine that walks the EFSM model with its visitor.
 */
public abstract class EfsmEngine extends Engine {
  protected EfsmModelVisitor visitor;

  protected EfsmEngine(final String id, final EfsmModelVisitor visitor, final EntityType outputType) {
    super(id, EfsmModel.TYPE, outputType);
    this.visitor = visitor;
  }

  public abstract void initialise(Map<EntityType, Entity> inputs);

  public abstract Entity getOutput();

  /**
   * Initialises the engine, walks the model, then returns the output.
   */
  @Override
  public Entity start(final Map<EntityType, Entity> inputs) {
    initialise(inputs);
    new EfsmModelWalker(visitor).start((EfsmModel) inputs.get(EfsmModel.TYPE));
    return getOutput();
  }
}
