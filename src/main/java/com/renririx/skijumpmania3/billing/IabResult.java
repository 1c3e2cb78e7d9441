/*
 * Pairs a billing response code with a readable message built from IabHelper's description of that
 * code.
 */
package com.renririx.skijumpmania3.billing;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;

        // A null or blank message becomes the code's description alone; otherwise the description
        // is appended, e.g. "timeout (response: desc)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response)+")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        // Only BILLING_RESPONSE_RESULT_OK counts as success.
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
