/*
 * Formats an error's message with the given arguments, or uses it as is when there are none, and
 * logs it with the error code as an error; any exception while doing so is printed instead of
 * thrown.
 */
package abtest;

import experiment.ErrorInfo;
import logging.Logger;

public abstract class ErrorDispatcher {

    public static void report(ErrorInfo errorInfo, Object... params) {
        try {
            String message = null;
            if (null == params || params.length <= 0) {
                message = errorInfo.message;
            } else {
                message = String.format(errorInfo.message, params);
            }
            Logger.error("YFABErrorDispatcher" + "error code: " + errorInfo.code +
                    " , message: " +
                    message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
