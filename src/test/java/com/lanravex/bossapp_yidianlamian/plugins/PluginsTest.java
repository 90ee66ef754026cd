/*
 * Drives the app's JavaScript plug-ins as the page would, through the dcloudBridge object on the
 * engine's webview, and checks what they do. The tests cover which raw audio clips MySpeech plays
 * for queued announcements and how TTSUtils.PriceObj turns a type, an amount and a message into a
 * clip list. They also check which mini-program requests MiniProg hands to the WeChat SDK.
 * bridge() starts the whole app for each test that uses it, while the clip tests build a PriceObj
 * directly.
 */
package com.lanravex.bossapp_yidianlamian.plugins;

import static com.lanravex.bossapp_yidianlamian.ui.activity.HomeActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanravex.bossapp_yidianlamian.util.TTSUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.internal.sdk.SDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** The page's bridge in the engine's webview of the app as Robolectric starts it. */
    static SDK.Bridge bridge() throws Exception {
        // The engine's frame is taken as the last child of activity_main, and its webview as that
        // frame's first child, so this lookup depends on the engine's view being added after the
        // activity's own views.
        ViewGroup frame = (ViewGroup) launch().get().findViewById(com.lanravex.bossapp_yidianlamian.R.id.activity_main);
        WebView web = (WebView) ((ViewGroup) frame.getChildAt(frame.getChildCount() - 1)).getChildAt(0);
        return (SDK.Bridge) shadowOf(web).getJavascriptInterface("dcloudBridge");
    }

    /**
     * Joins the resource entry names of the clip ids with single spaces, in list order; an empty
     * list gives an empty string.
     */
    static String names(List<Integer> clips) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        StringBuilder names = new StringBuilder();
        for (int clip : clips) {
            names.append(names.length() == 0 ? "" : " ").append(res.getResourceEntryName(clip));
        }
        return names.toString();
    }

    @Test
    public void speakPlaysTheClipsOfEachQueuedAnnouncementInOrder() throws Exception {
        // Each clip reports 100 ms of duration and no preparation delay, so every player can
        // finish well within the five seconds the looper is advanced below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SDK.Bridge bridge = bridge();

        // No key phrase, so no clips: the queue must go on past it.
        bridge.exec("MySpeech", "speak", "[3, \"8\", \"现金\"]");
        bridge.exec("MySpeech", "speak", "[3, \"12.5\", \"会员卡支付\"]");
        // Going by the expected names below, this type 6 call without a message adds no clip,
        // while the next one, which has a message, adds waimai_msg.
        bridge.exec("MySpeech", "speak", "[6, \"0\"]");
        bridge.exec("MySpeech", "speak", "[6, \"0\", \"外卖订单\"]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        List<Integer> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // A player with source id 0 got no raw resource and is left out of the list, but every
            // player, used or not, must have been released.
            if (player.getSourceResId() != 0) {
                played.add(player.getSourceResId());
            }
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        assertEquals("card_pay ten c point f yuan waimai_msg", names(played));
    }

    /**
     * PriceObj is an inner class, so it needs a TTSUtils instance to be created; parse reads the
     * amount and message, and mp3List gives the clip ids for the type.
     */
    static String clips(int type, String money, String message) {
        TTSUtils.PriceObj price = new TTSUtils().new PriceObj();
        price.parse(money, message);
        return names(price.mp3List(type));
    }

    @Test
    public void numberRules() {
        String card = "会员卡支付";
        assertEquals("card_pay i point a f yuan", clips(3, "8.05", card));
        assertEquals("card_pay a point f yuan", clips(5, "0.5", card));
        assertEquals("card_pay b hundred a f yuan", clips(3, "105", card));
        assertEquals("card_pay b hundred c ten yuan", clips(3, "120", card));
        // For 12 no clip comes before ten, while 35 has d before it; in the thousands cases a
        // single a follows thusand when the hundreds place is zero.
        assertEquals("card_pay ten c yuan", clips(3, "12", card));
        assertEquals("card_pay d ten f yuan", clips(3, "35", card));
        assertEquals("card_pay b thusand a f yuan", clips(3, "1005", card));
        assertEquals("card_pay b thusand a c ten f yuan", clips(3, "1025", card));
        assertEquals("card_pay b thusand c hundred d ten e yuan", clips(3, "1234", card));
        assertEquals("card_pay b tenthunsand c thusand d hundred e ten f yuan", clips(3, "12345", card));
    }

    @Test
    public void messageFlagsAndFixedTypes() {
        // For type 3, a message containing 桌位号 gives order_msg alone and no amount clips. For type
        // 5, a message with all three phrases gives order_msg, card_pay and pay_msg, followed by
        // the amount.
        assertEquals("order_msg", clips(3, "12", "桌位号: 8"));
        assertEquals("order_msg card_pay pay_msg ten c yuan", clips(5, "12", "桌位号 会员卡支付 易点到账"));
        // Types 6 and 7 each give one fixed clip whatever the amount, and type 1 gives none.
        assertEquals("waimai_msg", clips(6, "12", "易点到账"));
        assertEquals("ziqu_msg", clips(7, "12", "易点到账"));
        assertEquals("", clips(1, "12", "易点到账"));
    }

    @Test
    public void miniProgramRequestsReachTheWeChatSdk() throws Exception {
        SDK.Bridge bridge = bridge();
        // The real SDK: WeChat is not installed here, so it refuses to send.
        bridge.exec("MiniProg", "goMiniProg", "[]");

        IWXAPI api = mock(IWXAPI.class);
        // The static mock is active only inside this block, so only these three calls reach the
        // mock api; the first call used the real factory and sent nothing to it.
        try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
            factory.when(() -> WXAPIFactory.createWXAPI(any(), any())).thenReturn(api);
            bridge.exec("MiniProg", "goMiniProg", "[]");
            bridge.exec("MiniProg", "launchMiniProgram", "[\"gh_shop\"]");
            bridge.exec("MiniProg", "launchMiniProgram", "[\"gh_shop\", \"pages/menu/menu\", 2]");
        }
        ArgumentCaptor<BaseReq> sent = ArgumentCaptor.forClass(BaseReq.class);
        verify(api, times(3)).sendReq(sent.capture());
        // goMiniProg sends a fixed user name with an empty path and type 0, hence the two spaces.
        // launchMiniProgram with only a user name falls back to pages/index/index and type 0.
        String[] expected = {"YOUR_MINI_PROGRAM_ID  0", "gh_shop pages/index/index 0", "gh_shop pages/menu/menu 2"};
        for (int i = 0; i < 3; i++) {
            WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) sent.getAllValues().get(i);
            assertEquals(expected[i], req.userName + " " + req.path + " " + req.miniprogramType);
        }
    }
}
