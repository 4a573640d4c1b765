package c7;

/**
 * A request that the processor encodes for the core.
 */
public abstract class ProcessRequest {
}
