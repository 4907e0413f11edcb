package hr.zalritro.arthur.common;

/**
 * A request queued on FrameScheduler for the engine: Natives.processRequest(id, data, type).
 */
public final class ApiRequest
{
  public String id = "";
  public String data;
  public long type;
}
