package net.syralia.protocol.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.syralia.protocol.common.DeviceIdentifier;
import net.syralia.util.PropertiesManager;
import net.syralia.util.log.Log;

/**
 * Keeps track of the connections to specific devices.
 */
public class DeviceConnectionManager
{
  /** If true, dump debugging statements. */
  private boolean debugEnabled;

  /**
   * Read from the system properties at stop time. Only the exact value "true" enables it.
   */
  private static final String APPLY_SHUTDOWN_STRATEGY
  = "server.apply.shutdown.strategy";

  /**
   * Compared case-insensitively with "verbose"; any other value gives the standard strategy.
   */
  private static final String CONNECTION_LOGMODE_PROP 
  = "server.connection.logmode";
  private static final String CONNECTION_LOGMODE_PROP_STANDARD
  = "standard";
  private static final String CONNECTION_LOGMODE_PROP_VERBOSE
  = "verbose";
  private static final String CONNECTION_LOGMODE_PROP_DEFAULT
  = CONNECTION_LOGMODE_PROP_STANDARD;

  /**
   * Per-device notification state. NOT_DONE is set on add. IN_PROGRESS is set while one removing
   * thread notifies listeners. No entry means no notification is pending.
   */
  private static final int NOTIFY_NOT_DONE        = 0; 
  private static final int NOTIFY_IN_PROGRESS     = 1; 

  /**
   * Seconds. Each wait in removeConnection lasts this times 1000 plus 100 ms; 10 gives 10100 ms.
   */
  private static final int NOTIFY_WAIT_DEF        = 10; // seconds
  /**
   * Read once, when the class is loaded.
   */
  private static final int maxWaitNotification
  = PropertiesManager.getInstance().getNumericProperty
  ("server.max.wait.notification", NOTIFY_WAIT_DEF);

  /** Unique instance. */
  private static DeviceConnectionManager dcm = null;

  /**
   * Guarded by its own monitor, which also signals removals to addDeviceConnection.
   */
  private Map /* of DeviceIdentifier, DeviceConnection */ connections;
  /**
   * Guarded by its own monitor, which also signals completed notifications to waiting removers.
   */
  private Map /* of DeviceIdentifier, Integer */ notifyConnections;
  private ArrayList /* of DeviceConnectionListener */ listeners;
  private LogStrategy log;
  private boolean acceptingConnections;

  /**
   * Called only by the thread that owns the lost-connection notification, after the regular
   * listeners.
   */
  private DeviceConnectionListener lastConnectionLostListener = null;

  /**
   * Constructor.
   */
  private DeviceConnectionManager()
  {
    debugEnabled = "true".equals (PropertiesManager.getInstance().getProperty
        ("server.debug.messages"));
    updateLogStrategy();

    connections = new HashMap();
    notifyConnections = new HashMap();
    listeners = new ArrayList();
    acceptingConnections = true;
  }

  /**
   * Returns an instance of class <code>DeviceConnectionManager</code>.
   * The first call to this method creates the instance of class.
   *
   * @return the instance of <code>DeviceConnectionManager</code>.
   */
  public static synchronized DeviceConnectionManager getInstance()
  {
    // Created on first use. stop() clears it, so the next call builds a fresh instance with no
    // listeners.
    if (dcm == null)
    {
      dcm = new DeviceConnectionManager();
    }
    return dcm;
  }
 
  /**
   * Shut down all device connections. 
   */
  private void shutdownConnections()
  {
    Iterator deviceIDs = getDeviceIDs();
    while (deviceIDs.hasNext())
    {
      DeviceIdentifier deviceID = (DeviceIdentifier) deviceIDs.next();
      DeviceConnection deviceConnection = getDeviceConnection (deviceID);
      // Null when the connection was removed since the IDs were copied.
      if (deviceConnection != null)
        deviceConnection.shutdownConnection();
    }
  }

