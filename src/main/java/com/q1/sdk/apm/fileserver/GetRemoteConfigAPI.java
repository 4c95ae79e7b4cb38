/*
 * Requests the remote config with a signed form POST to the CONFIG route and handles the answer
 * later on OkHttp's callback thread. The params start from HttpHelper.appParams, and sdkVersion is
 * added before putSignParams runs, so it is in the map that signing receives.
 */
package com.q1.sdk.apm.fileserver;

import com.q1.common.util.GsonUtils;
import com.q1.common.util.OkHttpUtils;
import com.q1.sdk.apm.config.GlobalConfig;
import com.q1.sdk.apm.config.RemoteConfigRsp;
import com.q1.sdk.apm.log.LogUtils;
import com.q1.sdk.apm.network.HttpHelper;
import com.q1.sdk.apm.network.Router;
import com.q1.sdk.apm.report.Properties;
import com.q1.sdk.apm.utils.MmkvUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Fetches the remote config (MGetConfigData). A good answer is cached under "config_data" for the
 * next start and applied right away (on the OkHttp thread).
 */
public class GetRemoteConfigAPI {
    private static final String TAG = "Q1SDK_APM_Cfg";

    public void getRemoteConfig() {
        Map<String, Object> params = HttpHelper.appParams();
        // String.valueOf turns a missing q1sdkVer into the text "null", so the field is still sent
        // instead of being dropped by PostBuilder as a null value.
        params.put("sdkVersion", String.valueOf(Properties.getParam("q1sdkVer")));
        HttpHelper.putSignParams(params, null);

        // enqueue returns at once, so getRemoteConfig never blocks its caller.
        OkHttpUtils.post().url(Router.makeUrl(Router.Cmd.CONFIG))
                .params(params)
                .build()
                .call()
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged; the config in use stays as it was.
                        LogUtils.w(TAG, "getRemoteConfig() failed: " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body() == null ? "" : response.body().string();
                        RemoteConfigRsp rsp = null;
                        // Only HTTP 200 is parsed; a parse exception is logged and leaves rsp
                        // null, which the check below then rejects.
                        if (response.code() == 200) {
                            try {
                                rsp = GsonUtils.toBean(body, RemoteConfigRsp.class);
                            } catch (Exception e) {
                                LogUtils.w(TAG, "getRemoteConfig() bad answer: " + e.getMessage());
                            }
                        }
                        // An answer such as {"code":0} parses but has no result, so nothing is
                        // cached or applied.
                        if (rsp == null || rsp.result == null) {
                            LogUtils.w(TAG, "getRemoteConfig() no config, http " + response.code() + ": " + body);
                            return;
                        }
                        // The raw body is cached rather than the parsed bean, and this happens
                        // before the new config is applied.
                        MmkvUtils.getInstance().put("config_data", body);
                        GlobalConfig.setConfigBean(rsp.result);
                    }
                });
    }
}
