/*
 * Sends one report request to each configured strategy whose target is among the request's
 * targets, and merges their results into one response. Strategies are read from the repository
 * config on each call and run in HashSet order, which is unspecified. The overall code stays 0
 * only if every strategy that is called returns 0.
 */
package com.q1.common.reporter.interceptor;

import com.q1.common.reporter.ReportRepository;
import com.q1.common.reporter.ReportTarget;
import com.q1.common.reporter.entity.ReportRequest;
import com.q1.common.reporter.entity.ReportResponse;
import com.q1.common.reporter.entity.StrategyResponse;
import com.q1.common.reporter.strategy.ReportStrategy;

import java.util.HashSet;

public class StrategiesInterceptor implements ReportInterceptor {

    @Override
    public ReportResponse intercept(Chain chain) throws RuntimeException {
        ReportRequest request = chain.request();
        HashSet<ReportStrategy> strategies = ReportRepository.getInstance().getConfig()
                .getReportStrategies();

        ReportResponse.ReportResponseBuilder builder =
                new ReportResponse.ReportResponseBuilder()
                        .code(0)
                        .request(request);
        if (strategies != null) {
            for (ReportStrategy strategy : strategies) {
                if (isReport(request, strategy)) {
                    StrategyResponse response = strategy.report(request);
                    // A failure marks the whole response -1, but the loop continues, so later
                    // strategies still report.
                    if (response.getCode() != 0) {
                        builder.code(-1);
                    }
                    builder.addResponses(response);
                }
            }
        } else {
            builder.code(-1).msg("reportStrategies is null");
        }
        return builder.build();
    }

    private boolean isReport(ReportRequest request, ReportStrategy strategy) {
        for (ReportTarget reportTarget : request.getReportTargets()) {
            // Targets are compared by identity, and an empty target set never matches.
            if (reportTarget == strategy.getReportTarget()) {
                return true;
            }
        }
        return false;
    }
}
