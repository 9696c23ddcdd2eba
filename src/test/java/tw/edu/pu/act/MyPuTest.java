/*
 * Exercises the MyPU screens and the message list against the test server: grades by semester, the
 * timetable, student sign-in and teacher roll call, event members with NFC card check-in, and
 * message deletion. Each test signs in, opens MyPU and taps a menu row by title, follows the
 * activity that row starts, and waits for its list adapter before asserting. Through mypu() the
 * tests seed or inspect the server's roll calls, events and messages, and compare them with what
 * screens show or upload. Offline runs and server restarts cover failed reads, kept card reads and
 * retries.
 */
package tw.edu.pu.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import school.server.MyPuServices;
import school.server.SchoolServer;
import tw.edu.pu.tool.ImageTool;
import tw.edu.pu.view.BorderTextView;

public class MyPuTest extends AppTestBase {

    private MyPuServices mypu() {
        return server.part(MyPuServices.class);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * A set adapter is the sign that the reply was handled; screens whose read fails may leave it
     * null, so this waits only on success paths.
     */
    private ListView loaded(Activity activity) {
        ListView lv = list(activity);
        waitFor("the list of " + activity.getClass().getSimpleName(), () -> lv.getAdapter() != null);
        return lv;
    }

    /** Signs in, opens MyPU with the main page's button 4 and taps the menu row with that title. */
    private MyPUActivity myPu(String account, String row) throws Exception {
        MyPUActivity myPu = openMyPu(account, false);
        tap(list(myPu), "title", row);
        return myPu;
    }

    private static String item(ListView lv, int position, String key) {
        // String.valueOf turns a missing key into "null" rather than throwing.
        return String.valueOf(((Map<?, ?>) lv.getAdapter().getItem(position)).get(key));
    }

    /** The texts of the TextViews in the view, in order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // Buttons, check boxes and edit fields are TextViews too, so their texts are included; a
        // message row yields its delete button's label.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, so the texts come out in layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as a request start or a dialog
        // dismissal, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scoresListTheSemestersAndASemesterShowsItsGridAverageAndRanks() throws Exception {
        MyPUActivity myPu = myPu("s1110001", "成績查詢");
        ScoreQueryActivity query = follow(myPu, ScoreQueryActivity.class);
        ListView lv = loaded(query);
        assertEquals(2, lv.getAdapter().getCount());
        // Item 1 is the older semester.
        assertEquals("112學年度第2學期", item(lv, 1, "title"));
        tap(lv, "title", "113學年度第1學期");

        ScoreSemesterActivity semester = follow(query, ScoreSemesterActivity.class);
        assertEquals("113學年度第1學期", text(semester, R.id.title_txt));
        assertEquals(List.of("資料結構", "線性代數", "網頁設計", "學期平均成績", "班排名", "系排名"),
                texts(semester.findViewById(R.id.column1)));
        // The summary rows have empty cells in the columns that hold course data.
        assertEquals(List.of("必修", "必修", "選修", "", "", ""), texts(semester.findViewById(R.id.column2)));
        // The average is weighted by the credits: (3*88 + 3*76 + 2*92) / 8.
        assertEquals(List.of("3", "3", "2", "84.50", "5/52", "12/118"), texts(semester.findViewById(R.id.column3)));
        assertEquals(List.of("88", "76", "92", "", "", ""), texts(semester.findViewById(R.id.column4)));
    }

    @Test
    public void theTimetablePlacesEachCourseHourAndABlockOpensItsDetails() throws Exception {
        MyPUActivity myPu = myPu("s1110001", "課表查詢");
        MyScheduledClassActivity table = follow(myPu, MyScheduledClassActivity.class);
        RelativeLayout monday = (RelativeLayout) table.findViewById(R.id.column2);
        // The timetable is filled after the server's reply, so the Monday column having children
        // shows it has loaded.
        waitFor("the timetable", () -> monday.getChildCount() > 0);
        // A course held for two periods is drawn as one block per period, each with the same text.
        assertEquals(List.of("作業系統\n主顧101\n\n", "作業系統\n主顧101\n\n"), texts(monday));
        // Thursday's periods 5 and 6 sit below the lunch row.
        RelativeLayout thursday = (RelativeLayout) table.findViewById(R.id.column5);
        assertEquals(List.of("大學英文\n文學305\n\n", "大學英文\n文學305\n\n"), texts(thursday));
        // The first Thursday block's top margin is five 120 dp rows, converted to pixels the same
        // way the screen converts them.
        assertEquals(ImageTool.dip2px(table, 120) * 5,
                ((RelativeLayout.LayoutParams) thursday.getChildAt(0).getLayoutParams()).topMargin);

        // In each period's container, child 1 is the clickable course block.
        BorderTextView block = (BorderTextView) ((ViewGroup) monday.getChildAt(0)).getChildAt(1);
        block.performClick();
        MyScheduledClassDetailActivity detail = follow(table, MyScheduledClassDetailActivity.class);
        assertEquals("作業系統", text(detail, R.id.title_txt));
        assertEquals("課程代號:CS205\n", text(detail, R.id.title2));
        assertEquals("課程名稱(英文):Operating Systems\n", text(detail, R.id.title4));
        assertEquals("課程學分數:3\n", text(detail, R.id.title5));
        assertEquals("週節與課程地點:(一)3,4 (三)2 主顧101\n", text(detail, R.id.title6));
    }

    private void signInTo(StuCourseActivity courses, ListView lv, String classHours) {
        // The row is picked by its classHours value; the confirmation dialog follows.
        tap(lv, "classHours", classHours);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否簽到", shadowOf(ask).getTitle().toString());
        // In this dialog the negative button is the one that goes ahead with signing in.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void aStudentSignsInOnlyWhileASignInIsOpen() throws Exception {
        MyPUActivity myPu = myPu("s1110001", "點名系統");
        StuCourseActivity courses = follow(myPu, StuCourseActivity.class);
        ListView lv = loaded(courses);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("大學英文", item(lv, 2, "courseName"));

        signInTo(courses, lv, "1-3,4");
        // With no roll call open for that class hour on the server, the attempt fails.
        waitFor("簽到失敗", () -> shownDialog("簽到失敗"));

        // The teacher opens a sign-in for that class hour.
        JSONArray rows = new JSONArray().put(new JSONObject().put("studentID", "s1110001").put("studentName", "王小明")
                .put("rollCallStatus", "").put("remark", "").put("signinFlag", "p"));
        // The key is the one the server uses for CS205's Monday hours; signinFlag "p" marks a
        // sign-in as open, and the student row starts with no status.
        mypu().rollCalls.put("1132/CS205/1-3,4", new JSONObject().put("signinFlag", "p").put("data", rows));
        signInTo(courses, lv, "1-3,4");
        waitFor("簽到成功", () -> shownDialog("簽到成功"));
        // A successful sign-in records status "1" in the server's row.
        assertEquals("1", rows.getJSONObject(0).getString("rollCallStatus"));
    }

    /** As the teacher, opens the roll call of CS205's Monday hours and picks the mode when there is none yet. */
    private TeaCourseRollCallActivity rollCall(Integer mode) throws Exception {
        MyPUActivity myPu = myPu("t0001", "點名系統");
        TeaCourseActivity courses = follow(myPu, TeaCourseActivity.class);
        ListView lv = loaded(courses);
        assertEquals(3, lv.getAdapter().getCount());
        tap(lv, "classHours", "1-3,4");
        TeaCourseRollCallActivity rollCall = follow(courses, TeaCourseRollCallActivity.class);
        // A null mode means a roll call is expected to exist already, so no mode dialog is waited
        // for or answered.
        if (mode != null) {
            waitFor("the choice of mode", () -> shownDialog("請選擇點名模式(新增點名暫存表)"));
            // Mode 0 gives a roll call that the teacher marks and uploads; mode 1 opens a sign-in
            // for students, as the two tests below show.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        }
        loaded(rollCall);
        return rollCall;
    }

    private static View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void aTeacherMarksAndUploadsARollCallThatStays() throws Exception {
        TeaCourseRollCallActivity rollCall = rollCall(0);
        ListView lv = list(rollCall);
        assertEquals("作業系統", text(rollCall, R.id.title_txt));
        // Each row starts with the student's id, name and an empty remark.
        assertEquals(List.of("s1110001", "王小明", "", "s1110002", "陳小華", "", "s1110003", "林小芬", ""),
                concat(lv));
        Button upload = (Button) rollCall.findViewById(R.id.btFunction);
        assertTrue(upload.isShown());
        assertEquals("上傳點名結果", upload.getText().toString());

        // Each row has a different box ticked; after upload the server stores them as status 1, 2
        // and 3.
        row(lv, 0).findViewById(R.id.chkbox1).performClick();
        row(lv, 1).findViewById(R.id.chkbox2).performClick();
        row(lv, 2).findViewById(R.id.chkbox3).performClick();
        row(lv, 1).findViewById(R.id.title3).performClick();
        AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新增備註:陳小華(s1110002)", shadowOf(remark).getTitle().toString());
        ((EditText) shadowOf(remark).getView()).setText("病假 已請假&補件");
        // In the remark dialog the negative button saves the text.
        click(remark, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(((CheckBox) row(lv, 1).findViewById(R.id.chkbox2)).isChecked());

        upload.performClick();
        waitFor("上傳成功", () -> shownDialog("上傳成功"));
        JSONArray rows = mypu().rollCalls.get("1132/CS205/1-3,4").getJSONArray("data");
        assertEquals("1", rows.getJSONObject(0).getString("rollCallStatus"));
        assertEquals("2", rows.getJSONObject(1).getString("rollCallStatus"));
        assertEquals("3", rows.getJSONObject(2).getString("rollCallStatus"));
        assertEquals("病假 已請假&補件", rows.getJSONObject(1).getString("remark"));

        // Opened again, the roll call comes back as it was uploaded, with no choice of mode.
        ShadowAlertDialog.reset();
        TeaCourseRollCallActivity again = rollCall(null);
        assertFalse(shownDialog("請選擇點名模式(新增點名暫存表)"));
        ListView stored = list(again);
        assertTrue(((CheckBox) row(stored, 1).findViewById(R.id.chkbox2)).isChecked());
        assertEquals("病假 已請假&補件", ((TextView) row(stored, 1).findViewById(R.id.title3)).getText().toString());

        // Offline it cannot be read, and no new roll call is offered in its place.
        offline(() -> {
            TeaCourseRollCallActivity unread = Robolectric.buildActivity(TeaCourseRollCallActivity.class, again.getIntent()).setup().get();
            // A failed read closes the progress dialog without offering to create a roll call, so
            // an unreachable roll call is not taken for a missing one.
            waitFor("the failed read", () -> !unread.progressDialog.isShowing());
        });
        assertFalse(shownDialog("請選擇點名模式(新增點名暫存表)"));
    }

    private static List<String> concat(ListView lv) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Only the first three texts of each row are taken: id, name and remark; subList needs
            // each row to have at least three TextViews.
            texts.addAll(texts(row(lv, i)).subList(0, 3));
        }
        return texts;
    }

    @Test
    public void anOpenSignInIsClosedByTheTeacherAndStaysClosed() throws Exception {
        TeaCourseRollCallActivity rollCall = rollCall(1);
        ListView lv = list(rollCall);
        // While a sign-in is open, the teacher cannot mark students.
        assertFalse(row(lv, 0).findViewById(R.id.chkbox1).isEnabled());
        Button close = (Button) rollCall.findViewById(R.id.btFunction);
        assertEquals("關閉簽到", close.getText().toString());
        assertEquals("p", mypu().rollCalls.get("1132/CS205/1-3,4").getString("signinFlag"));

        close.performClick();
        waitFor("關閉成功", () -> shownDialog("關閉成功"));
        // The negative button on the success dialog finishes the roll-call screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(rollCall.isFinishing());
        // Closing clears the server's signinFlag to an empty string.
        assertEquals("", mypu().rollCalls.get("1132/CS205/1-3,4").getString("signinFlag"));

        // Opened again, the closed roll call is there to mark and upload.
        TeaCourseRollCallActivity again = rollCall(null);
        assertTrue(row(list(again), 0).findViewById(R.id.chkbox1).isEnabled());
        assertEquals("上傳點名結果", ((Button) again.findViewById(R.id.btFunction)).getText().toString());
    }

    /** As the staff account: MyPU 活動簽到, the event 資訊週講座 and its members. */
    private EventMemberListActivity eventMembers() throws Exception {
        MyPUActivity myPu = myPu("t0001", "活動簽到");
        EventListActivity events = follow(myPu, EventListActivity.class);
        ListView lv = loaded(events);
        assertEquals(2, lv.getAdapter().getCount());
        // Item 1 is the second event; the tests use the first, whose members the server lists in
        // events index 0.
        assertEquals("資訊週工作坊", item(lv, 1, "title"));
        tap(lv, "title", "資訊週講座");
        EventMemberListActivity members = follow(events, EventMemberListActivity.class);
        loaded(members);
        return members;
    }

    @Test
    public void anEventListsItsMembersWithTheirCheckInsAndAMemberOpensTheCardCheckIn() throws Exception {
        // Member 1 is given a check-in on the server before the list is opened, so its row shows
        // it.
        JSONObject member = mypu().events.getJSONObject(0).getJSONArray("members").getJSONObject(1);
        member.put("checkInDate", "2025/03/12").put("checkInTime", "09:05:00");
        EventMemberListActivity members = eventMembers();
        assertEquals("資訊週講座", text(members, R.id.title_txt));
        ListView lv = list(members);
        assertEquals(3, lv.getAdapter().getCount());
        // A row lists name, department and the check-in date and time joined by a space.
        assertEquals(List.of("陳小華", "資訊工程學系", "2025/03/12 09:05:00"), texts(row(lv, 1)));

        tap(lv, "name", "王小明");
        EventNFCActivity nfc = follow(members, EventNFCActivity.class);
        Bundle extras = nfc.getIntent().getExtras();
        assertEquals("s1110001", extras.getString("stuID"));
        assertEquals("E1132", extras.getString("sn"));
        // The card screen gets the student id, the event's sn and its sid from the tapped row and
        // the event.
        assertEquals("1", extras.getString("sid"));
        assertEquals("王小明", text(nfc, R.id.title1));
        assertEquals("資訊工程學系", text(nfc, R.id.title2));

        // Offline, another event shows none of this one's members.
        Intent workshop = new Intent(members.getIntent()).putExtra("title", "資訊週工作坊").putExtra("sid", "2");
        offline(() -> {
            EventMemberListActivity other = Robolectric.buildActivity(EventMemberListActivity.class, workshop).setup().get();
            waitFor("the cached list", () -> !other.progressDialog.isShowing());
            // With no network the other event's list is never filled, so members loaded earlier
            // for the first event are not shown for it.
            assertNull(list(other).getAdapter());
        });
    }

    private static void readCard(EventNFCActivity nfc, int... id) {
        // Values above 127 wrap to negative bytes in the cast, which keeps each as a single tag-id
        // byte.
        byte[] bytes = new byte[id.length];
        for (int i = 0; i < id.length; i++) {
            bytes[i] = (byte) id[i];
        }
        // The mock tag has no technologies; delivering it through onNewIntent with the
        // tag-discovered action stands for a scan while the screen is open.
        Tag tag = Tag.createMockTag(bytes, new int[0], new Bundle[0], 0L);
        nfc.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void aCardReadChecksInAtOnceOrWhenTheNetworkIsBack() throws Exception {
        EventMemberListActivity members = eventMembers();
        tap(list(members), "name", "王小明");
        EventNFCActivity nfc = follow(members, EventNFCActivity.class);
        JSONArray list = mypu().events.getJSONObject(0).getJSONArray("members");

        readCard(nfc, 0x04, 0xD4, 0xE5, 0xF6);
        // The check-in lands on the server's member 1, and the screen then shows that member's
        // name.
        waitFor("the check-in", () -> list.optJSONObject(1).has("checkInTime"));
        waitFor("the reply", () -> "陳小華".equals(text(nfc, R.id.title1)));
        assertEquals("陳小華 簽到成功", ShadowToast.getTextOfLatestToast());
        // The time the server recorded is part of the screen's check-in text.
        assertTrue(text(nfc, R.id.title3).contains(list.getJSONObject(1).getString("checkInTime")));

        // A card that is not on the event's list.
        readCard(nfc, 0x01, 0x02);
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast().startsWith("簽到失敗"));
        // A failed online read is not kept, so the unsent count stays 0.
        assertEquals("未上傳名單：0 筆", text(nfc, R.id.title4));

        // Offline, the read is kept and sent when the network is back.
        offline(() -> {
            readCard(nfc, 0x04, 0x77, 0x88, 0x9A);
            shadowOf(Looper.getMainLooper()).idle();
            // Offline, the read is kept and the unsent count rises to 1.
            assertEquals("目前無網路，刷卡資料將暫存於未上傳名單中", ShadowToast.getTextOfLatestToast());
            assertEquals("未上傳名單：1 筆", text(nfc, R.id.title4));
        });
        // Nothing reached the server while offline.
        assertFalse(list.getJSONObject(2).has("checkInTime"));
        // Kept reads are stored as a JSON array in the Data preferences under the screen's class
        // name; the first one holds the time taken when the card was read.
        String kept = new JSONArray(nfc.getSharedPreferences("Data", 0).getString("EventNFCActivity", "[]"))
                .getJSONObject(0).getString("checkInTime");

        // A connectivity broadcast makes the screen send its kept reads.
        nfc.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the kept check-in", () -> list.optJSONObject(2).has("checkInTime"));
        // The server stores the time of the original read, not the time of the upload.
        assertEquals(kept, list.getJSONObject(2).getString("checkInTime"));
        waitFor("the list of reads to empty", () -> "未上傳名單：0 筆".equals(text(nfc, R.id.title4)));
        // After the kept read is sent, the screen shows the member it checked in.
        assertEquals("張小婷", text(nfc, R.id.title1));
    }

    @Test
    public void aDeletedMessageIsGoneFromTheListAndTheServer() throws Exception {
        MainPageActivity main = launchSignedIn("s1110001");
        // Button 8 of the main page opens the messages, with no MyPU menu in between.
        main.findViewById(R.id.btn8).performClick();
        MsgActivity messages = follow(main, MsgActivity.class);
        ListView lv = loaded(messages);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals(List.of("圖書館借閱書籍即將到期", "2025/03/01 08:30", "刪除"), texts(row(lv, 1)));

        row(lv, 1).findViewById(R.id.button1).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("刪除訊息", shadowOf(ask).getTitle().toString());
        // As in the other confirmations here, the negative button goes ahead with the delete.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        waitFor("刪除成功", () -> shownDialog("刪除成功"));
        // Dismissing the success dialog with its positive button reloads the list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor("the list without it", () -> lv.getAdapter().getCount() == 2);
        assertEquals("資訊週講座報名成功", item(lv, 1, "message"));
        assertEquals(2, mypu().messages.getJSONArray("s1110001").length());
        // Only the signed-in account's messages are touched; the other account still has its one.
        assertEquals(1, mypu().messages.getJSONArray("t0001").length());

        // With no messages at all the reply has no items, and the list is empty.
        mypu().messages.remove("s1110001");
        main.findViewById(R.id.btn8).performClick();
        assertEquals(0, loaded(follow(main, MsgActivity.class)).getAdapter().getCount());
    }

    @Test
    public void aFailedReadOffersARetryThatLoads() throws Exception {
        MyPUActivity myPu = myPu("s1110001", "成績查詢");
        // The session table is copied before the stop so that it can be put into the restarted
        // server and the app's existing sign-in is recognized there.
        Map<String, String> sessions = new HashMap<String, String>(server.sessions);
        server.stop();
        // The activity starts from the earlier tap; with the server down, its read fails and the
        // error dialog offers a retry.
        ScoreQueryActivity query = follow(myPu, ScoreQueryActivity.class);
        waitFor("目前連線錯誤", () -> shownDialog("目前連線錯誤"));
        assertNull(list(query).getAdapter());

        // The server is back, with its sessions.
        server = SchoolServer.start(serverKeyYear());
        server.sessions.putAll(sessions);
        // The positive button retries, and the new server's reply fills the list with both
        // semesters.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, loaded(query).getAdapter().getCount());
    }
}
