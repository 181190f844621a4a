/*
 * Records a named event stamped with the time it was created and formats it with the gap since an
 * earlier event.
 */
package net.syralia.protocol.common;

/**
 * Protocol event related to timing.
 */
public class ProtocolEventImpl implements ProtocolEvent
{
  private String name;
  private long millis;

  public ProtocolEventImpl (String name)
  {
    this.name = name;
    millis = System.currentTimeMillis();
  }

  public long getMillis()
  {
    return millis;
  }

  public String toString (ProtocolEvent previous)
  {
    String result;

    if (previous != null)
    {
      // The gap is left-padded with spaces to eight characters: 1000 and 1250 give "     250".
      StringBuilder gap = new StringBuilder ("" + (millis - previous.getMillis()));
      pad (gap);
      result = millis + " - " + gap + " [msec] " + name; 
    }
    else
    {
      result = "------------------------------- " + name;
    }

    return result;
  }

  public String toString()
  {
    return name;
  }

  private void pad (StringBuilder gap)
  {
    final int length = 8;
    while (gap.length() < length)
      gap.insert (0, " ");
  }
}
