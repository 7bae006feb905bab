package unnamed;

/**
 * Receives results: payload bytes with their content type, completion, or an error with the
 * recorder state it happened in.
 */
public interface CallbackListener
{
    void onPayload(final byte[] data, final String mime);
    
    void onComplete();
    
    void onError(final Throwable error, final int state);
}
