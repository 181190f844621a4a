package net.syralia.protocol.common;

import java.util.NoSuchElementException;

import net.syralia.util.lang.ByteUtil;
import net.syralia.util.lang.StringUtil;

/**
 * An object which generates between a subset of
 * all possible IDs.
 */
public class RangedDeviceIDIterator implements DeviceIDIterator
{
  /**
   * Null means the range is exhausted.
   */
  private DeviceID next;

  private DeviceID last;

  /**
   * Both bounds are inclusive. Nothing is checked here; validate() compares them.
   */
  public RangedDeviceIDIterator (DeviceID start, DeviceID end)
  {
    next = start;
    last = end;
  }

  public void validate()
  {
    String startID  = StringUtil.removeChar (next.toString(), '-');
    String endID    = StringUtil.removeChar (last.toString(), '-');

    // Returns a negative integer, zero,
    // or a positive integer as this string
    // is lexicographically less than, equal to,
    // or greater than the string argument.
    if (startID.compareTo (endID) > 0)
    {
      String msg = "RangeStart device id '";
      msg += startID;
      msg += "' is greater than ";
      msg += "RangeEnd device id '";
      msg += endID;
      msg += "'";
      throw new RuntimeException (msg);
    }
  }

  public boolean hasNext()
  {
    return next != null;
  }

  public DeviceIdentifier nextID()
  {
    if (next == null)
      throw new NoSuchElementException();

    DeviceID result = next;

    // Iteration ends only when next equals last. The start must therefore not lie past the end.
    if (next.equals (last))
    {
      next = null;
    }
    else
    {
      // Increments a copy, so the DeviceID just returned stays unchanged.
      byte [] bytes = next.getBytes();
      ByteUtil.incrementArray (bytes);
      next = new DeviceID (bytes);
    }

    return result;
  }

  public Object next()
  {
    return nextID();
  }

  public void remove()
  {
    throw new UnsupportedOperationException ("Remove not supported.");
  }
}
