/*
 * Part of the school server stand-in: the MyPU services: scores, the timetable,
 * the roll calls of the courses, the events with their card check-ins, and the messages, from the
 * mypu_*.json data and from what the app has sent.
 */
package school.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;
import school.server.SchoolServer.Request;

public class MyPuServices {
    private static final String[] WEEK = {"(一)", "(二)", "(三)", "(四)", "(五)", "(六)"};

    /** The roll calls by "yearsem/courseID/classHours": {"signinFlag", "data": rows}; "p" while students may sign in. */
    public final Map<String, JSONObject> rollCalls = new LinkedHashMap<String, JSONObject>();
    /** The events, their members with the check-in date and time of each. */
    public final JSONArray events;
    /** Each account's messages. */
    public final JSONObject messages;
    private final JSONObject scores;
    private final JSONArray courses;

    MyPuServices(final SchoolServer server) throws Exception {
        scores = SchoolServer.data("mypu_scores");
        courses = SchoolServer.data("mypu_courses").getJSONArray("courses");
        events = SchoolServer.data("mypu_events").getJSONArray("events");
        messages = SchoolServer.data("mypu_msgs");

        server.on("stu_score", request -> scores(server.account(request)));
        server.on("myclass", request -> timetable(server.account(request)));
        // The roll-call services name the user in the path.
        server.on("stu_course", request -> courseList(request.path.get(0), "students"));
        server.on("tea_course", request -> courseList(request.path.get(0), "teacher"));
        server.on("stu_signin_rollcall", this::signIn);
        server.on("tea_rollcall_result", request -> rollCall(request.path, null));
        server.on("tea_rollcall_new", request -> rollCall(request.path.subList(1, request.path.size()), request.path.get(0)));
        server.on("tea_rollcall", this::upload);
        server.on("tea_rollcall_close", this::close);
        server.on("event_list", request -> eventList(server.account(request)));
        server.on("event_members", request -> members(request.path.get(0), request.path.get(1)));
        server.on("event_checkin", this::checkIn);
        server.on("msg_data", request -> messageList(server.account(request)));
        server.on("remove_msg_data", request -> removeMessage(server.account(request), request.param("msgID")));
    }

    /** One row per course, with the semester's credit-weighted average and the ranks. */
    private synchronized Reply scores(JSONObject account) throws Exception {
        if (account == null) {
            return Reply.status(401, "no login");
        }
        JSONArray items = new JSONArray();
        JSONArray semesters = scores.optJSONArray(account.getString("id"));
        for (int i = 0; semesters != null && i < semesters.length(); i++) {
            JSONObject semester = semesters.getJSONObject(i);
            JSONArray list = semester.getJSONArray("courses");
            double points = 0, credits = 0;
            for (int j = 0; j < list.length(); j++) {
                credits += list.getJSONObject(j).getDouble("credit");
                points += list.getJSONObject(j).getDouble("credit") * list.getJSONObject(j).getDouble("score");
            }
            for (int j = 0; j < list.length(); j++) {
                JSONObject row = new JSONObject(list.getJSONObject(j).toString());
                row.put("yearSem", semester.getString("yearSem"));
                row.put("avgScore", String.format("%.2f", points / credits));
                for (String key : new String[] {"sortClass", "totalClass", "sortDep", "totalDep"}) {
                    row.put(key, semester.getString(key));
                }
                items.put(row);
            }
        }
        return Reply.json("true", items);
    }