  /** 
   * Disconnects all device connections.
   */
  public void stop()
  {
    // All connections are disconnected before the optional shutdown pass.
    Iterator deviceIDs = getDeviceIDs();
    while (deviceIDs.hasNext())
    {
      DeviceIdentifier deviceID = (DeviceIdentifier) deviceIDs.next();
      DeviceConnection deviceConnection = getDeviceConnection (deviceID);
      if (deviceConnection != null)
        deviceConnection.disconnect();
    }

    boolean applyShutdownStrategy = "true".equals (System.getProperty
        (APPLY_SHUTDOWN_STRATEGY));
    if (applyShutdownStrategy)
    {
      shutdownConnections();
    }

    // Drops the singleton; listeners and connections of this instance are not carried over.
    dcm = null;
  }

  /**
   * @param deviceID the device ID to find the connection.
   * @return a <code>DeviceConnection</code> instance referenced by the
   *         device ID.
   */
  public DeviceConnection getDeviceConnection (DeviceIdentifier deviceID)
  {
    DeviceConnection deviceConnection = null;

    synchronized (connections)
    {
      deviceConnection = (DeviceConnection) connections.get (deviceID);
    }

    return deviceConnection;
  }

  /**
   * Adds a device connection to the manager.
   *
   * @param deviceID the device ID.
   * @param deviceConnection the device connection.
   */
  public void addDeviceConnection (DeviceIdentifier deviceID, 
      DeviceConnection deviceConnection)
  {
    // While not accepting, the new connection is disconnected and never registered.
    if (acceptingConnections)
    {
      log.onAddingDeviceConnection (deviceConnection);

      synchronized (connections)
      {
        if (connections.containsKey (deviceID))
        {
          //A previous connection with the same id is still registered:
          //close its transport so it gets removed.
          DeviceConnection oldDeviceConnection = (DeviceConnection) 
          connections.get (deviceID);
          log.onRemovingStaleConnection (deviceID);

          // Closing the old transport is expected to lead to its removal, which calls notifyAll on
          // connections.
          oldDeviceConnection.closeTransport();

          //wait until the previous connection has been removed
          while (connections.containsKey (deviceID))
          {
            try
            {
              // wait releases the connections lock, so removeConnection can take it. Interrupts
              // are ignored and the loop re-checks.
              connections.wait();
            }
            catch (InterruptedException ie) { } 
          } 
        }

        // Replaces any entry under this ID.
        connections.put (deviceID, deviceConnection);
      }

      synchronized (notifyConnections)
      {
        // Resets the state, so the next removal notifies listeners exactly once.
        notifyConnections.put (deviceID,
            new Integer (NOTIFY_NOT_DONE));  
      }

      // Listeners are called with no lock held.
      notifyNewConnection (deviceID);
    }
    else
    {
      debug ("New connections are not being accepted.");
      deviceConnection.disconnect();
    }
  }

  /**
   * Removes a device connection listener from this manager.
   */
  public void removeConnectionListener (DeviceConnectionListener listener)
  {
    synchronized (listeners)
      {
        listeners.remove (listener);
      }
  }

