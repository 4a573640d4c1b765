package j7;

/**
 * How the reader is initialized: with a licence file or through a Bluetooth reader.
 */
public abstract class ReaderSetup {
}