    private boolean takes(JSONObject course, String userId) throws Exception {
        JSONArray students = course.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) {
            if (students.getJSONObject(i).getString("studentID").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private boolean belongs(JSONObject course, String userId, String role) throws Exception {
        return "teacher".equals(role) ? course.getString("teacher").equals(userId) : takes(course, userId);
    }

    private static String classHours(JSONObject slot) throws Exception {
        StringBuilder text = new StringBuilder(slot.getString("day") + "-");
        JSONArray hours = slot.getJSONArray("hours");
        for (int i = 0; i < hours.length(); i++) {
            text.append(i > 0 ? "," : "").append(hours.getString(i));
        }
        return text.toString();
    }

    /** One row per class hour of each course that the account teaches or takes. */
    private Reply timetable(JSONObject account) throws Exception {
        if (account == null) {
            return Reply.status(401, "no login");
        }
        String id = account.getString("id");
        JSONArray items = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            if (!belongs(course, id, "teacher") && !takes(course, id)) {
                continue;
            }
            JSONArray slots = course.getJSONArray("slots");
            StringBuilder time = new StringBuilder();
            for (int s = 0; s < slots.length(); s++) {
                time.append(WEEK[slots.getJSONObject(s).getInt("day") - 1])
                        .append(classHours(slots.getJSONObject(s)).substring(2)).append(' ');
            }
            for (int s = 0; s < slots.length(); s++) {
                JSONArray hours = slots.getJSONObject(s).getJSONArray("hours");
                for (int h = 0; h < hours.length(); h++) {
                    JSONObject row = new JSONObject();
                    row.put("day", slots.getJSONObject(s).getString("day"));
                    row.put("hours", hours.getString(h));
                    row.put("cusName", course.getString("courseName"));
                    row.put("classroom", course.getString("classroom"));
                    row.put("smtr", course.getString("yearsem"));
                    row.put("cosID", course.getString("courseID"));
                    row.put("cosCName", course.getString("courseName"));
                    row.put("cosEName", course.getString("engName"));
                    row.put("cosCredit", course.getString("credit"));
                    row.put("schdTime", time + course.getString("classroom"));
                    items.put(row);
                }
            }
        }
        return Reply.json("true", items);
    }

    /** {"items": {"data": rows}}: one row per class hour of the user's courses. */
    private Reply courseList(String userId, String role) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            JSONArray slots = course.getJSONArray("slots");
            for (int s = 0; s < slots.length() && belongs(course, userId, role); s++) {
                JSONObject row = new JSONObject();
                for (String key : new String[] {"yearsem", "courseID", "courseName", "className"}) {
                    row.put(key, course.getString(key));
                }
                row.put("classHours", classHours(slots.getJSONObject(s)));
                data.put(row);
            }
        }
        return Reply.json("true", new JSONObject().put("data", data));
    }

    /** The course that the user teaches, of path user/yearsem/courseID/..., or null. */
    private JSONObject taught(List<String> path) throws Exception {
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            if (course.getString("teacher").equals(path.get(0)) && course.getString("yearsem").equals(path.get(1))
                    && course.getString("courseID").equals(path.get(2))) {
                return course;
            }
        }
        return null;
    }

    /**
     * path is user/yearsem/courseID/classHours. With a type ("teacher" or "public") a roll call
     * of the course's students is made when there is none; an open sign-in is flagged "p".
     */
    private synchronized Reply rollCall(List<String> path, String type) throws Exception {
        JSONObject course = taught(path);
        if (course == null) {
            return Reply.status(404, "no such course");
        }
        String key = path.get(1) + "/" + path.get(2) + "/" + path.get(3);
        if (type != null && !rollCalls.containsKey(key)) {
            String flag = "public".equals(type) ? "p" : "";
            JSONArray rows = new JSONArray();
            JSONArray students = course.getJSONArray("students");
            for (int i = 0; i < students.length(); i++) {
                rows.put(new JSONObject(students.getJSONObject(i).toString()).put("rollCallStatus", "")
                        .put("remark", "").put("signinFlag", flag));
            }
            rollCalls.put(key, new JSONObject().put("signinFlag", flag).put("data", rows));
        }
        JSONObject rollCall = rollCalls.get(key);
        return Reply.json("true", rollCall != null ? rollCall : new JSONObject().put("signinFlag", "").put("data", new JSONArray()));
    }

    private static JSONObject row(JSONObject rollCall, String studentId) throws Exception {
        JSONArray rows = rollCall.getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("studentID").equals(studentId)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static Reply result(boolean done) throws Exception {
        return Reply.json("true", new JSONArray().put(new JSONObject().put("result", String.valueOf(done))));
    }

    /** user/yearsem/courseID/classHours: the student signs in to the open sign-in of that class hour. */
    private synchronized Reply signIn(Request request) throws Exception {
        List<String> path = request.path;
        JSONObject rollCall = rollCalls.get(path.get(1) + "/" + path.get(2) + "/" + path.get(3));
        JSONObject row = rollCall != null && "p".equals(rollCall.getString("signinFlag")) ? row(rollCall, path.get(0)) : null;
        if (row != null) {
            row.put("rollCallStatus", "1");
        }
        return result(row != null);
    }

    /** jsonData {"yearsem", "courseID", "classHours", "data": [{studentID, rollCallStatus, remark (URL-encoded)}]}. */
    private synchronized Reply upload(Request request) throws Exception {
        JSONObject sent = new JSONObject(request.param("jsonData"));
        JSONObject rollCall = rollCalls.get(sent.getString("yearsem") + "/" + sent.getString("courseID") + "/"
                + sent.getString("classHours"));
        if (rollCall == null || taught(List.of(request.path.get(0), sent.getString("yearsem"), sent.getString("courseID"))) == null) {
            return result(false);
        }
        JSONArray data = sent.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = row(rollCall, data.getJSONObject(i).getString("studentID"));
            if (row != null) {
                row.put("rollCallStatus", data.getJSONObject(i).optString("rollCallStatus"));
                row.put("remark", URLDecoder.decode(data.getJSONObject(i).getString("remark"), StandardCharsets.UTF_8));
            }
        }
        return result(true);
    }

    /** user/yearsem/courseID/classHours: closes the open sign-in; the roll call stays. */
    private synchronized Reply close(Request request) throws Exception {
        JSONObject rollCall = taught(request.path) == null ? null
                : rollCalls.get(request.path.get(1) + "/" + request.path.get(2) + "/" + request.path.get(3));
        if (rollCall == null || !"p".equals(rollCall.getString("signinFlag"))) {
            return result(false);
        }
        rollCall.put("signinFlag", "");
        JSONArray rows = rollCall.getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            rows.getJSONObject(i).put("signinFlag", "");
        }
        return result(true);
    }

    private JSONObject event(String sn, String sid) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("sn").equals(sn) && event.getString("sid").equals(sid)) {
                return event;
            }
        }
        return null;
    }

    /** The events that the account holds. */
    private Reply eventList(JSONObject account) throws Exception {
        if (account == null) {
            return Reply.status(401, "no login");
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("owner").equals(account.getString("id"))) {
                JSONObject row = new JSONObject();
                for (String key : new String[] {"sn", "sid", "title", "date", "place"}) {
                    row.put(key, event.getString(key));
                }
                items.put(row);
            }
        }
        return Reply.json("true", items);
    }

    private static JSONObject memberRow(JSONObject event, JSONObject member) throws Exception {
        JSONObject row = new JSONObject().put("sn", event.getString("sn")).put("sid", event.getString("sid"));
        for (String key : new String[] {"stuID", "name", "dept"}) {
            row.put(key, member.getString(key));
        }
        return row.put("checkInDate", member.optString("checkInDate")).put("checkInTime", member.optString("checkInTime"));
    }

    /** sn/sid: the event's members with their check-in times. */
    private synchronized Reply members(String sn, String sid) throws Exception {
        JSONObject event = event(sn, sid);
        if (event == null) {
            return Reply.status(404, "no such event");
        }
        JSONArray items = new JSONArray();
        JSONArray members = event.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            items.put(memberRow(event, members.getJSONObject(i)));
        }
        return Reply.json("true", items);
    }

    /** sn/sid with the card read and its checkInDate and checkInTime: checks that card's member in. */
    private synchronized Reply checkIn(Request request) throws Exception {
        JSONObject event = event(request.path.get(0), request.path.get(1));
        JSONArray members = event == null ? new JSONArray() : event.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.getJSONObject(i);
            if (member.getString("card").equalsIgnoreCase(request.param("card"))) {
                member.put("checkInDate", request.param("checkInDate")).put("checkInTime", request.param("checkInTime"));
                return Reply.json("true", new JSONArray().put(memberRow(event, member)));
            }
        }
        return Reply.json("false", new JSONArray());
    }

    private synchronized Reply messageList(JSONObject account) throws Exception {
        if (account == null) {
            return Reply.json("false", new JSONArray());
        }
        // An account with no messages gets a reply without items.
        return Reply.json("true", messages.optJSONArray(account.getString("id")));
    }

    private synchronized Reply removeMessage(JSONObject account, String msgId) throws Exception {
        JSONArray list = account == null ? null : messages.optJSONArray(account.getString("id"));
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(msgId)) {
                list.remove(i);
                return Reply.json("true", new JSONArray());
            }
        }
        return Reply.json("false", new JSONArray());
    }
}