  /**
   * Removes a device connection from the table.
   *
   * @param deviceID the ID of the device to remove.
   * @return the removed device connection.
   */
  private Object removeConnection (DeviceIdentifier deviceID)
  {
    // Returns the removed connection, or null when another thread handled the removal or the wait
    // gave up.
    Object deviceConnection = null;

    boolean notifyConnectionLost = false;
    long time = 0;
    Integer notifyStatus;

    // The first thread to find NOT_DONE claims the notification by setting IN_PROGRESS. Later
    // threads wait for it to finish. A missing entry ends the loop without notifying.
    do {
      synchronized (notifyConnections)
        {
          notifyStatus = (Integer) notifyConnections.get (deviceID);

          if (notifyStatus != null)
            {
              switch (notifyStatus.intValue())
                {
                case NOTIFY_NOT_DONE:
                  {
                  //set a notify informing that connection is lost
                  notifyConnections.put (deviceID,
                      new Integer (NOTIFY_IN_PROGRESS));  

                  // Null ends the loop.
                  notifyStatus = null;
                  notifyConnectionLost = true;
                  break;
                }
              case NOTIFY_IN_PROGRESS:
                {
                  try
                    {
                      // Set only on the first wait, so the time limit counts from there.
                      if (time == 0)
                        {
                          //get the current time to loop using a 
                          //MAX TIME for the notification event process	 
                          time = new Date().getTime();
                        }

                      // Releases the lock while waiting; the owning thread's notifyAll ends the
                      // wait early.
                      notifyConnections.wait 
                      ((maxWaitNotification * 1000) + 100);

                      //if the first notifier did not return yet, ensure that
                      //other notifier remove connection after this max wait interval
                      if (maxWaitNotification > 0 &&
                          (new Date().getTime() >= (time + (maxWaitNotification * 1000))))
                        {
                          //check if listener has completed the notification
                          notifyStatus = (Integer) notifyConnections.get (deviceID);
                          if (notifyStatus != null && notifyStatus.intValue() == NOTIFY_IN_PROGRESS)
                            {
                              //remove any notification condition for this connection
                              //so that this connection can be removed.
                              notifyConnections.remove (deviceID);
                              notifyConnections.notifyAll(); //notify that the notification process has complete
                              notifyStatus = null;
                              notifyConnectionLost = false;
                              // Leaves the switch; the null status then ends the loop.
                              break;
                            }

                          //if the notification did not return we must force a exit.
                          return null;
                        }
                    }

                  catch (InterruptedException ie)
                    {
                    }

                  // An entry that is gone or new means the owning thread has removed this
                  // connection, and a replacement may be in; else loop to wait again.
                  if (notifyConnections.get (deviceID) != notifyStatus)
                    return null;
                  break;
                }
                }  
            }
        }
    }
  while (notifyStatus != null);

  if (notifyConnectionLost)
    {
      //notify the listeners
      notifyConnectionLost (deviceID);

      // If a timed-out waiter removed the state meanwhile, it now owns the removal and this thread
      // backs out.
      synchronized (notifyConnections)
        {
          Integer verifyIfAlreadyRemovedThisConnection =
            (Integer) notifyConnections.get (deviceID);

          if (verifyIfAlreadyRemovedThisConnection != null &&
              verifyIfAlreadyRemovedThisConnection.intValue() == NOTIFY_IN_PROGRESS)
            {

            }
          else
            {
              return null; //we lost the control once more
            }
        }		

  //this is the place to trigger any outside data callback 
  //since we can remove this connection without any
  //interference of other thread due to the notification 
  //process which is in progress.
  if (lastConnectionLostListener != null)
    lastConnectionLostListener.lostConnection (deviceID);

  // The same check again. Removing the entry marks the notification complete, and notifyAll wakes
  // waiting removers.
  synchronized (notifyConnections)
    {
      Integer verifyIfAlreadyRemovedThisConnection =
        (Integer) notifyConnections.get (deviceID);
      if (verifyIfAlreadyRemovedThisConnection != null &&
          verifyIfAlreadyRemovedThisConnection.intValue() == NOTIFY_IN_PROGRESS)
        {
          notifyConnections.remove (deviceID); //since its done
          //completing the cycle of notification success

          notifyConnections.notifyAll(); //notify that the notification process has complete
        }
      else
        {
          return null;
        }		  
    }
    }

    // notifyAll wakes an addDeviceConnection waiting for a stale connection under this ID to go.
    synchronized (connections)
      {
        deviceConnection = connections.remove (deviceID);

        connections.notifyAll(); //confirms deletion of this connection
      }

    return deviceConnection;
  }
  
  public void setLastConnectionLostListener(DeviceConnectionListener listener)
  {
    this.lastConnectionLostListener = listener;
  }

  public boolean hasConnections()
  {
    if (connections.size() > 0)
      return true;
    return false;
  }

  /**
   * @param deviceID removes the device connection from the table.
   */
  public void removeDeviceConnection (DeviceIdentifier deviceID)
  {
    Object deviceConnection = removeConnection (deviceID);

    // Null means there is nothing to log.
    if (deviceConnection != null)
    {
      log.onRemovedDeviceConnection ((DeviceConnection) deviceConnection);
    }
  }

  /**
   * Stop accepting new connections.
   */
  public void stopAcceptingConnections()
  {
    // Only later addDeviceConnection calls are affected; existing connections stay.
    acceptingConnections = false;
    log.onStopAcceptingConnections();
  }

  /**
   * Start accepting new connections.
   */
  public void startAcceptingConnections()
  {
    acceptingConnections = true;
    log.onStartAcceptingConnections();
  }


