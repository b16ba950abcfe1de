/*
 * Generates test sequences that drive an EFSM simulator over transitions not yet covered, picking
 * each target with a nearest-uncovered chooser and returning the vectors of one sequence per call.
 * For a target it first tries a direct path built from a known traversable prefix, then paths
 * through transitions that define variables the target depends on, including loops repeated up to
 * a limit. Each candidate path becomes a solver constraint over the simulator's post-reset state;
 * a satisfiable path yields one vector per transition, and those vectors are run on the simulator
 * to update coverage and the set of known traversable paths. Failing paths and failing prefixes
 * are cached, so later candidates that share such a prefix are rejected without solving. Bridges
 * that replaced failing connections are remembered for later smoothing.
 */
package ru.galrivex.retrascope.engine.efsm.generator.test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.galrivex.fortress.data.Data;
import ru.galrivex.fortress.data.DataType;
import ru.galrivex.fortress.data.DataTypeId;
import ru.galrivex.fortress.data.Random;
import ru.galrivex.fortress.data.Variable;
import ru.galrivex.fortress.expression.ExprUtils;
import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeBinding;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.fortress.expression.StandardOperation;
import ru.galrivex.fortress.solver.SolverResult;
import ru.galrivex.fortress.solver.SolverResultBuilder;
import ru.galrivex.fortress.solver.constraint.Constraint;
import ru.galrivex.fortress.solver.constraint.ConstraintUtils;
import ru.galrivex.fortress.transformer.Transformer;
import ru.galrivex.retrascope.basis.exception.RetrascopeRuntimeException;
import ru.galrivex.retrascope.engine.basis.AtomicTestGenerator;
import ru.galrivex.retrascope.engine.efsm.EfsmTransitionCoverage;
import ru.galrivex.retrascope.engine.efsm.generator.test.heuristic.direction.NearestUncoveredEfsmTransitionChooser;
import ru.galrivex.retrascope.engine.efsm.simulator.EfsmSimulator;
import ru.galrivex.retrascope.model.efsm.Efsm;
import ru.galrivex.retrascope.model.efsm.EfsmState;
import ru.galrivex.retrascope.model.efsm.EfsmTransition;
import ru.galrivex.retrascope.model.efsm.GuardedAction;
import ru.galrivex.retrascope.result.test.Sequence;
import ru.galrivex.retrascope.result.test.Transaction;
import ru.galrivex.retrascope.result.test.Vector;
import ru.galrivex.retrascope.util.Log;
import ru.galrivex.retrascope.util.LogLevel;

/**
 * The simulator, coverage, traversable paths and both failure caches persist across calls and are
 * never cleared, so a failure recorded while chasing one target also prunes paths for later
 * targets that share its prefix.
 */
final class DirectedGenerator extends AtomicTestGenerator
{
    private static final Logger LOGGER = Log.getLogger();
    /**
     * Prefix for every log message, carrying the EFSM name.
     */
    private final String logEntryHeader;
    /**
     * Transition sequences treated as executable. They are seeded from the constructor argument
     * and extended by submitVectors with each path the simulator actually took after the reset
     * vector. findShortestTraversablePath takes every head path from here.
     */
    private final Set<List<EfsmTransition>> traversablePaths;
    /**
     * For each target transition, the core transitions whose definition paths were already tried
     * without producing vectors; generateSequence skips them on later attempts at the same target.
     */
    private final Map<EfsmTransition, Set<EfsmTransition>> testedCoreTransitions;
    /**
     * Runs generated vectors concretely and supplies the current state and inner variable values
     * that constraints are built from. Its state right after reset() is the starting point that
     * every path check assumes.
     */
    private final EfsmSimulator simulator;
    /**
     * Maximum number of loop-core copies traverseMixedLoop appends before it gives up on a loop
     * group.
     */
    private int loopLimit;
    /**
     * Coverage over the seeded paths plus all sequences produced so far; getTotalCoverage hands
     * out this same object and the chooser is built from it, so updates made in submitVectors
     * reach both.
     */
    private final EfsmTransitionCoverage totalCoverage;
    /**
     * Created on the first call that finds coverage incomplete and rebuilt after each successful
     * sequence; kept across calls that produce nothing.
     */
    private NearestUncoveredEfsmTransitionChooser directedChooser;
    /**
     * Supplies the definition paths and loop definition paths of a target transition.
     */
    private final EfsmAnalyser analyser;
    /**
     * Maps a source state and a destination state to a replacement bridge that
     * checkFragmentedPathTraversability found traversable; smoothPath uses it instead of the
     * model's shortest path between those states, and later successes overwrite the entry.
     */
    private final Map<EfsmState, Map<EfsmState, List<EfsmTransition>>> preferredBridges;
    /**
     * Prefixes of core paths, as lists of fragments, that are known to fail; any core path
     * starting with one is rejected without solving.
     */
    private final Set<List<List<EfsmTransition>>> untraversableFragmentedPaths;
    /**
     * Plain paths whose constraint was unsatisfiable from the post-reset state; resolvePlainPath
     * reports UNSAT for any path that begins with one of them.
     */
    private final Set<List<EfsmTransition>> untraversablePlainPaths;
    /**
     * Input vector that enables the reset guarded action, computed once and cached; it stays null,
     * and is retried on each reset, while no such vector can be found.
     */
    private Vector resetVector;

    /**
     * Marks every transition of the given paths as covered and copies the set of paths, so
     * additions made by submitVectors stay inside this generator.
     */
    DirectedGenerator(Efsm efsm, Set<List<EfsmTransition>> traversablePaths, int loopLimit)
    {
        logEntryHeader = "EFSM.TestGenerator.DirectedGenerator." + efsm.getName();
        this.loopLimit = loopLimit;
        simulator = new EfsmSimulator(efsm);
        totalCoverage = new EfsmTransitionCoverage(efsm);
        analyser = new EfsmAnalyser(efsm);
        for(List<EfsmTransition> traversablePath: traversablePaths)
            for(EfsmTransition coveredTransition: traversablePath)
                totalCoverage.markTransitionAsCovered(coveredTransition);
        this.traversablePaths = new HashSet<List<EfsmTransition>>(traversablePaths);
        testedCoreTransitions = new HashMap<EfsmTransition, Set<EfsmTransition>>();
        directedChooser = null;
        preferredBridges = new HashMap<EfsmState, Map<EfsmState, List<EfsmTransition>>>();
        untraversableFragmentedPaths = new HashSet<List<List<EfsmTransition>>>();
        untraversablePlainPaths = new HashSet<List<EfsmTransition>>();
        resetVector = null;
    }

