// Plain stand-in for the payment server; answers unpaid.
package stubs;

import static stubs.SdkServer.error;
import static stubs.SdkServer.ok;
import static stubs.SdkServer.tags;

import java.util.Map;

/**
 * Plain stand-in for the payment server, which is not rebuilt: recharges and in-app payments
 * answer unpaid (errorcode 400001) unless a test's own call has set paid (setPaid), kept in a
 * System property so every sandbox copy of this class sees it.
 */
public final class PaymentStandIn implements SdkServer.Service {

    private static final String PAID = "stubs.payment.paid";

    public static void setPaid(boolean paid) {
        System.setProperty(PAID, String.valueOf(paid));
    }

    @Override
    public String answer(String path, Map<String, String> params) {
        switch (path) {
        case "/pay/get_recharge_properties":
            return ok(tags("minAmount", 1, "maxAmount", 1000, "presentPlanContent", ""));
        case "/pay/get_alipay_channelurl":
            return error("400002", "no payment channel");
        default:
            if (!Boolean.getBoolean(PAID)) {
                return error("400001", "unpaid");
            }
            // A paid answer only echoes the amount. No money moves and nothing is recorded, so
            // repeating the call succeeds the same way, unlike a real payment.
            return ok(tags("rechargeContent", String.valueOf(params.get("amount")), "sendToTp", 0));
        }
    }
}