  /**
   * Notifies all registered listeners of a
   * lost connection.
   *
   * @param deviceID The ID of the current device.
   */
  private void notifyConnectionLost (DeviceIdentifier deviceID)
  {
    log.onNotifyingConnectionLost (deviceID);

    // Iterates a copy, so listeners may add or remove listeners while being notified.
    Iterator iterator = getListenersIterator();

    while (iterator.hasNext())
    {
      DeviceConnectionListener listener = (DeviceConnectionListener) 
      iterator.next();

      // Logged once per listener, before that listener is called.
      log.onNotifiedConnectionLost (deviceID);
      listener.lostConnection (deviceID);
    }
  }

  /**
   * Notifies all registered listeners of a
   * new connection.
   *
   * @param deviceID The ID of the current device.
   */
  private void notifyNewConnection (DeviceIdentifier deviceID)
  {
    log.onNotifyingNewConnection (deviceID);

    Iterator iterator = getListenersIterator();

    while (iterator.hasNext())
    {
      DeviceConnectionListener listener = (DeviceConnectionListener) 
      iterator.next();

      log.onNotifiedNewConnection (deviceID);
      listener.newConnection (deviceID);
    }
  }

  /**
   * @return An iterator of a copy of the actual list
   *         of listeners.
   */
  private Iterator getListenersIterator()
  {
    synchronized (listeners)
      {
        ArrayList copy = new ArrayList (listeners);

        return copy.iterator();
      }
  }

  /**
   * Adds a listener for a lost connection.
   *
   * @param listener Object to call when connection
   *                 is lost.
   */
  public void addConnectionListener (DeviceConnectionListener listener)
  {
    log.onAddingConnectionListener (listener);
    synchronized (listeners)
      {
        listeners.add (listener);
      }
  }

  /**
   * @return An iterator over a copy of the current
   *         set of device identifiers.
   */
  public Iterator getDeviceIDs()
  {
    // Returns a snapshot; IDs added or removed later are not reflected.
    synchronized (connections)
      {
        Set deviceIDs = connections.keySet(); 
        Set copy = new HashSet (deviceIDs);

        return copy.iterator();
      }
  }

  /**
   * @return The number of connections currently active.
   */
  public int getNumberOfConnections()
  {
    return connections.size();
  }

  /** Utility method for conditionally dumping debugging to the log. */
  private void debug (String message)
  {
    if (debugEnabled)
    {
      Log.log (this, message, 1, 8196);
    }
  }

  private void updateLogStrategy()
  {
    log = createLogStrategy();
  }

  private LogStrategy createLogStrategy()
  {
    String mode = System.getProperty (CONNECTION_LOGMODE_PROP,
        CONNECTION_LOGMODE_PROP_DEFAULT);

    LogStrategy logStrategy = null;

    if (mode.compareToIgnoreCase (CONNECTION_LOGMODE_PROP_VERBOSE) == 0)
    {
      // The verbose strategy logs every event itself and passes only onBeginListening to the
      // standard one.
      logStrategy = new VerboseLogStrategy (new StdLogStrategy());
    }
    else
    {
      logStrategy = new StdLogStrategy();
    }

    return logStrategy;
  }

  private interface LogStrategy
  {
    public void onBeginListening (String localAddress);
    public void onAddingDeviceConnection (DeviceConnection deviceConnection);
    public void onRemovingNullDeviceConnection (DeviceIdentifier deviceID);
    public void onRemovedDeviceConnection (DeviceConnection deviceConnection);
    public void onRemovingStaleConnection (DeviceIdentifier deviceID);
    public void onNotifyingConnectionLost (DeviceIdentifier deviceID);
    public void onNotifiedConnectionLost (DeviceIdentifier deviceID);
    public void onNotifyingNewConnection (DeviceIdentifier deviceID);
    public void onNotifiedNewConnection (DeviceIdentifier deviceID);
    public void onAddingConnectionListener (DeviceConnectionListener listener);
    public void onStopAcceptingConnections();
    public void onStartAcceptingConnections();
  }

