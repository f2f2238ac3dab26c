/*
 * Callback contract for a status code with message and for a data value.
 */
package abtest;

interface ExperimentListener {

    void onStatus(int code, String message);

    void onData(Object value);

}
