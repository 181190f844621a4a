package net.syralia.edp.common;

import java.util.LinkedList;

import net.syralia.edp.server.TimedConnection;

/**
 * This class manages timers for the TransportServer.
 *
 */
public class TransportTimersHandler {


  /**
   * Interval for which to check the timers.
   */
  private static final int INTERVAL = 1000;


  /**
   * Name to use for the thread this class creates.
   */
  private static final String THREAD_NAME = "KeepAliveTimers";


  /**
   * List of connections having receive timers.
   */
  private LinkedList listRx = null;


  /**
   * List of connections having transmit timers.
   */
  private LinkedList listTx = null;


  /**
   * Whether this class has been instructed to stop.
   */
  private volatile boolean stopped = false;


  /**
   * The internal thread.
   */
  private volatile Thread thread = null;


  /**
   * The only instance of this class.
   */
  private static TransportTimersHandler instance = null;


  /**
   * Sole constructor.
   */
  private TransportTimersHandler() {
    // Construction already starts the timer thread, so the first getInstance call spawns it.
    listRx = new LinkedList();
    listTx = new LinkedList();
    stopped = false;
    startThread();
  }


  /**
   * Accesses the sole instance of TransportTimersHandler.
   *
   * @return The sole instance of TransportTimersHandler.
   */
  public static synchronized TransportTimersHandler getInstance() {
    // Synchronized lazy creation ensures only one instance, and so only one thread, is made.
    if( instance == null ) {
      instance = new TransportTimersHandler();
    }
    return( instance );
  }


  /**
   * Adds the given connection to the transmit timers list.
   *
   * @param connection The connection to add.
   */
  public synchronized void addTx( TimedConnection connection ) {
    // Scans from the tail and inserts after the last entry whose expiry is less than or equal to
    // the new one. This keeps the list ascending, with equal times in arrival order. For example,
    // [10,20,30] plus 20 gives [10,20,20new,30]. An earlier expiry than all entries goes to index
    // 0.
    int i = 0;
    for( int j = listTx.size() - 1; j >= 0; j-- ) {
      if( ( (TimedConnection)listTx.get( j ) ).getExpiresTx() <=
            connection.getExpiresTx() ) {
        i = j + 1;
        break;
      }
    }
    listTx.add( i, connection );
  }

  /**
   * Resets ("bumps") the position of a TimedConnection on the transmit timers
   * timers list.
   *
   * @param connection The connection to reset.
   */
  public synchronized void resetTx( TimedConnection connection ) {
    // The expiry may have changed, so the entry is removed and reinserted to restore the order.
    listTx.remove( connection );
    addTx( connection );
  }


  /**
   * Removes the given connection from the transmit timers list.
   *
   * @param connection The connection to remove.
   */
  public synchronized void removeTx( TimedConnection connection ) {
    listTx.remove( connection );
  }


  /**
   * Adds the given connection to the receive timers list.
   *
   * @param connection The connection to add.
   */
  public synchronized void addRx( TimedConnection connection ) {
    // Same ordered insertion as addTx, keyed on the receive expiry.
    int i = 0;
    for( int j = listRx.size() - 1; j >= 0; j-- ) {
      if( ( (TimedConnection)listRx.get( j ) ).getExpiresRx() <=
            connection.getExpiresRx() ) {
        i = j + 1;
        break;
      }
    }
    listRx.add( i, connection );
  }


  /**
   * Resets ("bumps") the position of a TimedConnection on the receive timers
   * timers list.
   *
   * @param connection The connection to reset.
   */
  public synchronized void resetRx( TimedConnection connection ) {
    listRx.remove( connection );
    addRx( connection );
  }


  /**
   * Removes the given connection from the receive timers list.
   *
   * @param connection The connection to remove.
   */
  public synchronized void removeRx( TimedConnection connection ) {
    listRx.remove( connection );
  }


  /**
   * Stops the processing of this TransportTimersHandler.
   *
   * Post-condition: This TransportTimersHandler is interrupted and will
   * process no more timeouts.
   */
  public void stop() {
    // Interrupting ends the sleep early. One more timer pass still runs before the loop sees the
    // flag.
    stopped = true;
    if( thread != null ) {
      thread.interrupt();
    }
  }


  /**
   * Restarts the processing of this TransportTimersHandler.
   *
   * Post-condition: This TransportTimersHandler is restarted and will
   * process timers unless stop() is called.
   */
  public synchronized void restart() {
    // Only starts a new thread after stop. Both lists are kept as they are. An old thread still in
    // its last pass ends there, since it is no longer the current one.
    if( stopped ) {
      stopped = false;
      startThread();
    }
  }


  /**
   * Starts the processing thread for this TransportTimersHandler.
   */
  private void startThread() {
    thread =
      new Thread(
        new Runnable() {
          public void run() {
            processTimers();
          }
        },
        THREAD_NAME
      );
    thread.start();
  }


  /**
   * Processes the connections in the timers lists. Should be started in its
   * own thread.
   *
   * Precondition: the connections are sorted in the list by timeout
   * (ascending).
   *
   * Postcondition: all connections are removed which have already been timed
   * out, the appropriate timeout action is taken on these connections.
   */
  private void processTimers() {
    // currTime is updated only after sleeping, so both checks in a pass use the same time.
    long currTime = System.currentTimeMillis();
    long nextTime = 0;
    boolean timeout = false;

    while( !stopped && thread == Thread.currentThread() ) {
      // Sleep for a bit
      nextTime = currTime + INTERVAL;
      try {
        // Sleeps again if it woke early. The loop ends only once currTime has passed nextTime.
        while( nextTime >= currTime ) {
          Thread.sleep( nextTime - currTime );
          currTime = System.currentTimeMillis();
        }
      } catch( InterruptedException e ) {
      }

      // Check transmit timers
      do {
        TimedConnection c = null;
        // The lock is held only to peek and remove. The wakeup calls run outside it, so other
        // threads can add or reset timers meanwhile.
        synchronized( this ) {
          if( listTx.size() > 0 ) {
            c = (TimedConnection)listTx.getFirst();
          }
        }
        // The list is sorted, so the first entry that is not yet due ends the scan. An expiry
        // equal to currTime is not yet due.
        if( ( c == null ) || ( currTime <= c.getExpiresTx() ) ) {
          timeout = false;
          break;
        }
        synchronized( this ) {
          // Removes by object, because the list may have changed between the two locked blocks.
          listTx.remove( c );
        }
        // The connection is now off the list. It must be added again to be timed again.
        c.wakeupTx();
        timeout = true;
      } while( timeout );

      // Check receive timers
      do {
        TimedConnection c = null;
        synchronized( this ) {
          if( listRx.size() > 0 ) {
            c = (TimedConnection)listRx.getFirst();
          }
        }
        if( ( c == null ) || ( currTime <= c.getExpiresRx() ) ) {
          timeout = false;
          break;
        }
        synchronized( this ) {
          // Removes by object, because the list may have changed between the two locked blocks.
          listRx.remove( c );
        }
        // The connection is now off the list. It must be added again to be timed again.
        c.wakeupRx();
        timeout = true;
      } while( timeout );
    }
  }
}
