/*
 * Turns each payment outcome for one order into a log line, a report event through PayReport.track
 * and, for completed, failed and cancelled outcomes, a PaymentResult sent to the game through
 * CallbackMgr. Pending and unspecified outcomes are only logged and reported; the game is not
 * notified of them. Every method reads the order from the PaymentBuilder given to the constructor,
 * so it must be non-null and already hold payment info before any call.
 */
package com.q1.sdk.abroad.pay.common;

import com.q1.sdk.abroad.callback.CallbackMgr;
import com.q1.sdk.abroad.entity.MultiLanguage;
import com.q1.sdk.abroad.entity.PaymentResult;
import com.q1.sdk.abroad.util.LogUtils;
import com.q1.sdk.abroad.util.TextManager;

/**
 *支付结果回调处理
 */
public class DefaultPayCallback {
    /**
     * Shared by all outcome methods: supplies the order number for logs, the PaymentInfo for
     * reports and the platform for the game's result.
     */
    private PaymentBuilder paymentBuilder;

    public DefaultPayCallback(PaymentBuilder paymentBuilder) {
        this.paymentBuilder = paymentBuilder;
    }

    public void pending() {
        LogUtils.d("支付流程", "支付订单待付款状态, 游戏订单号 = " + paymentBuilder.getPaymentInfo().getOrderNo());
        PayReport.track(paymentBuilder.getPaymentInfo(), "payPending", 2010, "订单待支付状态");
    }

    public void unspecified() {
        LogUtils.d("支付流程", "支付未指定状态, 游戏订单号 = " + paymentBuilder.getPaymentInfo().getOrderNo());
        PayReport.track(paymentBuilder.getPaymentInfo(), "payUnSpecified", 2011, "订单未指定状态");
    }

    public void end() {
        LogUtils.d("支付流程", "支付扣款完成, 游戏订单号 = " + paymentBuilder.getPaymentInfo().getOrderNo());

        // The Chinese text goes to the report and the localized text goes to the game, so both
        // readers get one message in their own language.
        MultiLanguage multi = TextManager.getTextToMultiLanguage(14000);
        PayReport.track(paymentBuilder.getPaymentInfo(), "payEnd", 0, multi.getLanguageToZN());
        // Result code 0 marks a completed payment for the game.
        notificationGame(0, multi.getLanguage());
    }

    /**
     * errorCode is passed through unchanged as both the report code and the game's result code.
     */
    public void fail(int errorCode, MultiLanguage message) {
        LogUtils.i("支付流程", "支付失败, 游戏订单号 = " + paymentBuilder.getPaymentInfo().getOrderNo() + ", 失败原因 = " + message.getLanguageToZN() + ", responseCode = " + errorCode);
        PayReport.track(paymentBuilder.getPaymentInfo(), "payError", errorCode, message.getLanguageToZN());
        notificationGame(errorCode, message.getLanguage());
    }

    public void fail(int errorCode, String message) {
        LogUtils.i("支付流程", "支付失败, 游戏订单号 = " + paymentBuilder.getPaymentInfo().getOrderNo() + ", 失败原因 = " + message + ", responseCode = " + errorCode);
        PayReport.track(paymentBuilder.getPaymentInfo(), "payError", errorCode, message);
        notificationGame(errorCode, message);
    }

    public void cancel() {
        LogUtils.i("支付流程", "用户取消支付, 游戏订单号 = " + paymentBuilder.getPaymentInfo().getOrderNo());
        MultiLanguage multi = TextManager.getTextToMultiLanguage(31005);
        PayReport.track(paymentBuilder.getPaymentInfo(), "payCancel", 1, multi.getLanguageToZN());
        // Cancel uses result code 1, so the game sees 0 for success, 1 for cancel and the caller's
        // error code for failures.
        notificationGame(1, multi.getLanguage());
    }

    /**
     * Builds the result from the given code and message plus the builder's platform, then passes
     * it to the game through the shared CallbackMgr instance.
     */
    private void notificationGame(int errorCode, String message) {
        PaymentResult paymentResult = new PaymentResult();
        paymentResult.setResult(errorCode);
        paymentResult.setPayType(paymentBuilder.getPlatform());
        paymentResult.setMessage(message);
        CallbackMgr.getInstance().onPaymentCallback(paymentResult);
    }
}