    /**
     * Returns the model the simulator was built on.
     */
    public Efsm getEfsm()
    {
        return simulator.getStaticModel();
    }

    /**
     * Returns the vectors of the next sequence, reset vector first, or null when coverage is full
     * or no target the chooser offers can be reached. A successful call has already simulated the
     * sequence, so coverage and the simulator's state have changed by the time it returns.
     */
    @Override
    public Iterator<Vector> getNextSequenceIterator()
    {
        if(!totalCoverage.isFull())
        {
            if(directedChooser == null)
                directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), totalCoverage);

            // chooseNext is called until it yields null; a target that fails is passed over and
            // the same chooser moves on to its next candidate.
            for(EfsmTransition transition = directedChooser.chooseNext(); transition != null; transition = directedChooser.chooseNext())
            {
                Sequence sequence = generateSequence(transition);
                if(sequence != null)
                {
                    // The new chooser is built from the coverage submitVectors has just updated,
                    // so the next call starts from the new set of uncovered transitions.
                    directedChooser = new NearestUncoveredEfsmTransitionChooser(simulator.getStaticModel(), totalCoverage);
                    return sequence.getVectors().iterator();
                }
            }
        }

        // Null means no further sequence can be produced with the current coverage and caches.
        return null;
    }

    @Override
    public EfsmTransitionCoverage getSequenceCoverage()
    {
        // Wraps the simulator's own coverage record in a new EfsmTransitionCoverage object.
        return new EfsmTransitionCoverage(simulator.getCoverage());
    }

    @Override
    public EfsmTransitionCoverage getTotalCoverage()
    {
        // Returns the live object, so callers see every later update.
        return totalCoverage;
    }

    /**
     * Tries to build, simulate and record a sequence ending in the target transition. It returns
     * null when the reset vector is missing or no direct or definition path works. When it returns
     * a sequence, the target is covered; otherwise an exception is thrown.
     */
    private Sequence generateSequence(EfsmTransition transition)
    {
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": generating a sequence to cover the transition: " + transition);

        // Must come first: every constraint is built from the simulator's post-reset state and
        // inner values, and submitVectors simulates from that same state.
        reset();

        // Without a reset vector no sequence can start, so nothing is attempted.
        if(resetVector != null)
        {
            Sequence directSequence = tryDirectPath(transition);
            if(directSequence != null)
                return directSequence;

            // Definition paths are grouped by their first transition, the core transition. Loop
            // definition paths are grouped the same way, using the first transition of one member
            // of each loop set.
            Map<EfsmTransition, Set<List<EfsmTransition>>> definitionPaths = new HashMap<EfsmTransition, Set<List<EfsmTransition>>>();
            Map<EfsmTransition, Set<Set<List<EfsmTransition>>>> loopDefinitionPaths = new HashMap<EfsmTransition, Set<Set<List<EfsmTransition>>>>();

            for(List<EfsmTransition> definitionPath: analyser.getDefinitionPaths(transition))
            {
                EfsmTransition coreTransition = definitionPath.get(0);
                Set<List<EfsmTransition>> relatedPaths = definitionPaths.get(coreTransition);

                if(relatedPaths == null)
                {
                    relatedPaths = new HashSet<List<EfsmTransition>>();
                    definitionPaths.put(coreTransition, relatedPaths);
                }

                relatedPaths.add(definitionPath);
            }

            for(Set<List<EfsmTransition>> definitionLoops: analyser.getLoopDefinitionPaths(transition))
            {
                // Only one member of the loop set is looked at to find its first transition.
                EfsmTransition coreTransition = definitionLoops.iterator().next().get(0);
                Set<Set<List<EfsmTransition>>> relatedLoops = loopDefinitionPaths.get(coreTransition);

                if(relatedLoops == null)
                {
                    relatedLoops = new HashSet<Set<List<EfsmTransition>>>();
                    loopDefinitionPaths.put(coreTransition, relatedLoops);
                }

                relatedLoops.add(definitionLoops);
            }

            // Union of the core transitions of both kinds of definition path; a core transition
            // with loops may also have plain definition paths, and both are tried below.
            Set<EfsmTransition> coreTransitions = new HashSet<EfsmTransition>(definitionPaths.keySet());

            coreTransitions.addAll(loopDefinitionPaths.keySet());

            if(coreTransitions.isEmpty())
                LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the transition is independent of inner variables");

            for(EfsmTransition coreTransition: coreTransitions)
            {
                // A core transition is skipped when it already failed for this target, or when it
                // is still uncovered, since its head path must come from an already traversed
                // path.
                if((testedCoreTransitions.containsKey(transition) && testedCoreTransitions.get(transition).contains(coreTransition)) || !totalCoverage.isCovered(coreTransition))
                    continue; // already tested or not covered transition

                LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": trying full definition paths from the transition: " + coreTransition);

                // Head path: the shortest prefix, among known traversable paths, that ends just
                // before the core transition.
                List<EfsmTransition> shortestHeadPath = findShortestTraversablePath(coreTransition);

                if(shortestHeadPath.isEmpty())
                    LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the shortest next head path is empty");
                else
                {
                    LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the shortest head path: ");
                    logPlainPath(shortestHeadPath, LogLevel.DEBUG);
                }

                List<Vector> vectors = null;

                // Loop groups are tried first; the first group that yields vectors wins.
                if(loopDefinitionPaths.containsKey(coreTransition))
                    for(Set<List<EfsmTransition>> loopsGroup: loopDefinitionPaths.get(coreTransition))
                    {
                        vectors = traverseLoop(loopsGroup, shortestHeadPath, transition);
                        if(vectors != null)
                            break;
                    }

                // Plain definition paths are tried only when no loop group produced vectors.
                if(vectors == null && definitionPaths.containsKey(coreTransition))
                    for(List<EfsmTransition> definitionPath: definitionPaths.get(coreTransition))
                    {
                        // Splits the definition path into connected runs; smoothPath later fills
                        // the gaps between them with bridges.
                        List<List<EfsmTransition>> fragmentedDefinitionPath = fragmentPath(definitionPath);

                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": trying the definition path: ");
                        logFragmentedPath(fragmentedDefinitionPath, LogLevel.DEBUG);

                        // Layout of the core path: optional head, then the definition fragments
                        // starting with the core transition, then the target as a fragment of its
                        // own.
                        List<List<EfsmTransition>> corePath = new ArrayList<List<EfsmTransition>>();

                        // An empty head is left out: smoothPath drops empty fragments, and the
                        // path repair counts the core fragments it meets against corePath.
                        if(!shortestHeadPath.isEmpty())
                            corePath.add(shortestHeadPath);
                        corePath.addAll(fragmentedDefinitionPath);
                        // As a separate fragment, the target gets a bridge from the end of the
                        // definition path to its source state whenever the two differ.
                        corePath.add(Collections.singletonList(transition));

                        vectors = traverseFragmentedPath(corePath);

                        if(vectors != null)
                            break;
                    }

                if(vectors != null)
                {
                    // The vectors are run concretely only now, from the post-reset state; if that
                    // run does not reach the target, an exception is thrown instead of returning a
                    // sequence that misses it.
                    Sequence sequence = submitVectors(resetVector, vectors);
                    if(!totalCoverage.isCovered(transition))
                        throw new RetrascopeRuntimeException("The target transition hasn't been traversed");
                    return sequence;
                }

                // Records the failed core transition for this target only; the local variable
                // hides the field, so the field is reached through this.
                Set<EfsmTransition> testedCoreTransitions = this.testedCoreTransitions.get(transition);
                if(testedCoreTransitions == null)
                {
                    testedCoreTransitions = new HashSet<EfsmTransition>();
                    this.testedCoreTransitions.put(transition, testedCoreTransitions);
                }
                testedCoreTransitions.add(coreTransition);
            }
        }

        return null;
    }

    /**
     * Builds a candidate from the head path of a covered predecessor of the target's source state,
     * that predecessor, and then the target. It keeps the predecessor with the shortest such path:
     * heads of length 3 and 1 give paths of 5 and 3 transitions, so the second is used. On success
     * the vectors are simulated and recorded; null when no candidate exists or its constraint is
     * unsatisfiable.
     */
    private Sequence tryDirectPath(EfsmTransition transition)
    {
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": trying the shortest direct path to the target transition");

        List<EfsmTransition> directPath = null;

        for(EfsmTransition predecessor: simulator.getStaticModel().getIncomingTransitions(transition.getSourceState()))
            if(totalCoverage.isCovered(predecessor))
            {
                // Copied because findShortestTraversablePath returns a subList view of a stored
                // path, and the predecessor and target are appended to this list.
                List<EfsmTransition> candidatePath = new ArrayList<EfsmTransition>(findShortestTraversablePath(predecessor));

                // directPath already ends with its predecessor, so the candidate counts one extra
                // transition for the comparison; on a tie the earlier candidate stays.
                if(directPath == null || candidatePath.size() + 1 < directPath.size())
                {
                    candidatePath.add(predecessor);
                    directPath = candidatePath;
                }
            }

        // Without a covered predecessor the target can only be taken from the post-reset state.
        if(directPath == null)
        {
            // The current state is the one the reset vector reached, since generateSequence called
            // reset() just before.
            if(!transition.getSourceState().equals(simulator.getCurrentState()))
                return null;
            directPath = new ArrayList<EfsmTransition>();
        }

        // The target is always the last transition, whether or not a prefix was found.
        directPath.add(transition);

        // The whole path is solved at once; no fragment repair is tried on this route.
        List<Vector> vectors = traversePlainPath(directPath);

        if(vectors != null)
        {
            Sequence sequence = submitVectors(resetVector, vectors);
            if(!totalCoverage.isCovered(transition))
                throw new RetrascopeRuntimeException("The target transition hasn't been traversed");
            return sequence;
        }

        return null;
    }

    /**
     * Runs the vectors in order from the simulator's current state, which callers leave just after
     * the reset vector. Each vector's last traversed transition is marked covered, and the
     * resulting path, without the reset step, joins traversablePaths. The returned sequence is the
     * reset vector followed by the given vectors.
     */
    private Sequence submitVectors(Vector resetVector, List<Vector> vectors)
    {
        Sequence sequence = new Sequence();

        sequence.addVector(resetVector);

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": simulating the generated vectors");

        List<EfsmTransition> traversedPath = new LinkedList<EfsmTransition>();

        for(Vector vector: vectors)
        {
            // Inputs are set first, so processing the vector's events runs with this step's input
            // values.
            simulator.setInputValues(vector.getTransactions());
            simulator.processEvents(vector.getEventList());

            EfsmTransition traversedTransition = simulator.getLastTraversedTransition();

            traversedPath.add(traversedTransition);
            totalCoverage.markTransitionAsCovered(traversedTransition);

            sequence.addVector(vector);
        }

        // Records the transitions the simulator actually took, not the solved path, as a new
        // source of head paths.
        traversablePaths.add(traversedPath);

        return sequence;
    }

    /**
     * Resets the simulator and, when a reset vector exists, applies it so the simulator stands in
     * the post-reset state. The vector is computed lazily from the first reset guarded action in
     * iteration order, with inner values read after simulator.reset(); a failure is retried on the
     * next call. Returns the cached vector or null.
     */
    private Vector reset()
    {
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": resetting the EFSM");
        simulator.reset();
        if(resetVector == null)
            resetVector = enableGuardedAction(simulator.getStaticModel().getResetGuardedActions().iterator().next());
        if(resetVector != null)
        {
            simulator.setInputValues(resetVector.getTransactions());
            simulator.processEvents(resetVector.getEventList());
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the EFSM has been reset successfully");
        }
        else
            LOGGER.log(LogLevel.WARNING, logEntryHeader + ": failed to reset the EFSM");
        return resetVector;
    }

    /**
     * Splits a plain path into maximal runs in which each transition starts where the previous one
     * ended. Example: a->b, b->c, d->e gives [a->b, b->c] and [d->e]. An empty input yields one
     * empty fragment, which smoothPath later skips.
     */
    private List<List<EfsmTransition>> fragmentPath(List<EfsmTransition> plainPath)
    {
        if(LOGGER.isLoggable(LogLevel.DEBUG))
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": fragmenting the path: ");
            logPlainPath(plainPath, LogLevel.DEBUG);
        }

        List<List<EfsmTransition>> fragmentedPath = new ArrayList<List<EfsmTransition>>();
        List<EfsmTransition> currentFragment = new ArrayList<EfsmTransition>();
        fragmentedPath.add(currentFragment);
        // Read only once the current fragment is non-empty, by which point it holds the previous
        // transition's destination.
        EfsmState currentState = null;

        for(EfsmTransition transition: plainPath)
        {
            if(!currentFragment.isEmpty())
            {
                EfsmState nextState = transition.getSourceState();
                if(!currentState.equals(nextState))
                {
                    currentFragment = new ArrayList<EfsmTransition>();
                    fragmentedPath.add(currentFragment);
                }
            }

            currentFragment.add(transition);
            currentState = transition.getDestinationState();
        }

        if(LOGGER.isLoggable(LogLevel.DEBUG))
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": fragmented path: ");
            logFragmentedPath(fragmentedPath, LogLevel.DEBUG);
        }

        return fragmentedPath;
    }

    /**
     * Joins fragments into a connected path by inserting a bridge between consecutive non-empty
     * fragments whose end and start states differ. A bridge stored in preferredBridges wins over
     * the model's shortest path weighted by guard register amount. Empty fragments are dropped,
     * and the last element is always the last non-empty input fragment.
     */
    private List<List<EfsmTransition>> smoothPath(List<List<EfsmTransition>> fragmentedPath)
    {
        if(LOGGER.isLoggable(LogLevel.DEBUG))
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": smoothing the fragmented path: ");
            logFragmentedPath(fragmentedPath, LogLevel.DEBUG);
        }

        List<List<EfsmTransition>> smoothPath = new ArrayList<List<EfsmTransition>>();
        EfsmState currentState = null;

        for(List<EfsmTransition> fragment: fragmentedPath)
            if(!fragment.isEmpty())
            {
                if(currentState != null)
                {
                    EfsmState nextState = fragment.get(0).getSourceState();
                    if(!currentState .equals(nextState))
                    {
                        List<EfsmTransition> bridge;

                        if(preferredBridges.containsKey(currentState) && preferredBridges.get(currentState).containsKey(nextState))
                            bridge = preferredBridges.get(currentState).get(nextState);
                        else
                            bridge = simulator.getStaticModel().getShortestPath(currentState, nextState, Efsm.TransitionWeightBasis.GUARD_REGISTER_AMOUNT);

                        // The bridge is added as a fragment of its own, which lets the repair code
                        // tell it from core fragments by membership in the core path.
                        smoothPath.add(bridge);
                    }
                }

                smoothPath.add(fragment);
                currentState = fragment.get(fragment.size() - 1).getDestinationState();
            }

        if(LOGGER.isLoggable(LogLevel.DEBUG))
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": smooth path: ");
            logFragmentedPath(smoothPath, LogLevel.DEBUG);
        }

        return smoothPath;
    }

    /**
     * Concatenates the fragments in order, without checking that they connect.
     */
    private List<EfsmTransition> toPlainPath(List<List<EfsmTransition>> fragmentedPath)
    {
        List<EfsmTransition> plainPath = new ArrayList<EfsmTransition>();
        for(List<EfsmTransition> fragment: fragmentedPath)
            plainPath.addAll(fragment);
        return plainPath;
    }

    /**
     * Tries to reach the target by taking the head path, entering one loop core's first
     * transition, and then repeating loop cores. Each core is rotated so its first transition
     * moves to the end: [t1, t2, t3] becomes [t2, t3, t1]. The rotated cores are fragmented, and
     * traverseMixedLoop does the search.
     */
    private List<Vector> traverseLoop(Set<List<EfsmTransition>> plainLoopCores, List<EfsmTransition> headPath, EfsmTransition targetTransition)
    {
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": fragmenting the loop cores");

        Set<List<List<EfsmTransition>>> loopCores = new HashSet<List<List<EfsmTransition>>>(plainLoopCores.size());

        for(List<EfsmTransition> plainLoopCore: plainLoopCores)
        {
            LinkedList<EfsmTransition> normalisedLoopCore = new LinkedList<EfsmTransition>(plainLoopCore);
            normalisedLoopCore.addLast(normalisedLoopCore.removeFirst());
            loopCores.add(fragmentPath(normalisedLoopCore));
        }

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": traversing the loop");
        List<EfsmTransition> currentPath = new ArrayList<EfsmTransition>(headPath);
        currentPath.add(plainLoopCores.iterator().next().get(0));
        // The search starts at iteration 0 from the fragmented head plus entry transition.
        return traverseMixedLoop(loopCores, fragmentPath(currentPath), targetTransition, 0);
    }

    /**
     * Depth-first search over loop orders: at depth i each rotated core is appended; if the
     * extended path is traversable, the target is tried right after it, and then deeper extensions
     * are explored. At most loopLimit copies are appended. With loopLimit 2, cores A and B, and
     * every extension traversable, target attempts follow A, AA, AB, B, BA, BB in set order.
     * Returns the first vectors that reach the target, or null.
     */
    private List<Vector> traverseMixedLoop(Set<List<List<EfsmTransition>>> loopCores, List<List<EfsmTransition>> currentPath, EfsmTransition targetTransition, int i)
    {
        if(i == loopLimit)
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": loop limit is reached: " + loopLimit);
            return null;
        }

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": current path at iteration " + i + ":");
        logFragmentedPath(currentPath, LogLevel.DEBUG);

        for(List<List<EfsmTransition>> loopCore: loopCores)
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": proceeding with the loop:");
            logFragmentedPath(loopCore, LogLevel.DEBUG);

            // A new outer list per branch, so sibling cores all extend the same path; the fragment
            // lists inside are shared.
            List<List<EfsmTransition>> newCurrentPath = new ArrayList<List<EfsmTransition>>(currentPath);
            newCurrentPath.addAll(loopCore);

            // An untraversable extension prunes its whole subtree, since every deeper path starts
            // with that failing extension.
            if(checkFragmentedPathTraversability(newCurrentPath))
            {
                LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the new loop is traversable. Trying to reach the target transition");

                // The target goes in as its own fragment; smoothPath bridges to its source state
                // if the loop does not end there.
                List<List<EfsmTransition>> completePath = new ArrayList<List<EfsmTransition>>(newCurrentPath);
                completePath.add(Arrays.asList(targetTransition));
                List<Vector> vectors = traverseFragmentedPath(completePath);

                if(vectors != null)
                    return vectors;

                LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the target transition is still unreachable");

                vectors = traverseMixedLoop(loopCores, newCurrentPath, targetTransition, i + 1);

                if(vectors != null)
                    return vectors;
            }
            else
            {
                LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the new loop is untraversable. Rolling back");
                continue;
            }
        }

        return null;
    }

    /**
     * Decides whether a core path, once bridged by smoothPath, has a satisfiable constraint. On
     * failure it rechecks growing prefixes to find the first failing fragment. A failing core
     * fragment marks the core prefix up to it as dead. A failing bridge is replaced by the
     * shortest other simple path between the same states that keeps the prefix satisfiable, and
     * that replacement is stored in preferredBridges. If no replacement works, the core prefix up
     * to the next core fragment is marked dead.
     */
    private boolean checkFragmentedPathTraversability(List<List<EfsmTransition>> corePath)
    {
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": checking the fragmented path for traversability: ");
        logFragmentedPath(corePath, LogLevel.DEBUG);

        // Rejects without solving any core path whose leading fragments equal a known dead prefix.
        for(List<List<EfsmTransition>> untraversablePath: untraversableFragmentedPaths)
            if(corePath.size() >= untraversablePath.size() && corePath.subList(0, untraversablePath.size()).equals(untraversablePath))
                return false;

        List<List<EfsmTransition>> smoothPath = smoothPath(corePath);
        boolean traversability = checkPlainPathTraversability(toPlainPath(smoothPath));

        if(!traversability)
        {
            // currentCorePath collects the core fragments met so far, so its size is the index in
            // corePath of the next core fragment, which the failure case below relies on.
            List<List<EfsmTransition>> currentCorePath = new ArrayList<List<EfsmTransition>>();
            List<List<EfsmTransition>> newSmoothPath = new ArrayList<List<EfsmTransition>>();

            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": looking for untraversable fragment");

            for(List<EfsmTransition> fragment : smoothPath)
            {
                // Membership is by list equality, which is how core fragments are told apart from
                // inserted bridges.
                if(corePath.contains(fragment))
                    currentCorePath.add(fragment);

                newSmoothPath.add(fragment);

                // Each prefix is solved from scratch; a satisfiable prefix means the failing step
                // lies in a later fragment.
                List<EfsmTransition> plainPath = toPlainPath(newSmoothPath);
                traversability = checkPlainPathTraversability(plainPath);

                if(!traversability)
                {
                    LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the untraversable fragment: ");
                    logPlainPath(fragment, LogLevel.DEBUG);

                    // A core fragment cannot be replaced, so the core prefix ending with it is
                    // recorded as dead.
                    if(corePath.contains(fragment))
                    {
                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the untraversable fragment is in the core path");
                        untraversableFragmentedPaths.add(currentCorePath);
                        return false;
                    }

                    // The replacement must join the same two states as the failing bridge, so the
                    // fragments on both sides stay connected.
                    EfsmState sourceState = fragment.get(0).getSourceState();
                    EfsmState destinationState = fragment.get(fragment.size() - 1).getDestinationState();
                    Set<EfsmTransition> forbiddenTransitions = new HashSet<EfsmTransition>();
                    // Candidates are all simple paths between the two states, shortest first; the
                    // forbidden set is always empty here.
                    List<List<EfsmTransition>> pathCandidates = findAllPaths(sourceState, destinationState, forbiddenTransitions);

                    boolean success = false;

                    for(List<EfsmTransition> pathCandidate: pathCandidates)
                    {
                        // Skips a candidate equal to the failing bridge.
                        if(pathCandidate.equals(fragment))
                            continue;

                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": replacing the untraversable fragment with: ");
                        logPlainPath(pathCandidate, LogLevel.DEBUG);

                        // Replaces the last fragment of the prefix, which is the failing bridge or
                        // the previous candidate.
                        newSmoothPath.remove(newSmoothPath.size() - 1);
                        newSmoothPath.add(pathCandidate);

                        if(checkPlainPathTraversability(toPlainPath(newSmoothPath)))
                        {
                            success = true;
                            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": replacement is successful");

                            // Stores the working bridge so later calls to smoothPath use it
                            // between these two states.
                            Map<EfsmState, List<EfsmTransition>> bridges = preferredBridges.get(sourceState);
                            if(bridges == null)
                            {
                                bridges = new HashMap<EfsmState, List<EfsmTransition>>();
                                preferredBridges.put(sourceState, bridges);
                            }

                            bridges.put(destinationState, pathCandidate);

                            break;
                        }
                    }

                    if(!success)
                    {
                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": replacement is unsuccessful");
                        // The dead prefix ends with the core fragment that the bridge was meant to
                        // reach.
                        currentCorePath.add(corePath.get(currentCorePath.size()));
                        untraversableFragmentedPaths.add(currentCorePath);
                        return false;
                    }
                }
            }
        }

        // After a failed full check, reaching here means every prefix passed, with replacements,
        // so the value comes from the final core fragment's successful check.
        return traversability;
    }

    /**
     * Runs the same rejection and repair as checkFragmentedPathTraversability, but its goal is
     * input vectors. The whole smoothed path is solved first; during repair, vectors are generated
     * only for the prefix that holds every core fragment. Replacement bridges found here serve
     * this call only and are not stored in preferredBridges. Returns null when the path or one of
     * its prefixes is known or found to fail.
     */
    private List<Vector> traverseFragmentedPath(List<List<EfsmTransition>> corePath)
    {
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": traversing the fragmented path: ");
        logFragmentedPath(corePath, LogLevel.DEBUG);

        // Dead prefixes are rejected without any solver call.
        for(List<List<EfsmTransition>> untraversablePath: untraversableFragmentedPaths)
            if(corePath.size() >= untraversablePath.size() && corePath.subList(0, untraversablePath.size()).equals(untraversablePath))
                return null;

        List<List<EfsmTransition>> smoothPath = smoothPath(corePath);

        List<Vector> vectors = traversePlainPath(toPlainPath(smoothPath));

        if(vectors == null)
        {
            List<List<EfsmTransition>> currentCorePath = new ArrayList<List<EfsmTransition>>();
            List<List<EfsmTransition>> newSmoothPath = new ArrayList<List<EfsmTransition>>();

            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": looking for untraversable fragment");

            for(List<EfsmTransition> fragment: smoothPath)
            {
                if(corePath.contains(fragment))
                    currentCorePath.add(fragment);

                newSmoothPath.add(fragment);

                List<EfsmTransition> plainPath = toPlainPath(newSmoothPath);

                boolean success = false;

                // Once as many core fragments as corePath holds have been met, the prefix solved
                // here includes any replaced bridges, so the vectors follow the repaired path.
                if(currentCorePath.size() == corePath.size())
                {
                    vectors = traversePlainPath(plainPath);
                    success = vectors != null;
                }
                else
                    success = checkPlainPathTraversability(plainPath);

                if(!success)
                {
                    LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the untraversable fragment: ");
                    logPlainPath(fragment, LogLevel.DEBUG);

                    // A core fragment cannot be replaced, so this core path is abandoned and its
                    // prefix recorded as dead.
                    if(corePath.contains(fragment))
                    {
                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the untraversable fragment is in the core path. " +
                                "Finishing traverse of this core path");
                        untraversableFragmentedPaths.add(currentCorePath);
                        return null;
                    }

                    EfsmState sourceState = fragment.get(0).getSourceState();
                    EfsmState destinationState = fragment.get(fragment.size() - 1).getDestinationState();
                    Set<EfsmTransition> forbiddenTransitions = new HashSet<EfsmTransition>();
                    List<List<EfsmTransition>> pathCandidates = findAllPaths(sourceState, destinationState, forbiddenTransitions);

                    success = false;

                    for(List<EfsmTransition> pathCandidate: pathCandidates)
                    {
                        if(pathCandidate.equals(fragment))
                            continue;

                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": replacing the untraversable fragment with: ");
                        logPlainPath(pathCandidate, LogLevel.DEBUG);

                        // Changes only the working copy of the path for this call.
                        newSmoothPath.remove(newSmoothPath.size() - 1);
                        newSmoothPath.add(pathCandidate);

                        if(checkPlainPathTraversability(toPlainPath(newSmoothPath)))
                        {
                            success = true;
                            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": replacement is successful");
                            break;
                        }
                    }

                    if(!success)
                    {
                        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": replacement is unsuccessful");
                        // As in checkFragmentedPathTraversability, the dead prefix ends with the
                        // core fragment the bridge was meant to reach.
                        currentCorePath.add(corePath.get(currentCorePath.size()));
                        untraversableFragmentedPaths.add(currentCorePath);
                        return null;
                    }
                }
            }
        }

        // Holds either the vectors of the unrepaired path or those of the final prefix solved
        // during repair.
        return vectors;
    }

    /**
     * Solves the path's constraint and, when it is satisfiable, builds one vector per transition.
     * Each vector holds the solved inputs for that step, the transition's clock events, then
     * random values for each input the solver left unset. An unsatisfiable path is cached, so
     * longer paths starting with it are rejected without solving.
     */
    private List<Vector> traversePlainPath(List<EfsmTransition> path)
    {
        SolverResult solverResult = resolvePlainPath(path);

        if(solverResult.getStatus().equals(SolverResult.Status.SAT))
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the path is traversable. Generating input vectors");

            // Deannotation groups the solved input values by the index of the transition in the
            // path, then by input name.
            Map<Integer, Map<String, Data>> inputs = Substitutor.deannotateInputs(solverResult.getVariables());

            List<Vector> vectors = new ArrayList<Vector>(path.size());

            ListIterator<EfsmTransition> i = path.listIterator();
            while(i.hasNext())
            {
                int index = i.nextIndex();
                EfsmTransition transition = i.next();
                // A step without solved inputs gets an empty transaction here, and
                // fillUnusedInputsRandomly supplies all of its inputs.
                Map<String, Data> vectorInputs = inputs.get(index);

                Transaction transaction = new Transaction();

                if(vectorInputs != null)
                    for(Map.Entry<String, Data> input: vectorInputs.entrySet())
                        transaction.addVariable(input.getKey(), new NodeValue(input.getValue()));

                Vector vector = new Vector();

                vector.addTransaction(transaction);
                // The guarded action's clocks become the vector's events, which submitVectors
                // later processes.
                vector.addEvents(transition.getGuardedAction().getClocks());
                vector = fillUnusedInputsRandomly(vector);
                vectors.add(vector);

                LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": generated vector: " + vector);
            }

            return vectors;
        }
        else
        {
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the path is untraversable");
            untraversablePlainPaths.add(path);
        }

        return null;
    }

    /**
     * Same solve as traversePlainPath without building vectors; a failing path is cached for
     * prefix rejection.
     */
    private boolean checkPlainPathTraversability(List<EfsmTransition> path)
    {
        boolean traversability = resolvePlainPath(path).getStatus().equals(SolverResult.Status.SAT);
        if(!traversability)
            untraversablePlainPaths.add(path);
        return traversability;
    }

    /**
     * Returns UNSAT without solving when a cached untraversable path is a prefix of this one.
     * Otherwise it backtracks the path into a constraint, fills in current inner values and input
     * invariants, and solves it. Example: with [t1, t2] cached, [t1, t2, t3] is UNSAT at once,
     * while [t1] is still solved.
     */
    private SolverResult resolvePlainPath(List<EfsmTransition> path)
    {
        for(List<EfsmTransition> untraversablePath: untraversablePlainPaths)
            if(path.size() >= untraversablePath.size() && path.subList(0, untraversablePath.size()).equals(untraversablePath))
                return new SolverResultBuilder(SolverResult.Status.UNSAT).build();

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": checking the plain path for traversability: ");
        logPlainPath(path, LogLevel.DEBUG);

        // Precondition: the path starts in the simulator's current state, whose inner values the
        // constraint uses; an empty path fails on get(0) with IndexOutOfBoundsException.
        if(!simulator.getCurrentState().equals(path.get(0).getSourceState()))
            throw new IllegalArgumentException("The path is started not in the current state of the simulator");

        Efsm efsm = simulator.getStaticModel();

        Substitutor substitutor = new Substitutor(efsm);

        // backtrack yields one expression whose variables carry annotations that
        // Substitutor.deannotateName strips.
        Node pathConstraint = substitutor.backtrack(path);

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the traverse constraint: " + pathConstraint);

        // Inner variables are replaced by the simulator's current values, so the result holds only
        // from the current state.
        pathConstraint = fillExpression(pathConstraint);

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the constraint to resolve: " + pathConstraint);

        return ConstraintUtils.solve(ConstraintUtils.newConstraint(pathConstraint));
    }

    /**
     * Enumerates every path from sourceState to destinationState that uses no transition twice,
     * and no forbidden transition after the first step. Each path stops at its first arrival at
     * destinationState, so when the two states are equal the paths are cycles of at least one
     * transition. Results are sorted shortest first.
     */
    private List<List<EfsmTransition>> findAllPaths(EfsmState sourceState, EfsmState destinationState, Set<EfsmTransition> forbiddenTransitions)
    {
        Efsm efsm = simulator.getStaticModel();
        List<List<EfsmTransition>> foundPaths;

        // Unreachable pairs give an empty list.
        if(efsm.isReachable(sourceState, destinationState))
        {
            foundPaths = new ArrayList<List<EfsmTransition>>();

            for(EfsmTransition firstTransition: efsm.getOutgoingTransitions(sourceState))
            {
                foundPaths.addAll(buildPaths(Collections.singletonList(firstTransition), destinationState, forbiddenTransitions));
            }
        }
        else
            foundPaths = Collections.emptyList();

        // Collections.sort is stable, so equal-length paths keep their collected order, which
        // within one first transition follows HashSet iteration.
        Collections.sort(foundPaths, new Comparator<List<EfsmTransition>>()
        {
            @Override
            public int compare(List<EfsmTransition> list1, List<EfsmTransition> list2)
            {
                // Sizes are non-negative, so the subtraction cannot overflow.
                return list1.size() - list2.size();
            }
        });

        return foundPaths;
    }

    /**
     * Recursive depth-first extension: returns currentPath as the only result once it reaches
     * destinationState. Otherwise it extends the path with each outgoing transition that is not
     * already in it and not forbidden. Each extension copies the path, so sibling branches never
     * share a list.
     */
    private Set<List<EfsmTransition>> buildPaths(List<EfsmTransition> currentPath, EfsmState destinationState, Set<EfsmTransition> forbiddenTransitions)
    {
        Set<List<EfsmTransition>> foundPaths = new HashSet<List<EfsmTransition>>();
        // currentPath is never empty here, because findAllPaths starts it with one transition.
        EfsmState currentState = currentPath.get(currentPath.size() - 1).getDestinationState();

        if(currentState.equals(destinationState))
            foundPaths.add(currentPath);
        else
        {
            Efsm efsm = simulator.getStaticModel();
            for(EfsmTransition nextTransition: efsm.getOutgoingTransitions(currentState))
                if(!currentPath.contains(nextTransition) && !forbiddenTransitions.contains(nextTransition))
                {
                    List<EfsmTransition> newCurrentPath = new ArrayList<EfsmTransition>(currentPath);
                    newCurrentPath.add(nextTransition);
                    foundPaths.addAll(buildPaths(newCurrentPath, destinationState, forbiddenTransitions));
                }
        }

        return foundPaths;
    }

    /**
     * Prepares a path or guard expression for the solver. A variable whose deannotated name is an
     * EFSM input stays free, and the input's invariant, if any, is conjoined with the input name
     * replaced by that variable. A variable that names an inner variable with a current simulator
     * value is bound to that value. Variables of neither kind stay free.
     */
    private Node fillExpression(Node expression)
    {
        Set<NodeVariable> usedVariables = new HashSet<NodeVariable>(ExprUtils.getVariables(expression));
        List<NodeBinding.BoundVariable> bindingList = new ArrayList<NodeBinding.BoundVariable>(usedVariables.size());
        Set<Node> inputConstraints = new HashSet<Node>();
        Efsm efsm = simulator.getStaticModel();

        for(NodeVariable usedVariable: usedVariables)
        {
            String variableName = Substitutor.deannotateName(usedVariable.getName());

            // Inputs are checked first, so a name that is both an input and an inner variable is
            // treated as an input.
            if(efsm.containsInput(variableName))
            {
                Node variableConstraint = efsm.getInvariantCondition(variableName);

                // Each annotated variable gets its own copy of the invariant, so every step's
                // input is constrained on its own.
                if(variableConstraint != null)
                    inputConstraints.add(Transformer.substitute(variableConstraint, variableName, usedVariable));

                continue;
            }

            Map<String, NodeValue> innerVariables = simulator.getInnerValues();
            if(innerVariables.containsKey(variableName))
                bindingList.add(NodeBinding.bindVariable(usedVariable, innerVariables.get(variableName)));
        }

        // All bindings are substituted in one pass.
        expression = Transformer.substituteAllBindings(new NodeBinding(expression, bindingList));

        // With no invariants the expression gets no extra conjunct.
        if(!inputConstraints.isEmpty())
        {
            Node inputConstraint = ExprUtils.getConjunction(inputConstraints.toArray(new Node[inputConstraints.size()]));
            expression = Node.AND(expression, inputConstraint);
        }

        return expression;
    }

    /**
     * Adds one more transaction holding a value for each EFSM input the vector does not set yet.
     * An input without an invariant gets a random value of its type. A LOGIC_INTEGER input whose
     * invariant is an operation with two operation operands must have a >= comparison first and a
     * <= comparison second; it gets a random value folded into that range, and other shapes of
     * that kind throw. Remaining invariants are solved as they stand. Returns the same vector,
     * modified.
     */
    private Vector fillUnusedInputsRandomly(Vector inputVector)
    {
        Efsm efsm = simulator.getStaticModel();
        Transaction randomlyFilledTransaction = new Transaction();
        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": generating random values for unused inputs");

        for(String inputName: efsm.getInputDataTypes().keySet())
            if(!inputVector.containsVariable(inputName))
            {
                Node constraint = efsm.getInvariantCondition(inputName);
                NodeValue value;

                if(constraint == null)
                    value = new NodeValue(Random.newValue(efsm.getInputDataType(inputName)));
                else
                {
                    // Only the shape of the operands is tested here; the outer operation itself is
                    // not checked.
                    if(efsm.getInputDataType(inputName).getTypeId() == DataTypeId.LOGIC_INTEGER && constraint instanceof NodeOperation && ((NodeOperation)constraint).getOperandCount() == 2
                            && ((NodeOperation)constraint).getOperand(0) instanceof NodeOperation && ((NodeOperation)constraint).getOperand(1) instanceof NodeOperation)
                    {
                        NodeOperation firstCondition = (NodeOperation)((NodeOperation)constraint).getOperand(0);
                        NodeOperation secondCondition = (NodeOperation)((NodeOperation)constraint).getOperand(1);

                        if(firstCondition.getOperationId().equals(StandardOperation.GREATEREQ) && secondCondition.getOperationId().equals(StandardOperation.LESSEQ))
                        {
                            // Bounds come from the second operand of each comparison and are cast
                            // to NodeValue, so a bound that is not a literal fails with
                            // ClassCastException.
                            int min = ((NodeValue)firstCondition.getOperand(1)).getInteger().intValue();
                            int max = ((NodeValue)secondCondition.getOperand(1)).getInteger().intValue();

                            // Inclusive bounds: the modulus counts both ends of the range.
                            NodeValue modulus = new NodeValue(Data.newInteger(max - min + 1));
                            NodeValue minValueNode = new NodeValue(Data.newInteger(min));

                            value = new NodeValue(Random.newValue(DataType.INTEGER));
                            NodeVariable targetVariable = new NodeVariable(inputName, DataType.INTEGER);

                            // value = random mod (max - min + 1) + min. With min 2, max 10 and a
                            // random 21 this is 21 mod 9 + 2 = 5.
                            NodeOperation moduledValueComputation = new NodeOperation(StandardOperation.MOD, new Node[]{value, modulus});
                            NodeOperation valueComputation = new NodeOperation(StandardOperation.ADD, new Node[]{moduledValueComputation, minValueNode});

                            NodeOperation assignment = new NodeOperation(StandardOperation.EQ, new Node[]{targetVariable, valueComputation});

                            SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(assignment));
                            if(result.getStatus() != SolverResult.Status.SAT)
                                throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input " + inputName + " due to the errors: " + result.getErrors());

                            // The input is the only variable in the equation, so the first solved
                            // variable carries its value.
                            value = new NodeValue(result.getVariables().iterator().next().getData());
                        }
                        else
                            throw new IllegalArgumentException("Such invariant is currently unsupported: " + constraint);
                    }
                    else
                    {
                        // Other invariants are solved directly; the value taken is the solver's
                        // first variable, not a random one.
                        SolverResult result = ConstraintUtils.solve(ConstraintUtils.newConstraint(constraint));
                        if(result.getStatus() != SolverResult.Status.SAT)
                            throw new RetrascopeRuntimeException("Failed to resolve invariant constraint on input " + inputName + " due to the errors: " + result.getErrors());

                        value = new NodeValue(result.getVariables().iterator().next().getData());
                    }
                }

                randomlyFilledTransaction.addVariable(inputName, value);
            }

        // The extra transaction is added only when at least one input was missing, after the
        // transactions already in the vector.
        if(!randomlyFilledTransaction.isEmpty())
        {
            inputVector.addTransaction(randomlyFilledTransaction);
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": randomly generated transaction: " + randomlyFilledTransaction);
        }
        else
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": all inputs are already set");

        return inputVector;
    }

    /**
     * Finds inputs that make a guarded action's guard true from the simulator's current state.
     * Inner values and input invariants are filled in and the guard is solved. Solved values whose
     * names are EFSM inputs go into one transaction next to the action's clock events. Returns
     * null when the guard is unsatisfiable.
     */
    private Vector enableGuardedAction(GuardedAction guardedAction)
    {
        Node guardExpression = fillExpression(guardedAction.getGuard().toNode());
        Constraint targetConstraint = ConstraintUtils.newConstraint(guardExpression);

        LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": generating an input vector for the guard expression " + guardExpression);

        SolverResult solverResult = ConstraintUtils.solve(targetConstraint);

        if(solverResult.getStatus().equals(SolverResult.Status.SAT))
        {
            Efsm efsm = simulator.getStaticModel();
            Vector inputVector = new Vector();
            Transaction transaction = new Transaction();

            for(Variable variable: solverResult.getVariables())
            {
                String variableName = variable.getName();
                if(efsm.getInputDataTypes().containsKey(variableName))
                    transaction.addVariable(variableName, new NodeValue(variable.getData()));
            }

            inputVector.addEvents(guardedAction.getClocks());

            // A guard that needs no inputs yields a vector holding only clock events.
            if(!transaction.isEmpty())
                inputVector.addTransaction(transaction);

            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": the input vector has been generated successfully: " + inputVector);

            return inputVector;
        }
        else
            LOGGER.log(LogLevel.DEBUG, logEntryHeader + ": failed to generate an input vector");

        return null;
    }

    /**
     * Logs each fragment as a header line followed by its transitions.
     */
    private void logFragmentedPath(List<List<EfsmTransition>> fragmentedPath, Level logLevel)
    {
        for(List<EfsmTransition> fragment: fragmentedPath)
        {
            LOGGER.log(logLevel, logEntryHeader + ": path fragment: ");
            logPlainPath(fragment, logLevel);
        }
    }

    /**
     * Logs one line per transition.
     */
    private void logPlainPath(List<EfsmTransition> plainPath, Level logLevel)
    {
        for(EfsmTransition transition: plainPath)
            LOGGER.log(logLevel, logEntryHeader + ": " + transition.toString());
    }

    /**
     * Searches the known traversable paths for the one where the transition occurs earliest and
     * returns the transitions before it, as a subList view of that stored path. Example: for c,
     * among [a, b, c] and [d, c] the result is [d]. A transition at index 0 gives an empty list,
     * and null is returned when no known path contains it.
     */
    private List<EfsmTransition> findShortestTraversablePath(EfsmTransition transition)
    {
        List<EfsmTransition> shortestPath = null;

        for(List<EfsmTransition> traversablePath: traversablePaths)
        {
            // indexOf finds the first occurrence in each path, so a later repeat never yields a
            // longer head.
            int index = traversablePath.indexOf(transition);
            // Strictly smaller, so among equal lengths the first path in set iteration order wins.
            if(index != -1 && (shortestPath == null || index < shortestPath.size()))
                shortestPath = traversablePath.subList(0, index);
        }

        return shortestPath;
    }
}
