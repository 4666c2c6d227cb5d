package amazon.fluid.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Renders states, executes state transactions, and maps state IDs to views.
 * <p/>
 * The main responsibility of this class is to apply state changes to its local collection of
 * states, map the states to {@link StatePresenter} instances, and dispatch invalidation events.
 */
public final class StateContainer<CONTAINER extends View & PresentationHost<? extends StateFactory>> {

  /**
   * Read in step 3 to create, attach and update a view for each active state.
   */
  public final ArrayList<PresenterState> activeStates = new ArrayList<>();
  public final SparseArray<StatePresenter> presenters = new SparseArray<>();
  public final StateIdMapping stateIdMap;

  /**
   * These two are consumed together and cleared only after a complete pass of applyPendingStates.
   */
  public final ArrayList<PresenterState> pendingStates = new ArrayList<>();
  public final HashSet<PresenterState> removedStates = new HashSet<>();

  /**
   * All transaction work is posted here, so it runs on the main looper.
   */
  public final StateContainer<CONTAINER>.TransactionHandler handler = new TransactionHandler();

  /**
   * Weak references keep this container from holding the view or listener alive. If either is
   * cleared, pending work stays queued and is not applied.
   */
  public final WeakReference<StateChangeListener> listenerRef;
  public final WeakReference<CONTAINER> containerRef;

  public StateContainer(CONTAINER container, StateChangeListener listener, StateIdMapping stateIdMap) {
    this.listenerRef = new WeakReference<StateChangeListener>(listener);
    this.containerRef = new WeakReference<CONTAINER>(container);
    this.stateIdMap = stateIdMap;
  }