  /**
   * Logs only the start of listening and changes in accepting state; all other events do nothing.
   */
  private class StdLogStrategy implements LogStrategy
  {
    public void onBeginListening (String localAddress)
    {
      Log.log (this, "Listening for connections: " + localAddress + ".",
          2, 65);
    }

    public void onAddingDeviceConnection (DeviceConnection deviceConnection)
    {
    }

    public void onRemovingNullDeviceConnection (DeviceIdentifier deviceID)
    {
    }

    public void onRemovedDeviceConnection (DeviceConnection deviceConnection)
    {
    }

    public void onRemovingStaleConnection (DeviceIdentifier deviceID)
    {
    }

    public void onNotifyingConnectionLost (DeviceIdentifier deviceID)
    {
    }

    public void onNotifiedConnectionLost (DeviceIdentifier deviceID)
    {
    }

    public void onNotifyingNewConnection (DeviceIdentifier deviceID)
    {
    }

    public void onNotifiedNewConnection (DeviceIdentifier deviceID)
    {
    }

    public void onAddingConnectionListener (DeviceConnectionListener listener)
    {
    }

    public void onStopAcceptingConnections()
    {
      Log.log (this, "Stopped listening for connections.",
          8, 8192);
    }

    public void onStartAcceptingConnections()
    {
      Log.log (this, "Started listening for connections.",
          8, 8192);
    }
  }

  private class VerboseLogStrategy implements LogStrategy
  {
    /**
     * Used only for onBeginListening.
     */
    private LogStrategy next;

    public VerboseLogStrategy (LogStrategy next)
    {
      this.next = next;
    }

    public void onBeginListening (String localAddress)
    {
      next.onBeginListening (localAddress);
    }

    public void onAddingDeviceConnection (DeviceConnection deviceConnection)
    {
      String message = "Connection with id ";
      message += deviceConnection.getDeviceID();
      message += " added to DeviceConnectionManager.";

      Log.log (this, message,
          2, 513);
    }

    public void onRemovingNullDeviceConnection (DeviceIdentifier deviceID)
    {
      String message = "Cannot remove non-existent connection for device id ";
      message += deviceID;
      message += " from DeviceConnectionManager.";

      Log.log (this, message,
          4, 1537);
    }

    public void onRemovedDeviceConnection (DeviceConnection deviceConnection)
    {
      String message = "Connection with id ";
      message += deviceConnection.getDeviceID();
      message += " removed from DeviceConnectionManager.";

      Log.log (this, message,
          2, 513);
    }

    public void onRemovingStaleConnection (DeviceIdentifier deviceID)
    {
      String message = "Stale Connection with id ";
      message += deviceID;
      message += " removed from DeviceConnectionManager.";

      Log.log (this, message, 2, 513);
    }

    public void onNotifyingConnectionLost (DeviceIdentifier deviceID)
    {
      String message = "Notifying DeviceConnectionManager listeners: ";
      message += "Connection lost for device ";
      message += deviceID + ".";

      Log.log (this, message,
          2, 513);
    }

    public void onNotifiedConnectionLost (DeviceIdentifier deviceID)
    {
      String message = "Notified DeviceConnectionManager listeners: ";
      message += "Connection lost for device ";
      message += deviceID + ".";

      Log.log (this, message,
          2, 513);
    }

    public void onNotifyingNewConnection (DeviceIdentifier deviceID)
    {
      String message = "Notifying DeviceConnectionManager listeners:";
      message += "New connection for device ";
      message += deviceID + ".";

      Log.log (this, message,
          2, 513);
    }

    public void onNotifiedNewConnection (DeviceIdentifier deviceID)
    {
      String message = "Notified DeviceConnectionManager listeners:";
      message += "New connection for device ";
      message += deviceID + ".";

      Log.log (this, message,
          2, 513);
    }

    public void onAddingConnectionListener (DeviceConnectionListener listener)
    {
      String message = "Adding a DeviceConnectionManager listener: " + listener;

      Log.log (this, message,
          2, 513);
    }

    public void onStopAcceptingConnections()
    {
      Log.log (this, "Stopped listening for connections.",
          8, 8192);
    }

    public void onStartAcceptingConnections()
    {
      Log.log (this, "Started listening for connections.",
          8, 8192);
    }
  }
}
