package unnamed;

/**
 * Marker for the parameters handed to a Codec: a key, or an iv wrapping a key.
 */
public interface CipherParameters {
}