  /**
   * Applies a queued update immediately so callers see the states in place. If no UPDATE_MSG is
   * queued, nothing runs.
   */
  public final void ensureTransactionsComplete() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // Checking and removing under one lock on the handler keeps two lockers from both applying
      // the same queued update.
      synchronized (handler) {
        if (handler.hasMessages(TransactionHandler.UPDATE_MSG)) {
          handler.removeMessages(TransactionHandler.UPDATE_MSG);
          applyPendingStates();
        }
      }
    } else {
      throw new IllegalStateException("ensureStateTransactionsComplete must be called from the UI thread");
    }
  }

  public final void applyPendingStates() {
    // When both lists are empty no transaction begins and no listener is called.
    if (!(pendingStates.isEmpty() && removedStates.isEmpty())) {
      final StateChangeListener listener = listenerRef.get();
      CONTAINER container = containerRef.get();

      // If either reference has been cleared, the pending lists are kept for a later call.
      if (listener!= null && container != null) {
        // -------------------------------------------------------------------------
        // 1.  Start a transaction and process item removals.
        // -------------------------------------------------------------------------
        listener.beginTransaction();
        for (PresenterState pendingStateToRemove : removedStates) {
          StatePresenter presenter = presenters.get(pendingStateToRemove.id);
          presenter.states.remove(pendingStateToRemove.id);
        }

        // -------------------------------------------------------------------------
        // 2.  Process adds and mapping StatePresenters
        // -------------------------------------------------------------------------
        for (PresenterState stateToAdd : pendingStates) {
          // first, find a presenter to use that is already mapped to a presenter of this state
          StatePresenter presenter = presenters.get(stateToAdd.id);

          // now look for presenters mapped to a related state
          final int[] relatedStateIds = stateIdMap.relatedStateIds.get(stateToAdd.id);
          // Lookup order is: a presenter already mapped for this state, then one mapped under a
          // related id, then a pooled one for the state, then a pooled one for a related id, and
          // finally a new one from the factory.
          if (presenter == null && relatedStateIds != null) {
            for (final int relatedStateId : relatedStateIds) {
              // Zero entries in a related-id array are ignored, and the first mapped match in
              // array order wins.
              if (relatedStateId != 0) {
                presenter = presenters.get(relatedStateId);
                if (presenter != null) {
                  break;
                }
              }
            }
          }

          if (presenter == null) {
            final CONTAINER host = containerRef.get();
            if (host != null) {
              StatePresenterFactory factory = host.getStatePresenterFactory();
              Context presentationContext = host.getPresentationContext();
              SparseArray<Set<StatePresenter>> pool = factory.presenterPool;

              // second, try to find a presenter in the factory's pool
              Set<StatePresenter> pooled = pool.get(stateToAdd.id);
              Iterator<StatePresenter> pooledIterator;
              // The presenter is removed from the pool so it is never handed out twice. Which one
              // is taken follows HashSet iteration order.
              if (pooled != null && (pooledIterator = pooled.iterator()).hasNext()) {
                presenter = pooledIterator.next();
                pooledIterator.remove();
              }

              // then look in the pool for presenters of the related states
              final int[] pooledStateIds = factory.stateIdMap.relatedStateIds.get(stateToAdd.id);
              if (presenter == null && pooledStateIds != null) {
                for (final int pooledStateId : pooledStateIds) {
                  if (pooledStateId != 0) {
                    Set<StatePresenter> related = pool.get(pooledStateId);
                    Iterator<StatePresenter> relatedIterator;
                    if (related != null && (relatedIterator = related.iterator()).hasNext()) {
                      presenter = relatedIterator.next();
                      relatedIterator.remove();
                    } else {
                      presenter = null;
                    }
                    if (presenter != null) {
                      break;
                    }
                  }
                }
              }

              // third, if the factory does not have any presenters, then create one
              if (presenter == null) {
                // Binding happens before any createView so presenters can rely on their style
                // attributes and layout params. A null from createPresenter skips binding.
                presenter = factory.createPresenter(presentationContext);
                if (presenter != null) {
                  // call bind presenter to ensure presenters can assume they are properly prepared for view creation
                  factory.bindPresenter(presentationContext, presenter);
                }
              }

              // fourth, assume the factory is unable to create presenters for this state, so
              // do not add the state at all and throw an exception
              if (presenter == null) {
                // This throw leaves endTransaction uncalled and both pending lists intact, so the
                // next update processes them again.
                throw new IllegalStateException("Unable to locate presenter for state " + stateToAdd);
              }

              // now map the state
              presenters.put(stateToAdd.id, presenter);
            }
          } else {
            // we found a presenter, so it is already mapped to related states, so just try to map
            // the state
            presenters.put(stateToAdd.id, presenter);
          }

          // add the state to the presenter
          SparseArray attachedStates = presenter.states;
          attachedStates.put(stateToAdd.id, stateToAdd);
          // Every attached state receives this container's handler.
          stateToAdd.handler = handler;
        }

        // -------------------------------------------------------------------------
        // 3. Process state removals and updates
        // -------------------------------------------------------------------------
        container = containerRef.get();
        // Both references are read again because weak references can clear at any time. If either
        // is gone, step 3 is skipped but endTransaction still runs.
        final StateChangeListener changeListener = listenerRef.get();
        if (changeListener != null && container != null) {
          // remove the presenters that are left without states
          for (PresenterState removedState : removedStates) {
            StatePresenter presenter = presenters.get(removedState.id);
            if (presenter != null) {
              SparseArray presenterStates = presenter.states;
              // Only presenters left with no states are detached and pooled; the others keep
              // serving their remaining states.
              if (presenterStates.size() == 0) {
                // now dispatch change listener updates and update the factory pool
                final StateChangeListener presenterChangeListener = listenerRef.get();
                if (presenterChangeListener != null) {
                  // Listeners hear of the detach before the presenter returns to the pool.
                  presenterChangeListener.onPresenterDetached(presenter);
                }

                final CONTAINER host = containerRef.get();
                if (host != null) {
                  StatePresenterFactory factory = host.getStatePresenterFactory();
                  while (presenterStates.size() > 0) {
                    presenterStates.remove(0);
                  }
                  // return the presenter to the factory's pool
                  SparseArray<Set<StatePresenter>> pool = factory.presenterPool;
                  Set<StatePresenter> pooled = pool.get(removedState.id);
                  // The pool set for a key is created on the first return to it.
                  if (pooled == null) {
                    pooled = new HashSet<>();
                    pool.put(removedState.id, pooled);
                  }
                  pooled.add(presenter);
                }

                // now remove related stateID references
                final int[] relatedStateIds = stateIdMap.relatedStateIds.get(removedState.id);
                // Mappings under every related id are dropped too, so a later add of a related
                // state cannot reach a presenter that is now in the pool.
                if (relatedStateIds != null) {
                  for (final int relatedStateId : relatedStateIds) {
                    presenters.remove(relatedStateId);
                  }
                }
              }
              presenters.remove(removedState.id);
            }
          }
          // attach and update the presenters of the active states
          for (PresenterState activeState : activeStates) {
            // Nothing here clears view, so a presenter taken from the pool keeps its view and
            // skips createView.
            final StatePresenter presenter = presenters.get(activeState.id);
            if (presenter.view == null) {
              presenter.createView((container.getPresentationContext()));
            }
            // onPresenterAttached and updateView run on every pass for every active state,
            // including presenters that were already attached.
            changeListener.onPresenterAttached(presenter);

            presenter.updateView((container.getPresentationContext()));
          }
          // Cleared only after every step has completed.
          removedStates.clear();
          pendingStates.clear();
        }
        listener.endTransaction();
      }
    }
  }

  public final class TransactionHandler extends Handler {
    private static final int INVALIDATE_MSG = 0;
    private static final int UPDATE_MSG = 1;

    public TransactionHandler() {
      // Bound to the main looper whatever thread constructs it, so updates and invalidations
      // always run on the UI thread.
      super(Looper.getMainLooper());
    }

    @Override
    public final String getMessageName(Message message) {
      switch (message.what) {
        case INVALIDATE_MSG:
          return "INVALIDATE_MSG";
        case UPDATE_MSG:
          return "UPDATE_MSG";
        default:
          return super.getMessageName(message);
      }
    }

    @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
        case INVALIDATE_MSG:
          Object obj = msg.obj;
          // INVALIDATE_MSG carries the presenter key as an Integer in obj; any other payload is
          // ignored.
          if (obj != null && obj instanceof Integer) {
            final StatePresenter p = presenters.get((Integer) obj);
            if (p != null) {
              final View view = containerRef.get();
              if (view != null) {
                // The class bound on CONTAINER guarantees that the view implements
                // PresentationHost.
                p.updateView(((PresentationHost) view).getPresentationContext());
              }
            }
          }
          break;
        case UPDATE_MSG:
          applyPendingStates();
          break;
        default:
          break;
      }
      super.handleMessage(msg);
    }
  }
}
