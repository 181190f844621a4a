/*
 * Collects protocol events in the order they were added and prints them, giving each event's
 * timing relative to the event before it.
 */
package net.syralia.protocol.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Can keep track of a list of information about
 * general protocol events.
 */
public class EventTracker
{
  private List /* of ProtocolEvent */ events;

  public EventTracker()
  {
    initQueue();
  }

  public void add (ProtocolEvent event)
  {
    events.add (event);
  }

  public List getEvents()
  {
    return events;
  }

  /**
   * Replaces the list with an empty one, so the list returned by an earlier getEvents no longer
   * receives new events.
   */
  public void initQueue()
  {
    events = new LinkedList();
  }

  public int getSize()
  {
    return events.size();
  }

  public String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append ("Protocol events:\n");

    ProtocolEvent current;
    ProtocolEvent previous = null;

    Iterator iterator = events.iterator();
    while (iterator.hasNext())
    {
      current = (ProtocolEvent) iterator.next();
      b.append (current.toString (previous)).append ("\n");

      previous = current;
    }

    return b.toString();
  }
}
