/*
 * Runs one HTTP request built by a RequestObject on an AsyncTask and reports its progress to
 * registered RequestCallback listeners. request() starts a RequestTask whose background work
 * connects, reads the whole response into receiveOutputStream and decodes it as UTF-8 into
 * receiveString. Status changes are posted as messages whose what is a RequestStatus ordinal, and
 * messageHandler turns them back into callbacks on the thread that created the handler. Response
 * code, total size, progress and buffers live on the handler, so callers read them from the
 * handler passed to their callback, and each new request overwrites them.
 */
package com.solritia.android.framework.request;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solritia.android.framework.IGHWHandler;
import com.solritia.android.framework.request.RequestCallback.RequestStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IGHWHandler : IGHWRequestHandler<br>
 * relevant : RequestObject, RequestCallback<br>
 */
public class RequestHandler extends IGHWHandler {

    /**
     * Description:
     * RequestHandler handler
     *
     */
    private static class RequestMessageHandler extends Handler {}

    /**
     * Copy-on-write, so listeners can be added from the caller's thread while the background task
     * and the message handler iterate the list.
     */
    private CopyOnWriteArrayList<RequestCallback> listeners = new CopyOnWriteArrayList<RequestCallback>();
    /**
     * Percentage from 0 to 100, set only when the response declares a positive content length.
     */
    private Integer progress = 0;
    private long totalSize = 0;
    private ByteArrayOutputStream receiveOutputStream = null;
    private int responseCode = 0;
    private String receiveString = new String();
    /**
     * Lookup table from a message's what back to its status; it works because every message sets
     * what to a RequestStatus ordinal.
     */
    private RequestStatus[] what = RequestStatus.values();

    /**
     * Holds only the most recently started task; abort() acts on this one.
     */
    private RequestTask mRequestTask = null;

    /**
     * getTotalSize
     * @return long : size
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * cleanReceiveOutputStream
     */
    public void cleanReceiveOutputStream() {
        // Replaces the buffer with an empty one; a running task reads the field on every write, so
        // any later chunks go into the new buffer.
        this.receiveOutputStream = new ByteArrayOutputStream();
    }

    @Override
    public boolean renewable() {
        return true;
    }

    @Override
    public boolean reload() {
        return true;
    }

    public RequestObject createObject() {
        return new RequestObject();
    }

