package j7;

import v6.ScanInput;

/**
 * A camera scan recognized on the device.
 */
public class ScanRequest extends ScanInput {
}
