package unnamed;

/**
 * Receives results: payload bytes with a string, completion, or an error with an int.
 */
public interface CallbackListener
{
    void onPayload(final byte[] p0, final String p1);
    
    void onComplete();
    
    void onError(final Throwable p0, final int p1);
}