    /**
     * request
     * @param object : RequestObject
     * @return RequestTask
     */
    public RequestTask request(RequestObject object) {
    	Log.e("ALVINHSIEH", "REUEST");
        this.mRequestTask = new RequestTask();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
          // From Honeycomb on, tasks use the thread pool executor so several requests can run at
          // once; older platforms use plain execute().
          this.mRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);  
        } else {
          this.mRequestTask.execute(object);  
        }
        
        return this.mRequestTask;
    }

    /**
     * request
     * @param object : RequestObject
     * @param listener : RequestCallback
     */
    public void request(RequestObject object, RequestCallback listener) {
        // The listener is added before the task starts so it receives the first WillRequest
        // status.
        this.addListener(listener);
        this.request(object);
    }

    /**
     * addListener
     * @param listener : RequestCallback
     */
    public void addListener(RequestCallback listener) {
        listeners.add(listener);
    }

    /**
     * abort
     */
    public void abort() {
    	Log.e("ALVINHSIEH", "ABORT");
        // Only sets the task's cancel flag; the task notices it before connecting or after its
        // next read, and still reports End.
        this.mRequestTask.abort();
        this.mRequestTask = null;
    }

    private RequestMessageHandler messageHandler = new RequestMessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            for (RequestCallback listener : listeners) {
                // Runs on the handler's thread; each message carries the RequestHandler as obj,
                // and what maps to a status, for example what 6 is Finish.
                listener.detectRequestStatus((RequestHandler) msg.obj,
                        what[msg.what]);
            }
        }
    };

    /**
     * getProgress
     * @return Integer
     */
    public Integer getProgress() {
        return progress;
    }

    /**
     * getReveiveOutputStream
     * @return ByteArrayOutputStream
     */
    public ByteArrayOutputStream getReveiveOutputStream(){
        return receiveOutputStream;
    }

    /**
     * getResponseCode
     * @return int
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * getReceiveString
     * @return String
     */
    public String getReceiveString() {
        return receiveString;
    }

    /**
     * setReceiveString
     * @param string : String
     */
    public void setReceiveString(String string) {
        receiveString = string;
    }

    /**
     * Description:
     * RequestHandler request task
     *
     */   
    public class RequestTask extends AsyncTask<RequestObject, Integer, String> {

        private boolean isCanceled = false;

        /**
         * abort
         */
        public void abort() {
            this.isCanceled = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(RequestObject... args) {

            // WillRequest is posted before the RequestObject builds its connection, so it arrives
            // even when render fails.
            Message m = new Message();
            m.obj = RequestHandler.this;
            m.what = RequestStatus.WillRequest.ordinal();
            messageHandler.sendMessage(m);

            // render() returns null on any build error; this is turned into an exception below so
            // the Fail path handles it.
            HttpURLConnection con = args[0].render();
            try {

                if (con == null) {
                    throw new Exception("connect rander fail.");
                }

                // Returning here still runs the finally block, which posts End.
                if (this.isCanceled) {
                    return new String();
                }

                con.connect();

                // A fresh buffer per request, so bytes from an earlier response are dropped.
                receiveOutputStream = new ByteArrayOutputStream();
                Log.e("con.getResponseCode()", "code = "+con.getResponseCode());
                responseCode = con.getResponseCode();
                InputStream inputStream = null;
                // Codes of 400 and above are read from the error stream so the server's error body
                // still reaches receiveString.
                if (con.getResponseCode() >= 400) {
                    inputStream = con.getErrorStream();
                } else {
                    inputStream = con.getInputStream();
                }

                
                long currentLength = 0;
                // getContentLength() gives -1 when the length is not known, and in that case
                // progress is never updated.
                long totalLength = con.getContentLength();
                totalSize = totalLength;

                byte[] buf = new byte[1024];
                int readBytesLength = -1;

                m = new Message();
                m.obj = RequestHandler.this;
                m.what = RequestStatus.StartResponse.ordinal();
                messageHandler.sendMessage(m);

                // detect receive data
                while ((readBytesLength = inputStream.read(buf)) > 0) {

                    // detect is canceled
                    if (this.isCanceled) {

                        inputStream.close();
                        con.disconnect();

                        return new String();
                    }

                    receiveOutputStream.write(buf, 0, readBytesLength);

                    // Progress example: 512 of 2048 bytes read gives 25. ReceiveProcessInThread
                    // goes straight to listeners on this background thread, while ReceiveProcess
                    // is posted to the handler's thread.
                    if (totalLength > 0) {
                        currentLength += readBytesLength;
                        progress = (int) (((float) currentLength / (float) totalLength) * 100.0);

                        for (RequestCallback listener : listeners) {
                            listener.detectRequestStatus(RequestHandler.this,
                                    RequestStatus.ReceiveProcessInThread);
                        }

                        m = new Message();
                        m.obj = RequestHandler.this;
                        m.what = RequestStatus.ReceiveProcess.ordinal();
                        messageHandler.sendMessage(m);
                    }
                }
                
                String contentTypeValue = con.getHeaderField("Content-type");
                String[] contentTypes = contentTypeValue == null ? new String[0] : contentTypeValue.split("/");
                // The whole body is decoded as UTF-8 only after the read loop ends, so during
                // ReceiveProcess callbacks receiveString still holds its previous value.
                setReceiveString(new String(receiveOutputStream.toByteArray(), "UTF-8"));

                m = new Message();
                m.obj = RequestHandler.this;
                m.what = RequestStatus.Finish.ordinal();
                messageHandler.sendMessage(m);

            } catch(Exception e) {

                // Any exception, including a failed render, reports Fail; the stack trace is only
                // printed.
                m = new Message();
                m.obj = RequestHandler.this;
                m.what = RequestStatus.Fail.ordinal();
                messageHandler.sendMessage(m);

                System.out.println("request exception");
                e.printStackTrace();

            } finally {

                if (con != null) {
                    con.disconnect();
                }

                // End is always the last status of a task, whether it follows Finish, Fail or an
                // early return on cancel.
                m = new Message();
                m.obj = RequestHandler.this;
                m.what = RequestStatus.End.ordinal();
                messageHandler.sendMessage(m);
            }

            // The task's String result is always empty; response data is read from the handler
            // instead.
            return new String();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


}
