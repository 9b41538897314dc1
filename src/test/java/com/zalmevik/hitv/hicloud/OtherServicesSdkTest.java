/*
 * Checks the remaining services that HiCloudServiceFactory builds, all sharing one HiSDKInfo with
 * no token. Ads and channel guide calls return XML text, which the tests check by substring;
 * logging, payment and upgrade calls return beans whose status or reply and error code are
 * compared. Logging refuses reports until the device registers, and payment success hangs on a
 * static PaymentStandIn flag that must be reset.
 */
package com.zalmevik.hitv.hicloud;

import static com.zalmevik.hitv.hicloud.AccountSdkTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmevik.hitv.hicloud.bean.global.HiSDKInfo;
import com.zalmevik.hitv.hicloud.bean.pslog.AppStrategyInfoList;
import com.zalmevik.hitv.hicloud.bean.recharge.RechargeResult;
import com.zalmevik.hitv.hicloud.bean.storage.StatusInfo;
import com.zalmevik.hitv.hicloud.bean.upgrade.AppUpgradeReply;
import com.zalmevik.hitv.hicloud.bean.upgrade.DevUpdateInfo;
import com.zalmevik.hitv.hicloud.bean.upgrade.DevUpgradeReply;
import com.zalmevik.hitv.hicloud.factory.HiCloudServiceFactory;
import com.zalmevik.hitv.hicloud.parser.UpgradeParser;
import com.zalmevik.hitv.hicloud.service.AdEngineService;
import com.zalmevik.hitv.hicloud.service.ChcaService;
import com.zalmevik.hitv.hicloud.service.HiCloudPsLogService;
import com.zalmevik.hitv.hicloud.service.RechargeService;
import com.zalmevik.hitv.hicloud.service.UpgradeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentStandIn;
import stubs.SdkServer;

