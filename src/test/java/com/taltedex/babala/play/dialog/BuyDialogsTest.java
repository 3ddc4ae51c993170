/*
 * Robolectric tests that drive BuyChapterDialog and BuyCardDialog by tapping their views and
 * checking the texts, the screens started, the toasts, the EventBus events and the listener calls.
 * Requests go to an in-process AppServer through the real Retrofit path, so each paying test polls
 * with await until the reply reaches the main thread. The server keeps its own balance for u1,
 * reset to 100 before each test, apart from the 20 stored on the phone; the dialogs judge
 * affordability by the phone's figure and the server decides the purchase.
 */
package com.taltedex.babala.play.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.taltedex.babala.R;
import com.taltedex.babala.base.MessageEventBus;
import com.taltedex.babala.base.PlayerBaseActivity;
import com.taltedex.babala.bean.vo.CardVO;
import com.taltedex.babala.db.DBChapter;
import com.taltedex.babala.myself.MyDouActivity;
import com.taltedex.babala.play.ChapterBuyActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/**
 * Opens the dialogs from a PlayerBaseActivity as a screen does, the server stand-in answering. The
 * signed-in user u1 has 20 points on the phone; book b1 costs 40, its chapters c0..c14 2 each.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyDialogsTest {

    /**
     * Static so it is built, filled and started only once; later tests reuse it and only reset its
     * purchases and balance.
     */
    private static AppServer server;
    private PlayerBaseActivity activity;
    /**
     * Types of the MessageEventBus events posted during one test.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * Listener calls in order: a chapter url from singleUpdate, all from allUpdate, card from
     * either card listener.
     */
    private final List<String> updates = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new AppServer();
            server.book("b1", "40");
            for (int i = 0; i < 15; i++) {
                server.chapter("b1", "c" + i, i, "2", "/audio/c" + i + ".mp3");
            }
            server.card("b1", "k1", "10", "小明");
            server.card("b1", "k2", "30", "小明");
            server.card("b2", "k3", "5", "小红");
            // Port 0 lets the system pick a free port; the property must be set before
            // UtilRetrofit's first call, which reads it once.
            System.setProperty("babala.server", "http://127.0.0.1:" + server.start(0).getAddress().getPort() + "/");
        }
        server.purchases.clear();
        // The server balance starts at 100 while the phone shows 20, so tests can tell which
        // balance a check used.
        server.balances.put("u1", new BigDecimal("100"));
        activity = Robolectric.buildActivity(PlayerBaseActivity.class).setup().get();
        // Runs after the activity exists because the token preferences come from its context.
        signIn("20");
        // Registered so onEvent records the posted events; tearDown unregisters so a finished
        // test's instance stops receiving from the shared default bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(MessageEventBus event) {
        events.add(event.getType());
    }

    private void signIn(String money) {
        // commit writes synchronously, so a dialog opened next reads the new balance.
        activity.getSharedPreferences("token", Context.MODE_PRIVATE).edit()
                .putString("uid", "u1").putString("money", money).commit();
    }

    /** Chapters c0..c14 at positions 0..14; those before firstUnpaid have a url. */
    private BuyChapterDialog chapterDialog(int firstUnpaid, int position) {
        // Built with Gson because DBChapter has no setters; for example chapterDialog(10, 10)
        // gives c0..c9 a url and leaves c10..c14 empty.
        List<DBChapter> data = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            String url = i < firstUnpaid ? "/audio/c" + i + ".mp3" : "";
            data.add(new Gson().fromJson("{id:'c" + i + "',position:" + i + ",url:'" + url + "'}", DBChapter.class));
        }
        BuyChapterDialog dialog = new BuyChapterDialog(activity);
        dialog.setBookId("b1");
        dialog.setChapterId("c" + position);
        dialog.setBookPrice("40");
        dialog.setChapterPrice("2");
        dialog.setCurrentTitle("第" + position + "集");
        dialog.setPosition(position);
        dialog.setData(data);
        dialog.setListener(new BuyChapterDialog.BuyChapterCallBackListener() {
            @Override
            public void singleUpdate(String url) {
                updates.add(url);
            }

            @Override
            public void allUpdate() {
                updates.add("all");
            }
        });
        // Card purchases started from the chapter dialog report through this listener.
        dialog.setBuyCardCallBackListener(() -> updates.add("card"));
        dialog.show();
        // Idling lets the RecyclerView lay out its cells before options reads them.
        idle();
        return dialog;
    }

    private BuyCardDialog cardDialog() {
        BuyCardDialog dialog = new BuyCardDialog(activity);
        // Cards without a nickname, so the title depends only on setNickname.
        dialog.setData(Arrays.asList(new Gson().fromJson("[{id:'k1',cardPrice:'10'},{id:'k2',cardPrice:'30'}]", CardVO[].class)));
        dialog.setNickname("小明");
        dialog.setListener(() -> updates.add("card"));
        dialog.show();
        idle();
        return dialog;
    }

    private static void idle() {
        // Robolectric's main looper is paused, so posted work such as layout and reply delivery
        // runs only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling each time so the observer's
     * main-thread delivery runs; on timeout it returns quietly and the following asserts fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the laid-out children as desc and price joined by a space, so a cell without a
     * price ends in a space, like 听书卡 .
     */
    private static List<String> options(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            options.add(((TextView) item.findViewById(R.id.tv_desc)).getText() + " " + ((TextView) item.findViewById(R.id.tv_price)).getText());
        }
        return options;
    }

    private static void choose(Dialog dialog, int position) {
        ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildAt(position).performClick();
        idle();
    }

    private void pay(Dialog dialog) {
        dialog.findViewById(R.id.btn_pay).performClick();
        idle();
    }

    private String nextStarted() {
        // getNextStartedActivity consumes the intent, so a second call sees only a later start,
        // and null means nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void chapterDialogOpensWithItsOptionsTitleAndBalance() {
        BuyChapterDialog dialog = chapterDialog(0, 3);
        // Position 3 with nothing bought: the next 10 chapters at 2 each make 20.0; the total
        // starts at this chapter's 2, and 20 covers it, so the button offers to pay.
        assertEquals(Arrays.asList("全集 40积分", "本集 2积分", "后10集 20.0积分", "自己选 ", "听书卡 "), options(dialog));
        assertEquals("从 第3集 开始购买", text(dialog, R.id.tv_title));
        Spanned title = (Spanned) ((TextView) dialog.findViewById(R.id.tv_title)).getText();
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals("第3集", title.subSequence(title.getSpanStart(span), title.getSpanEnd(span)).toString().trim());
        assertEquals("20积分", text(dialog, R.id.tv_user_money));
        assertEquals("2积分", text(dialog, R.id.tv_total_price));
        assertEquals("支付积分，确认购买", text(dialog, R.id.btn_pay));

        // From position 10 only c10..c14 remain, so the option becomes 后5集 at 5 × 2 = 10.0.
        assertEquals(Arrays.asList("全集 40积分", "本集 2积分", "后5集 10.0积分", "自己选 ", "听书卡 "), options(chapterDialog(10, 10)));
        // At the last chapter there are no following chapters, and neither the 后N集 option nor 自己选
        // appears.
        assertEquals(Arrays.asList("全集 40积分", "本集 2积分", "听书卡 "), options(chapterDialog(14, 14)));
        signIn("1");
        // A phone balance of 1 is below the 2 of this chapter, so the button turns to recharge.
        assertEquals("余额不足，点击充值", text(chapterDialog(14, 14), R.id.btn_pay));
    }

    @Test
    public void choosingAnOptionMovesTotalAndPayButton_shortBalanceOpensRecharge() {
        BuyChapterDialog dialog = chapterDialog(0, 3);
        // The whole book at 40 exceeds the phone's 20, so paying opens the recharge screen and
        // keeps the dialog.
        choose(dialog, 0);
        assertEquals("40积分", text(dialog, R.id.tv_total_price));
        assertEquals("余额不足，点击充值", text(dialog, R.id.btn_pay));
        pay(dialog);
        assertEquals(MyDouActivity.class.getName(), nextStarted());
        assertTrue(dialog.isShowing());
        // The next 10 chapters cost 20, equal to the balance, which is enough to pay; no request
        // was ever sent.
        choose(dialog, 2);
        assertEquals("20.0积分", text(dialog, R.id.tv_total_price));
        assertEquals("支付积分，确认购买", text(dialog, R.id.btn_pay));
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void chooseYourselfOpensChapterBuyActivityAtThePositionsPage() {
        BuyChapterDialog dialog = chapterDialog(0, 3);
        // 自己选 opens the chapter picker for book b1; position 3 is expected at page 1, and the
        // dialog closes.
        choose(dialog, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChapterBuyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b1", intent.getStringExtra("bookId"));
        assertEquals(1, intent.getIntExtra("page", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeIconsCloseBothDialogs() {
        Dialog chapters = chapterDialog(0, 3);
        chapters.findViewById(R.id.iv_close).performClick();
        Dialog cards = cardDialog();
        cards.findViewById(R.id.iv_close).performClick();
        assertFalse(chapters.isShowing());
        assertFalse(cards.isShowing());
    }

    @Test
    public void buyingThisChapterHandsItsUrlToTheListener() throws Exception {
        // Paying with the default option buys c3: the reply's chapter url reaches singleUpdate,
        // event 7 is posted and the server balance goes from 100 to 98.
        BuyChapterDialog dialog = chapterDialog(0, 3);
        pay(dialog);
        await(() -> !updates.isEmpty());
        assertEquals(Arrays.asList("/audio/c3.mp3"), updates);
        assertEquals(Arrays.asList(7), events);
        assertFalse(dialog.isShowing());
        assertEquals(new BigDecimal("98"), server.balances.get("u1"));
        assertEquals(1, server.purchases.size());
    }

    @Test
    public void buyingTheWholeBookUpdatesAll() throws Exception {
        // A phone balance of 100 makes the 40 of the whole book affordable, so the button pays
        // rather than recharges.
        signIn("100");
        BuyChapterDialog dialog = chapterDialog(0, 3);
        choose(dialog, 0);
        pay(dialog);
        await(() -> !updates.isEmpty());
        assertEquals(Arrays.asList("all"), updates);
        assertEquals(Arrays.asList(7), events);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(server.purchases.contains("u1/b1"));
    }

    @Test
    public void buyingTheNextChaptersBuysExactlyThose() throws Exception {
        // Buys c3..c12 in one batch: events 7 then 5, exactly those ten purchases, and the server
        // balance from 100 to 80.
        BuyChapterDialog dialog = chapterDialog(0, 3);
        choose(dialog, 2);
        pay(dialog);
        await(() -> !updates.isEmpty());
        assertEquals(Arrays.asList("all"), updates);
        assertEquals(Arrays.asList(7, 5), events);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Set<String> bought = new HashSet<>();
        for (int i = 3; i < 13; i++) {
            bought.add("u1/c" + i);
        }
        assertEquals(bought, server.purchases);
        assertEquals(new BigDecimal("80"), server.balances.get("u1"));
    }

    @Test
    public void balanceShortOnTheServerOpensRecharge() throws Exception {
        // The phone shows 100 but the server holds 30, below the book's 40, so the server answers
        // status 111: its toast shows, recharge opens and the dialog stays.
        signIn("100");
        server.balances.put("u1", new BigDecimal("30"));
        BuyChapterDialog dialog = chapterDialog(0, 3);
        choose(dialog, 0);
        pay(dialog);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertEquals(MyDouActivity.class.getName(), nextStarted());
        assertTrue(dialog.isShowing());
        assertTrue(server.purchases.isEmpty());
    }

    @Test
    public void anotherErrorReplyKeepsTheDialogAndShowsItsMessage() throws Exception {
        BuyChapterDialog dialog = chapterDialog(0, 3);
        // An unknown chapter id gets an error reply whose message is toasted, with no update,
        // event or new screen.
        dialog.setChapterId("gone");
        pay(dialog);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("章节不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(updates.isEmpty() && events.isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void theCardCellSwapsTheChapterDialogForThisBooksCards() throws Exception {
        BuyChapterDialog chapters = chapterDialog(0, 3);
        // The fifth child is the card cell; only b1's two cards come back, not b2's, and the
        // nickname comes from them.
        choose(chapters, 4);
        await(() -> !chapters.isShowing());
        Dialog cards = ShadowDialog.getLatestDialog();
        assertFalse(chapters.isShowing());
        assertTrue(cards instanceof BuyCardDialog && cards.isShowing());
        assertEquals("购买主播-小明的听书卡", text(cards, R.id.tv_title));
        assertEquals(2, options(cards).size());
        choose(cards, 0);
        pay(cards);
        await(() -> !updates.isEmpty());
        assertEquals(Arrays.asList("card"), updates);
    }

    @Test
    public void cardDialogOpensWithTheFirstCardsPrice() {
        // With no card chosen yet the total shows the first card's 10, which the phone's 20
        // covers.
        BuyCardDialog dialog = cardDialog();
        assertEquals("购买主播-小明的听书卡", text(dialog, R.id.tv_title));
        assertEquals(Arrays.asList("听书卡 10积分", "听书卡 30积分"), options(dialog));
        assertEquals("10积分", text(dialog, R.id.tv_total_price));
        assertEquals("20积分", text(dialog, R.id.tv_user_money));
        assertEquals("支付积分", text(dialog, R.id.btn_pay));
    }

    @Test
    public void cardDialogWithNoCardsOpensEmpty() {
        // An empty list shows no cells and an empty total.
        BuyCardDialog dialog = new BuyCardDialog(activity);
        dialog.setData(new ArrayList<>());
        dialog.show();
        idle();
        assertTrue(dialog.isShowing() && options(dialog).isEmpty());
        assertEquals("", text(dialog, R.id.tv_total_price));
    }

    @Test
    public void choosingACardMovesTotalAndPayButton_shortBalanceOpensRecharge() {
        BuyCardDialog dialog = cardDialog();
        // The 30 card exceeds the 20 balance, so paying opens recharge; choosing the 10 card turns
        // the button back.
        choose(dialog, 1);
        assertEquals("30积分", text(dialog, R.id.tv_total_price));
        assertEquals("余额不足，点击充值", text(dialog, R.id.btn_pay));
        pay(dialog);
        assertEquals(MyDouActivity.class.getName(), nextStarted());
        choose(dialog, 0);
        assertEquals("10积分", text(dialog, R.id.tv_total_price));
        assertEquals("支付积分", text(dialog, R.id.btn_pay));
    }

    @Test
    public void payingForAChosenCardBuysIt() throws Exception {
        // The server balance goes from 100 to 90 for card k1.
        BuyCardDialog dialog = cardDialog();
        choose(dialog, 0);
        pay(dialog);
        await(() -> !updates.isEmpty());
        assertEquals(Arrays.asList("card"), updates);
        assertEquals(Arrays.asList(7), events);
        assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertEquals(new BigDecimal("90"), server.balances.get("u1"));
    }

    @Test
    public void payingWithNoCardChosenOnlyAsksForOne() throws Exception {
        BuyCardDialog dialog = cardDialog();
        pay(dialog);
        // Waits briefly so any request sent would have been answered, then checks that only the
        // prompt to choose was shown.
        Thread.sleep(100);
        idle();
        assertEquals("请选择要购买的听书卡", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing() && server.purchases.isEmpty() && updates.isEmpty());
    }
}
