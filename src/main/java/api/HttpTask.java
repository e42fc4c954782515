/*
 * Runs one API call on the shared TaskContext executor and reports its outcome to a
 * ResponseHandler as an Android Message. start submits two jobs. RequestCallable calls
 * ApiClient.upload when a stream was given and ApiClient.request otherwise. TimeoutWatcher waits
 * on the request's Future for up to timeoutMs and turns the result, a timeout or a failure into a
 * message code. The cancelled flag is checked before each report, and listeners receive only
 * successful result text.
 */
package api;

import android.os.Message;
import android.text.TextUtils;

import util.NumberUtils;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HttpTask {
    /**
     * Read when TimeoutWatcher begins waiting, so setTimeout should be called before start to take
     * effect.
     */
    private long timeoutMs = 60000;

    private boolean finished;
    private Future<?> requestFuture;
    private Future<?> timeoutFuture;
    private boolean cancelled;

    private List<ResultListener> listeners;
    private ResponseHandler handler;
    private RequestCallable callable;

    public interface ResultListener {
        void onResult(String result);
    }

    public void addListener(ResultListener l) {
        listeners.add(l);
    }

    public HttpTask(SignedParams params, ResponseHandler handler) {
        this.listeners = new LinkedList<ResultListener>();
        this.callable = new RequestCallable(params);
        this.handler = handler;
    }

    public HttpTask(SignedParams params, ResponseHandler handler,InputStream stream) {
        this.listeners = new LinkedList<ResultListener>();
        this.callable = new RequestCallable(params,stream);
        this.handler = handler;
    }

    public long getTimeout(){
        return timeoutMs;
    }

    public void setTimeout(long timeout){
        this.timeoutMs = timeout;
    }

    public void cancel() {
        if (finished)
            return;

        cancelTasks();
    }

    /**
     * requestFuture.cancel(true) interrupts a running request, and cancelling timeoutFuture
     * interrupts the blocked watcher, which then sees cancelled and reports nothing.
     */
    private void cancelTasks() {
        this.cancelled = true;
        if (requestFuture != null)
            requestFuture.cancel(true);

        if (timeoutFuture != null)
            timeoutFuture.cancel(true);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void start() {
        submitTasks();
    }

    private void submitTasks(){
        // The request is submitted before the watcher so that requestFuture is already assigned
        // when TimeoutWatcher reads it.
        requestFuture = TaskContext.getInstance().submitCallable(callable);
        timeoutFuture = TaskContext.getInstance().submitRunnable(new TimeoutWatcher());
    }

    private void notifyThrowable(Throwable t){
        dispatch(0,t);
    }

    private void handleExecutionError(ExecutionException e){
        if(isCancelled())
            return;

        // Both futures are cancelled before reporting, so the failure is delivered once as code 0
        // with the underlying cause, e.g. the Exception("-1") thrown by RequestCallable.
        cancelTasks();
        handleCause(e);
    }

    private void handleCause(ExecutionException e){
        notifyThrowable(e.getCause());
    }

    /**
     * Maps the result text to a message code. Null or empty text gives 4. A numeric string shorter
     * than three characters becomes its own code, e.g. "5" gives 5 and "99" gives 99, while "100"
     * falls through to 1. Any other text gives 1. Listeners run only for code 1, after the handler
     * message has been posted, so a result of "1" also reaches them.
     */
    private void notifyResult(String result){
        Message msg = new Message();
        msg.obj=result;
        if(TextUtils.isEmpty(result)){
            msg.what=4;
        }else if(NumberUtils.isNumeric(result)&&result.length()<3){
            // 短数字结果作为状态码
            msg.what=NumberUtils.parseIntOrDefault(result,0);
        }else{
            msg.what=1;
        }
        handler.sendMessage(msg);
        if(msg.what==1){
            for(ResultListener l:listeners){
                l.onResult(result);
            }
        }
    }

    private void dispatch(int statusCode,Object obj){
        Message msg = new Message();
        msg.obj=obj;
        msg.what=statusCode;
        handler.sendMessage(msg);
    }

    private class RequestCallable implements Callable<String>{
        SignedParams params;
        InputStream stream;

        public RequestCallable(SignedParams params){
            this.params = params;
        }

        public RequestCallable(SignedParams params,InputStream stream){
            this.params = params;
            this.stream=stream;
        }

        @Override
        public String call() throws Exception {
            return execute();
        }

        public String execute() throws Exception{
            // The network is checked before each attempt; without a network the call fails with
            // Exception("-1"), which surfaces to the watcher as an ExecutionException.
            if(TaskContext.getInstance().isAvailable()){
                if(stream!=null){
                    return ApiClient.upload(stream,params);
                }else{
                    return ApiClient.request(params);
                }
            }
            throw new Exception("-1");
        }
    }

    private class TimeoutWatcher implements Runnable{

        @Override
        public void run() {
            try {
                // Holds a pool thread for up to timeoutMs. A null result (a failed upload) stays null.
                Object r = requestFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
                if(!isCancelled())
                    notifyResult(r == null ? null : String.valueOf(r));

            } catch (TimeoutException e) {
                // A timeout reports code 11 with the TimeoutException; requestFuture is not
                // cancelled here, so the request may still finish, but its result is not reported
                // because this watcher has already returned.
                if(!isCancelled())
                    dispatch(11,e);

            } catch (InterruptedException e) {
                // An interrupt that does not come from cancel() is treated as a cancellation, so
                // no message is sent.
                if(!isCancelled())
                    cancel();

            } catch (ExecutionException e) {
                if(!isCancelled())
                    handleExecutionError(e);
                e.printStackTrace();
            }
        }
    }



}
