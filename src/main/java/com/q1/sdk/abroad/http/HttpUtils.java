/*
 * Sends the SDK's HTTP requests and turns the responses into typed entities for callbacks. The
 * asynchronous methods run a Bolts task chain: a connectivity check, then the request with retries
 * on a background executor, then parsing and callback delivery on the UI thread. The blocking post
 * instead runs on a private single-thread executor and returns the raw HttpResp. Two families
 * exist: BaseRespEntity responses count server code 1 as success, and BaseRespEntityV2 responses
 * count code 0 as success. Routed overloads build the URL through Router.makeUrl before
 * delegating.
 */
package com.q1.sdk.abroad.http;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import com.q1.sdk.abroad.R;
import com.q1.sdk.abroad.callback.DefaultRequestCallback;
import com.q1.sdk.abroad.callback.RequestCallback;
import com.q1.sdk.abroad.entity.BaseRespEntity;
import com.q1.sdk.abroad.entity.BaseRespEntityV2;
import com.q1.sdk.abroad.util.GsonUtils;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.Q1Utils;
import com.q1.sdk.abroad.util.ToastUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpUtils {

    /**
     * Parameter name that wrapper adds to GET parameters only when the caller has not already
     * supplied it.
     */
    private static final String KEY_SDK_VERSION = "sdk_version";

    /**
     * Used only by the blocking post, so synchronous posts from any thread run one at a time, in
     * the order they were submitted.
     */
    private static Executor sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Resolves the command's full URL, records the command on the callback, then delegates; the
     * cast selects the string-URL overload that parses BaseRespEntity and treats code 1 as
     * success.
     */
    public static <T extends BaseRespEntity> void get(final Router.Cmd cmd, final Map<String, Object> params, final DefaultRequestCallback<T> callback, final CancellationTokenSource source) {
        final String url = Router.makeUrl(cmd);
        callback.setCmd(cmd);
        get(url, params, (RequestCallback<T>) callback, source);
    }

    /**
     * Three stages: on the UI thread, check connectivity and call onStart; on a background thread,
     * request with retries; back on the UI thread, parse and report. In the last stage every path
     * ends with exactly one onSuccess or onError followed by onFinish.
     */
    public static <T extends BaseRespEntity> void get(final String url, final Map<String, Object> params, final RequestCallback<T> callback, final CancellationTokenSource source) {
        // Mutates the caller's map, so a non-null map must be mutable; a null map is left alone.
        wrapper(params);
        // Taken before scheduling, so the logged duration includes queueing and every retry.
        final long start = System.currentTimeMillis();
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                // When offline, a tip is shown and the caller's source is cancelled, but onStart
                // below still runs.
                if (!Q1Utils.connected()) {
                    ToastUtils.showTips(R.string.hint_network_unconnected);
                    source.cancel();
                }
                callback.onStart();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR, source.getToken()).onSuccess(new Continuation<Void, HttpResp>() {
            @Override
            public HttpResp then(Task<Void> task) {
                HttpResp resp = HttpExecutor.doGet(url, params);
                // One attempt plus up to 3 retries, so at most 4 requests. Example: 500, 500, 200
                // stops on the third request with count at 1, and that remaining count is what
                // gets logged.
                int count = 3;
                while (resp.getResponseCode() != 200 && count > 0) {
                    resp = HttpExecutor.doGet(url, params);
                    count--;
                }
                LogUtils.logHttpResp(count, resp, start);
                return resp;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<HttpResp, Void>() {
            @Override
            public Void then(Task<HttpResp> task) throws Exception {
                HttpResp result = task.getResult();
                if (result == null) {
                    // The request step was cancelled or threw, so there is no response.
                    callback.onError(-1, "HTTP FAIL:" + task.getError());
                    callback.onFinish();
                    return null;
                }
                // Only HTTP 200 bodies are parsed; any other status left after the retries goes to
                // onError with the raw body.
                if (result.getResponseCode() == 200) {
                    Type actualType;
                    // The entity type comes from the callback's runtime class. A
                    // DefaultRequestCallback must be a subclass with a concrete type argument on
                    // its superclass; any other callback must have RequestCallback as its first
                    // direct interface with a concrete argument. This runs outside the try, so a
                    // callback without such a type fails here before any callback method is
                    // called.
                    if (callback instanceof DefaultRequestCallback) {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericSuperclass();
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    } else {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    }
                    try {
                        T entity = GsonUtils.toBean(result.getBody(), actualType);
                        // In this family, server code 1 means success; any other code, including
                        // 0, is reported with the server's message.
                        if (entity.getCode() == 1) {
                            callback.onSuccess(entity);
                        } else {
                            callback.onError(entity.getCode(), "HTTP SUCCESS BUT ERROR:" + entity.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(-1, "HTTP SUCCESS BUT ERROR:" + e.getMessage());
                    }
                } else {
                    callback.onError(result.getResponseCode(), "HTTP FAIL:" + result.getBody());
                }
                callback.onFinish();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Same three stages as the BaseRespEntity GET, but for BaseRespEntityV2 responses. It does not
     * call setCmd, so the callback keeps whatever command the caller set.
     */
    public static <T extends BaseRespEntityV2> void get(final String url, final Map<String, Object> params, final DefaultRequestCallback<T> callback, final CancellationTokenSource source) {
        wrapper(params);
        final long start = System.currentTimeMillis();
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                if (!Q1Utils.connected()) {
                    ToastUtils.showTips(R.string.hint_network_unconnected);
                    source.cancel();
                }
                callback.onStart();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR, source.getToken()).onSuccess(new Continuation<Void, HttpResp>() {
            @Override
            public HttpResp then(Task<Void> task) {
                HttpResp resp = HttpExecutor.doGet(url, params);
                int count = 3;
                while (resp.getResponseCode() != 200 && count > 0) {
                    resp = HttpExecutor.doGet(url, params);
                    count--;
                }
                LogUtils.logHttpResp(count, resp, start);
                return resp;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<HttpResp, Void>() {
            @Override
            public Void then(Task<HttpResp> task) throws Exception {
                HttpResp result = task.getResult();
                if (result == null) {
                    // The request step was cancelled or threw, so there is no response.
                    callback.onError(-1, "HTTP FAIL:" + task.getError());
                    callback.onFinish();
                    return null;
                }
                if (result.getResponseCode() == 200) {
                    Type actualType;
                    if (callback instanceof DefaultRequestCallback) {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericSuperclass();
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    } else {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    }
                    try {
                        T entity = GsonUtils.toBean(result.getBody(), actualType);

                        // In the V2 family, server code 0 means success.
                        if (entity.getCode() == 0) {
                            callback.onSuccess(entity);
                        } else {
                            callback.onError(entity.getCode(), "HTTP SUCCESS BUT ERROR:" + entity.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(-1, "HTTP SUCCESS BUT ERROR:" + e.getMessage());
                    }

                } else {
                    callback.onError(result.getResponseCode(), "HTTP FAIL:" + result.getBody());
                }
                callback.onFinish();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Blocking POST to a routed command. Unlike GET, no sdk_version is added, because wrapper is
     * not called.
     */
    public static HttpResp post(Router.Cmd cmd, final Map<String, Object> params) {
        return post(Router.makeUrl(cmd), params);
    }

    /**
     * Blocks the calling thread until every attempt has finished, so calling it on the UI thread
     * stalls that thread. Retries follow the same 4-request limit as the other methods.
     */
    public static HttpResp post(final String url, final Map<String, Object> params) {
        final long start = System.currentTimeMillis();
        Task<HttpResp> task = Task.call(new Callable<HttpResp>() {
            @Override
            public HttpResp call() {
                HttpResp resp = HttpExecutor.doPost(url, params);
                int count = 3;
                while (resp.getResponseCode() != 200 && count > 0) {
                    resp = HttpExecutor.doPost(url, params);
                    count--;
                }
                // Logged with the report logger, which receives no retry count.
                LogUtils.logReportResp(start, resp);
                return resp;
            }
        }, sExecutor);
        try {
            task.waitForCompletion();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return task.getResult();
    }

    /**
     * Asynchronous POST for BaseRespEntity responses, with code 1 as success. The connectivity
     * check runs at once on the caller's thread rather than in a task, and onStart is never
     * called.
     */
    public static <T extends BaseRespEntity> void post(final Router.Cmd cmd, final Map<String, Object> params, final RequestCallback<T> callback, final CancellationTokenSource source) {
        if (!Q1Utils.connected()) {
            ToastUtils.showTips(R.string.hint_network_unconnected);
            source.cancel();
        }
        final String url = Router.makeUrl(cmd);
        final long start = System.currentTimeMillis();
        Task.call(new Callable<HttpResp>() {
            @Override
            public HttpResp call() {
                HttpResp resp = HttpExecutor.doPost(url, params);
                int count = 3;
                while (resp.getResponseCode() != 200 && count > 0) {
                    resp = HttpExecutor.doPost(url, params);
                    count--;
                }
                LogUtils.logHttpResp(count, resp, start);
                return resp;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<HttpResp, Void>() {
            @Override
            public Void then(Task<HttpResp> task) {
                HttpResp result = task.getResult();
                if (result == null) {
                    // The request step was cancelled or threw, so there is no response.
                    callback.onError(-1, "HTTP FAIL:" + task.getError());
                    callback.onFinish();
                    return null;
                }
                if (result.getResponseCode() == 200) {
                    Type actualType;
                    if (callback instanceof DefaultRequestCallback) {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericSuperclass();
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    } else {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    }
                    try {
                        T entity = GsonUtils.toBean(result.getBody(), actualType);
                        if (entity.getCode() == 1) {
                            callback.onSuccess(entity);
                        } else {
                            callback.onError(entity.getCode(), "HTTP SUCCESS BUT ERROR:" + entity.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(-1, "HTTP SUCCESS BUT ERROR:" + e.getMessage());
                    }
                } else {
                    callback.onError(result.getResponseCode(), "HTTP FAIL:" + result.getBody());
                }
                callback.onFinish();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Asynchronous POST by raw URL for BaseRespEntityV2 responses, with code 0 as success. No
     * sdk_version is added and onStart is never called.
     */
    public static <T extends BaseRespEntityV2> void post(final String url, final Map<String, Object> params, final RequestCallback<T> callback, final CancellationTokenSource source) {
        if (!Q1Utils.connected()) {
            ToastUtils.showTips(R.string.hint_network_unconnected);
            source.cancel();
        }
        final long start = System.currentTimeMillis();
        Task.call(new Callable<HttpResp>() {
            @Override
            public HttpResp call() {
                HttpResp resp = HttpExecutor.doPost(url, params);
                int count = 3;
                while (resp.getResponseCode() != 200 && count > 0) {
                    resp = HttpExecutor.doPost(url, params);
                    count--;
                }
                LogUtils.logHttpResp(count, resp, start);
                return resp;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(new Continuation<HttpResp, Void>() {
            @Override
            public Void then(Task<HttpResp> task) {
                HttpResp result = task.getResult();
                if (result == null) {
                    // The request step was cancelled or threw, so there is no response.
                    callback.onError(-1, "HTTP FAIL:" + task.getError());
                    callback.onFinish();
                    return null;
                }
                // HTTP 400 bodies are parsed as well, so a server error code and message in the
                // body reach onError. The message includes the status, for example "HTTP SUCCESS
                // BUT ERROR HttpCode:400 msg:" followed by the server message.
                if (result.getResponseCode() == 200 || result.getResponseCode() == 400) {
                    Type actualType;
                    if (callback instanceof DefaultRequestCallback) {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericSuperclass();
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    } else {
                        ParameterizedType parameterizedType = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
                        actualType = parameterizedType.getActualTypeArguments()[0];
                    }
                    try {
                        T entity = GsonUtils.toBean(result.getBody(), actualType);
                        if (entity.getCode() == 0) {
                            callback.onSuccess(entity);
                        } else {
                            callback.onError(entity.getCode(), "HTTP SUCCESS BUT ERROR HttpCode:" + result.getResponseCode() + " msg:" + entity.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError(result.getResponseCode(), "HTTP FAIL:" + result.getBody());
                    }
                } else {
                    callback.onError(result.getResponseCode(), "HTTP FAIL:" + result.getBody());
                }
                callback.onFinish();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Adds the key only when it is absent, so a value the caller supplied wins.
     */
    private static void wrapper(Map<String, Object> params) {
        if (params != null && !params.containsKey(KEY_SDK_VERSION)) {
            params.put(KEY_SDK_VERSION, "2.11.0.2306");
        }
    }
}
