/*
 * Covers sharing the app and the About page; each test starts signed in with ShareActivity started
 * on the Host. The SMS path opens SMSShareActivity, where the phone field groups digits as they
 * are typed and only a full number reaches the stub server's promotion messages. The WeChat path
 * depends on an installed package named com.tencent.mm. The About test starts AboutActivity
 * directly on top of the share screen.
 */
package com.gardevik.field365.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.gardevik.field365.Host;
import com.gardevik.field365.R;
import com.gardevik.field365.module.setting.AboutActivity;
import com.gardevik.field365.module.setting.SMSShareActivity;
import com.gardevik.field365.module.setting.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 8: share the app (SMS through the server, WeChat), the About page. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final StubServer server = StubServer.start();
    private final Host host = new Host();

    @Before
    public void setUp() {
        server.reset();
        Steps.as(host, "13800000000", "123456");
        host.start(new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class));
    }

    @Test
    public void smsRecommendationSendsTheNumberToTheServer() {
        host.top().findViewById(R.id.share_sms).performClick();
        host.follow();
        Activity sms = host.top();
        assertTrue(sms instanceof SMSShareActivity);
        EditText phone = sms.findViewById(R.id.SMSContactCellPhone);
        // Setting 7 digits and then appending 4 checks formatting while typing: the field shows
        // 138 0000 1111, while the server receives the bare 13800001111.
        phone.setText("1380000");
        phone.append("1111");
        assertEquals("138 0000 1111", phone.getText().toString());
        sms.findViewById(R.id.sharebtn).performClick();
        host.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("13800001111", server.promotionMessages().get(0).mobile);

        // Ten digits fail the check, so the toast appears at once and the server still holds only
        // the first message.
        phone.setText("1380000111");
        sms.findViewById(R.id.sharebtn).performClick();
        assertEquals("请检查手机号", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.promotionMessages().size());
    }

    @Test
    public void weixinShareNeedsWeixin() {
        host.top().findViewById(R.id.share_weixin).performClick();
        assertEquals("请安装微信后再次尝试", ShadowToast.getTextOfLatestToast());

        // Without this package the click only toasts; once it is installed, the next click starts
        // an ACTION_SEND intent aimed at the package, with text that mentions Field365.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        host.top().findViewById(R.id.share_weixin).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Field365"));
    }

    @Test
    public void aboutShowsVersionAndTexts() {
        Activity about = host.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertEquals("2.0.1(尝鲜版)", ((TextView) about.findViewById(R.id.about_text_verison)).getText().toString());
        assertTrue(host.texts().contains("项目部的图纸协同平台"));
        assertTrue(host.texts().contains("QQ群：123456789"));
    }
}