/** The SDK's ads, channel guide, logging, payment and upgrade services against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OtherServicesSdkTest {

    private final HiSDKInfo info = new HiSDKInfo();

    @Before
    public void setUp() {
        SdkServer.start();
    }

    @Test
    public void factoryHandsOutEveryService() {
        // All twelve come back for a tokenless HiSDKInfo; a null one gives null, which is checked
        // only for getAppStoreService.
        Object[] services = { HiCloudServiceFactory.getAppStoreService(info), HiCloudServiceFactory.getHiCloudPsLogService(info),
                HiCloudServiceFactory.getHiCloudSNSService(info), HiCloudServiceFactory.getCloudStorageService(info),
                HiCloudServiceFactory.getChcaService(info), HiCloudServiceFactory.getSsService(info),
                HiCloudServiceFactory.getLauncherService(info), HiCloudServiceFactory.getAdEngineService(info),
                HiCloudServiceFactory.getUpgradeService(info), HiCloudServiceFactory.getHiCloudAccountService(info),
                HiCloudServiceFactory.getRechargeService(info), HiCloudServiceFactory.getOAuthService(info) };
        for (Object service : services) {
            assertNotNull(service);
        }
        assertNull(HiCloudServiceFactory.getAppStoreService(null));
    }

    @Test
    public void adsAnswerNoAd() {
        AdEngineService ads = HiCloudServiceFactory.getAdEngineService(info);
        // Position 1 has no ad: the strategy reads none and the link lookup answers error 100002.
        assertTrue(ads.getAdStrategy(map("position", "1")).contains("<adstrategy>none</adstrategy>"));
        assertTrue(ads.getAdLinkInfo(map("position", "1")).contains("<errorcode>100002</errorcode>"));
    }

    @Test
    public void guideServesRecordsByParameters() {
        ChcaService chca = HiCloudServiceFactory.getChcaService(info);
        assertTrue(chca.getServiceList(map()).contains("service_id=\"2\""));
        // channel_id filters the programmes: channel 1 lists both news shows but not Match.
        String progs = chca.getChannelProgList(map("action", "CHCA_GetChannelProgList", "channel_id", "1"));
        assertTrue(progs.contains("Morning News") && progs.contains("Evening News"));
        assertFalse(progs.contains("Match"));
        // CARTOON finds the mixed-case Cartoon titles, so the search ignores case.
        String found = chca.getSearchList(map("action", "CHCA_Search", "keyword", "CARTOON"));
        assertTrue(found.contains("Cartoon Hour") && found.contains("Cartoon Classics"));
        // The report's result is ignored; reading channel 7 back under its reported name shows it
        // was stored.
        chca.reportChannelInfo(map("action", "CHCA_ReportChannel", "channel_id", "7", "name", "Local Seven"));
        assertTrue(chca.getChannelListInfo(map("action", "CHCA_GetChannelList", "channel_id", "7")).contains("name=\"Local Seven\""));
        // An action the guide does not know answers error 100001.
        assertTrue(chca.getCategoryList(map("action", "CHCA_None")).contains("<errorcode>100001</errorcode>"));
    }

    @Test
    public void loggingRefusesUnregisteredTerminalAndAnswersFromReports() {
        HiCloudPsLogService log = HiCloudServiceFactory.getHiCloudPsLogService(info);
        // A clock-based device id is unregistered, so this first report is refused with 300002.
        String device = "device" + System.nanoTime();
        StatusInfo refused = log.reportBehavior(map("deviceId", device, "logId", "L1"));
        assertEquals("1", refused.getStatus());
        assertEquals("300002", refused.getErrorInfo().getErrorCode());

        // After psRegister the same device's heartbeat and app reports succeed.
        assertEquals("0", log.psRegister(map("deviceId", device)).getStatus());
        assertEquals("0", log.reportHeartbeat(map("deviceId", device)).getStatus());
        assertEquals("0", log.reportApp(map("deviceId", device, "logId", "L2")).getStatus());
        AppStrategyInfoList list = log.getAppStrategyInfoList(map("deviceId", device));
        assertEquals("0", list.getResultCode());
        // The list answers from the reports: its last entry carries L2, the logId of the app
        // report just made.
        assertEquals("L2", list.getAppStrategyList().get(list.getAppStrategyList().size() - 1).getLogId());
    }

    @Test
    public void paymentIsUnpaidUnlessSetPaid() {
        RechargeService pay = HiCloudServiceFactory.getRechargeService(info);
        RechargeResult unpaid = pay.rechargeByChinaTvPay(map("amount", "10"));
        assertEquals("1", unpaid.getStatus());
        assertEquals("400001", unpaid.getErrorInfo().getErrorCode());
        // The flag outlives this test, so the finally block sets it back even when an assertion
        // fails, and later tests still see unpaid.
        PaymentStandIn.setPaid(true);
        try {
            RechargeResult paid = pay.rechargeByAliPay(map("amount", "10"));
            assertEquals("0", paid.getStatus());
            // A paid recharge echoes the amount as its content.
            assertEquals("10", paid.getRechargeContent());
        } finally {
            PaymentStandIn.setPaid(false);
        }
    }

    @Test
    public void upgradeOfferedOnlyToOlderVersions() {
        UpgradeService upgrade = HiCloudServiceFactory.getUpgradeService(info);
        // 1.9.5 is offered 2.0 with update flag 1; a device already at 2.0 gets flag 0.
        DevUpdateInfo offered = upgrade.checkDevUpgrade("t", "1.9.5", "").getDevUpdateInfo();
        assertEquals(1, offered.getUpdateFlag());
        assertEquals("2.0", offered.getVersion());
        assertEquals(0, upgrade.checkDevUpgrade("t", "2.0", "").getDevUpdateInfo().getUpdateFlag());
        // The app string is a package and a number after ':'. com.zalmevik.cloud at 1 gets flag 1
        // and at 2 gets 0, and an unknown package gets reply 1 with 500002.
        assertEquals(1, upgrade.checkAppUpgrade("t", "com.zalmevik.cloud:1").getUpdateFlag());
        assertEquals(0, upgrade.checkAppUpgrade("t", "com.zalmevik.cloud:2").getUpdateFlag());
        AppUpgradeReply unknown = upgrade.checkAppUpgrade("t", "org.other:1");
        assertEquals(1, unknown.getReply());
        assertEquals("500002", unknown.getError().getErrorCode());
    }

    @Test
    public void aDeviceUpgradeReplyOfZeroMayCarryAnErrorElement() throws Exception {
        // A resultCode of 0 keeps reply 0 even though errorCode and errorDesc elements are
        // present, and latestVersion becomes the update's version.
        DevUpgradeReply reply = UpgradeParser.parseDevUpgrade("<response><resultCode>0</resultCode><errorCode>0</errorCode>"
                + "<errorDesc>ok</errorDesc><latestVersion>2.0</latestVersion></response>");
        assertEquals(0, reply.getReply());
        assertEquals("2.0", reply.getDevUpdateInfo().getVersion());
    }
}
