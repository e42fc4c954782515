package app.model;

/**
 * Message with sender and creation time, ordered by time.
 */
public class TimedMessage implements Comparable
{
  private String sender;
  private long time;
  private String message;

  @Override
  public int compareTo( Object arg ) {
    return compareByTime((TimedMessage) arg);
  }

  public TimedMessage()
  {

  }

  public TimedMessage(String sender, String message)
  {
    this.time = System.currentTimeMillis();
    this.sender = sender;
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

  /**
   * A null message reads as "".
   */
  public String getMessage()
  {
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

  public String getSender()
  {
    return sender;
  }

  public void setSender(String sender)
  {
    this.sender = sender;
  }
}
