package support;

import com.ralnevio.documentreader.api.ReaderController;

import n7.ResultItem;

import t6.ResultCallback;

import x6.ProcessResult;

/**
 * Checks the scenario of a camera scan before the screen opens.
 */
public class ScenarioValidator {
    /**
     * True when the process params name a scenario that the core offers (the controller's
     * scenario list). Otherwise the completion, if any, gets action 4 with code 400.
     */
    public static boolean isValid(ResultCallback completion) {
        String scenario = ReaderController.getInstance().getProcessParams().getScenario();
        if (scenario != null && ReaderController.getInstance().resultList != null) {
            for (ResultItem item : ReaderController.getInstance().resultList) {
                if (scenario.equals(item.name))
                    return true;
            }
        }
        if (completion != null)
            completion.onCompleted(4, null, new ProcessResult(400, "Scenario " + scenario + " is not available"));
        return false;
    }
}
