/*
 * Value holder whose natural ordering is its time, so sorting a list of them puts older entries
 * first. Only the key and message constructor stamps the current time; the no-arg one leaves time
 * at 0.
 */
package app.model;

/**
 * Message with a key and creation time, ordered by time.
 */
public class TimedMessage implements Comparable
{
  private String key;
  private long time;
  private String message;

  /**
   * Casts the argument, so comparing with anything other than a TimedMessage throws
   * ClassCastException.
   */
  @Override
  public int compareTo( Object arg ) {
    return compareByTime((TimedMessage) arg);
  }

  public TimedMessage()
  {

  }

  public TimedMessage(String key, String message)
  {
    this.time = System.currentTimeMillis();
    this.key = key;
    this.message = message;
  }

  public long getTime()
  {
    return time;
  }

  public void setTime(long time)
  {
    this.time = time;
  }

  public String getMessage()
  {
    // A null message reads as "".
    return message == null ? "" : message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  /**
   * Older first; equal times compare as 0.
   */
  public int compareByTime(TimedMessage another)
  {
    return time > another.time ? 1 : (time < another.time ? -1 : 0);
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }
}
