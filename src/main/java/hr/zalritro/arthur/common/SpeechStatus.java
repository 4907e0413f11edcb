package hr.zalritro.arthur.common;

/**
 * Each constant carries a fixed numeric code independent of declaration order.
 */
public enum SpeechStatus
{
    IDLE(0),                // no action
    RECORDING(1),           // waiting for speech
    PROCESSING(2),          // gathered speech and now processing it
    DONE(3),                // received result
    ERROR(4);               // error

    public final int code;
    SpeechStatus(int val)
    {
        code = val;
    }
}
