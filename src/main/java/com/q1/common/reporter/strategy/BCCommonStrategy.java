/*
 * Sends one report synchronously. It adds the action and a signature to the request's parameter
 * map and attaches the extension map as JSON, AES-encrypted when the config asks for it. It then
 * posts the map to a URL chosen by target. Whether the request carries ReportTarget.BC_START picks
 * both the signing rule and the endpoint, so the start path and the login path never mix. A failed
 * post is queued in ReportRetry with the same URL and map, and the response carries code -1.
 */
package com.q1.common.reporter.strategy;

import android.text.TextUtils;

import com.q1.common.reporter.HttpHelper;
import com.q1.common.reporter.ReportRepository;
import com.q1.common.reporter.ReportRetry;
import com.q1.common.reporter.ReportTarget;
import com.q1.common.reporter.entity.ReportConfig;
import com.q1.common.reporter.entity.ReportEntity;
import com.q1.common.reporter.entity.ReportRequest;
import com.q1.common.reporter.entity.StrategyResponse;
import com.q1.common.reporter.utils.ReportSignUtils;
import com.q1.common.reporter.utils.RouterUtils;
import com.q1.common.util.AESUtil;
import com.q1.common.util.CommLogUtils;
import com.q1.common.util.GsonUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 数据上报
 */
public abstract class BCCommonStrategy implements ReportStrategy {

    @Override
    public StrategyResponse report(ReportRequest request) {
        CommLogUtils.i("BcInterceptor, request = " + GsonUtils.toJson(request));
        // Logging happens before this check, so a null request is first logged as the JSON text
        // null and then raises the exception.
        if (request == null) {
            throw new RuntimeException("上报失败, BcReportTrack.class request is null.");
        }
        HashMap<String, Object> maps = request.getParamsMaps();
        maps.put("action", request.getAction());
        // The signature is computed before ExtInfo is added, and neither signing rule reads action
        // or ExtInfo, so neither value is covered by it.
        maps.put("Sign", signParams(request.getReportTargets(), maps));
        ReportConfig newReportConfig = ReportRepository.getInstance().getConfig();
        if (newReportConfig != null && newReportConfig.isEncryption()) {
            if (TextUtils.isEmpty(newReportConfig.getEncryptionKey())) {
                throw new RuntimeException("开启 BC 上报加密请设置 ReportConfig 中的 EncryptionKey");
            }
            String content = GsonUtils.toJson(request.getReportExtMaps());
            // AESUtil.encrypt returns null if the cipher throws, and ExtInfo is then null.
            maps.put("ExtInfo", AESUtil.encrypt(newReportConfig.getEncryptionKey(), content));//aes
        } else {
            maps.put("ExtInfo", GsonUtils.toJson(request.getReportExtMaps()));
        }

        return requestSync(request, maps);
    }

    /**
     * 同步请求
     */
    private StrategyResponse requestSync(ReportRequest request, HashMap<String, Object> maps) {
        String url = getUrl(request.getReportTargets());
        CommLogUtils.i("BCReportStrategy  url:" + url);
        StrategyResponse.StrategiesResponseBuilder builder =
                new StrategyResponse.StrategiesResponseBuilder();
        ReportEntity reportEntity = HttpHelper.reportSync(url, maps);
        // The server signals success with code 1, which is mapped to this module's success code 0.
        if (reportEntity.getCode() == 1) {
            builder.code(0);
            builder.msg(String.format("Acme上报成功, [ %s ]", request.getAction()));
        } else {
            // The exact signed map is queued, so a retry resends the same parameters and
            // signature.
            ReportRetry.getInstance().addEvent(url, maps);
            builder.code(-1);
            builder.msg(String.format("Acme上报失败, [ %s ]  code [ %s ]  msg [ %s ]",
                    request.getAction(), reportEntity.getCode(), reportEntity.getMessage()));
        }
        StrategyResponse response = builder.build();
        if (response.getCode() != 0) {
            CommLogUtils.e(response.toString());
        }
        return response;
    }

    /**
     * Throws unless the config holds a non-empty reportHostUrl, and otherwise appends the
     * LOG_START or LOG_LOGIN command to it.
     */
    private String getUrl(HashSet<ReportTarget> reportTargets) {
        String baseUrl = ReportRepository.getInstance().getConfig().getReportHostUrl();
        if (TextUtils.isEmpty(baseUrl)) {
            throw new RuntimeException("上报模块 reportHostUrl 为空, 请在初始化上报模块时, 传入 reportHostUrl");
        }
        return reportTargets.contains(ReportTarget.BC_START)
                ? RouterUtils.makeUrl(baseUrl, RouterUtils.Cmd.LOG_START)
                : RouterUtils.makeUrl(baseUrl, RouterUtils.Cmd.LOG_LOGIN);
    }

    private String signParams(HashSet<ReportTarget> reportTargets, HashMap<String, Object> maps) {
        return reportTargets.contains(ReportTarget.BC_START)
                ? ReportSignUtils.sign(maps)
                : ReportSignUtils.signRoleParams(maps);
    }
}
