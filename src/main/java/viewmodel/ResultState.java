package viewmodel;

import n7.CropResult;
import x6.ProcessResult;

/**
 * One completion of an RFID read as the controller reported it: action, results and error.
 */
public class ResultState {
    private final int code;
    private final CropResult cropResult;
    private final ProcessResult processResult;

    public ResultState(int code, CropResult cropResult, ProcessResult processResult) {
        this.code = code;
        this.cropResult = cropResult;
        this.processResult = processResult;
    }

    public int getCode() {
        return code;
    }

    public CropResult getCropResult() {
        return cropResult;
    }

    public ProcessResult getProcessResult() {
        return processResult;
    }
}
