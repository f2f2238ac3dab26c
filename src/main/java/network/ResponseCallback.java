/*
 * Receives the outcome of HttpClient.postAsync on a pool thread.
 */
package network;

/**
 * http请求的回调
 */
public interface ResponseCallback {

    public void onSuccess(HttpResponse httpResponse);

    public void onFailure(HttpResponse httpResponse, int errorCode, String errorMessage);

}
