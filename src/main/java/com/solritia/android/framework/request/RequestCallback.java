package com.solritia.android.framework.request;

/**
 * Callback that receives the status changes of a RequestHandler
 *
 */
public interface RequestCallback {

    /**
     * Description: enum Status, ordinal matches handleMessage what<br>
     *
     */
    public enum RequestStatus {
        /**
         * RequestHandler sends ordinal() as Message.what and maps it back through values(), so any
         * reordering applies to both sides.
         */
        Fail, NoNetworkConnection, WillRequest, StartResponse, ReceiveProcess, ReceiveProcessInThread, Finish, End;
    }

    /**
     * detect Status
     * @param handler : RequestHandler
     * @param status : RequestStatus
     */
    public void detectRequestStatus(RequestHandler handler,
                                    RequestStatus status);
}
