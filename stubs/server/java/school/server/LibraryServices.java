/*
 * Part of the school server stand-in: the library services: the catalogue's result
 * page, a book's copies, each account's loans, loan history and reservations (a reservation made
 * or cancelled here is counted or gone), and the prefix of the QR codes that take the user's id.
 * library_books.json holds the catalogue (a copy's itemid is its book's mId, a dash and a number);
 * library_accounts.json each account's loans and reservations (their dates as days from today:
 * openDay, dueDay) and past loans.
 */
package school.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import school.server.SchoolServer.Reply;
import school.server.SchoolServer.Request;

public class LibraryServices {
    private static final int HISTORY_PAGE = 10;
    /** The books of the catalogue, each with its copies. */
    public final JSONArray books;
    /** Each account's loans, reservations and history, by account id. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    private int lastTransaction = 2000;

    LibraryServices(SchoolServer server) throws Exception {
        books = SchoolServer.data("library_books").getJSONArray("books");
        JSONObject all = SchoolServer.data("library_accounts");
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            String id = ids.next();
            accounts.put(id, all.getJSONObject(id));
        }
        final String prefix = SchoolServer.data("library_qrlink").getString("prefix");
        server.on("qrlink", request -> Reply.json("true", prefix));
        server.on("webpacmobile", this::search);
        server.on("searchbook_detail_data", this::detail);
        server.on("lib_borrowed_data", this::borrowed);
        server.on("lib_history_data", this::history);
        server.on("libdue", this::overdue);
        server.on("lib_reserved_data", this::reserved);
        server.on("reserve_book", this::reserve);
        server.on("cancel_reserved_book", this::cancel);
    }

    /** The catalogue's result page: the books whose title (TI) or author (PN) holds the words, or of that ISBN. */
    private Reply search(Request request) throws Exception {
        String field = request.param("search_field");
        String words = request.param("search_input").trim();
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
        int found = 0;
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            boolean match = "TI".equals(field) ? book.getString("title").contains(words)
                    : "PN".equals(field) ? book.getString("author").contains(words)
                    : "ISBN".equals(field) && book.getString("isbn").equals(words.replace("-", ""));
            if (match && !words.isEmpty()) {
                found++;
                page.append("<li><b>").append(book.getString("title")).append("</b><br>").append(book.getString("author"))
                        .append(" / ").append(book.getString("publisher")).append(", ").append(book.getString("year"))
                        .append("<br>ISBN ").append(book.getString("isbn")).append("</li>");
            }
        }
        page.append("</ul><p>").append(found == 0 ? "查無資料" : "共 " + found + " 筆").append("</p></body></html>");
        return Reply.bytes("text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /searchbook_detail_data/mId: the book's copies, each with its state and its count of reservations. */
    private synchronized Reply detail(Request request) throws Exception {
        JSONArray copies = new JSONArray();
        JSONObject book = request.path.isEmpty() ? null : book(request.path.get(0));
        if (book != null) {
            JSONArray all = book.getJSONArray("copies");
            for (int i = 0; i < all.length(); i++) {
                JSONObject copy = new JSONObject(all.getJSONObject(i).toString());
                String itemid = copy.getString("itemid");
                copy.put("inventoryStatus", count("loans", itemid) > 0 ? "借出中" : "在架上");
                copy.put("reserveCount", String.valueOf(count("reservations", itemid)));
                copies.put(copy);
            }
        }
        return outcome(book != null, new JSONArray().put(new JSONObject().put("items", copies)), "查無此書");
    }

    /** The account's loans with their due dates; result "0" when it has none. */
    private synchronized Reply borrowed(Request request) throws Exception {
        JSONArray loans = new JSONArray();
        for (JSONObject loan : list(request.param("account"), "loans")) {
            loans.put(new JSONObject().put("bookName", book(loan).getString("title"))
                    .put("returnDate", day(loan.getInt("dueDay"))));
        }
        return Reply.json(new JSONObject().put("result", loans.length() == 0 ? "0" : "1").put("item", loans));
    }

    /** /lib_history_data/page: the account's past loans, ten to a page, with their total. */
    private synchronized Reply history(Request request) throws Exception {
        JSONObject[] past = list(request.param("account"), "history");
        if (past.length == 0) {
            return Reply.json(new JSONObject().put("result", "0"));
        }
        int page = request.path.isEmpty() ? 1 : Integer.parseInt(request.path.get(0));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * HISTORY_PAGE; i >= 0 && i < Math.min(past.length, page * HISTORY_PAGE); i++) {
            rows.put(new JSONObject().put("name", book(past[i]).getString("title")).put("mainCode", "已歸還")
                    .put("openDate", past[i].getString("openDate")).put("returnDate", past[i].getString("returnDate")));
        }
        return Reply.json(new JSONObject().put("result", "1").put("item", new JSONObject().put("bookList", rows))
                .put("extra", new JSONObject().put("totalBook", String.valueOf(past.length))));
    }

    /** /libdue/account: the account's loans with their renewals and days overdue. */
    private synchronized Reply overdue(Request request) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject loan : list(request.path.isEmpty() ? "" : request.path.get(0), "loans")) {
            rows.put(new JSONObject().put("title", book(loan).getString("title"))
                    .put("renewCount", String.valueOf(loan.getInt("renewCount")))
                    .put("overdueDay", String.valueOf(Math.max(0, -loan.getInt("dueDay"))))
                    .put("openDate", day(loan.getInt("openDay"))).put("dueDate", day(loan.getInt("dueDay"))));
        }
        return Reply.json("true", new JSONObject().put("result", rows));
    }

    /** /lib_reserved_data/account: the account's reservations. */
    private synchronized Reply reserved(Request request) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject reservation : list(request.path.isEmpty() ? "" : request.path.get(0), "reservations")) {
            JSONObject book = book(reservation);
            JSONObject copy = copy(reservation.getString("itemid"));
            rows.put(new JSONObject().put("transactionId", reservation.getString("transactionId"))
                    .put("title", book.getString("title")).put("materialType", book.getString("materialType"))
                    .put("locationName", copy.getString("locationName")).put("itemNumber", copy.getString("itemnumber"))
                    .put("openDate", day(reservation.getInt("openDay"))).put("dueDate", day(reservation.getInt("dueDay"))));
        }
        return outcome(true, rows, "");
    }

    /** /reserve_book/account/itemid/...: reserves the copy for the account, once. */
    private synchronized Reply reserve(Request request) throws Exception {
        JSONObject account = request.path.size() < 2 ? null : accounts.get(request.path.get(0));
        String itemid = request.path.size() < 2 ? "" : request.path.get(1);
        if (account == null || copy(itemid) == null) {
            return outcome(false, null, "查無此館藏");
        }
        for (JSONObject reservation : list(request.path.get(0), "reservations")) {
            if (itemid.equals(reservation.getString("itemid"))) {
                return outcome(false, null, "您已預約此館藏");
            }
        }
        JSONObject reservation = new JSONObject().put("transactionId", "R" + (++lastTransaction)).put("itemid", itemid)
                .put("openDay", 0).put("dueDay", 7);
        account.getJSONArray("reservations").put(reservation);
        return outcome(true, new JSONArray().put(new JSONObject().put("items", new JSONArray().put(reservation))), "");
    }

    /** /cancel_reserved_book/account/transactionId: the reservation is gone. */
    private synchronized Reply cancel(Request request) throws Exception {
        JSONObject account = request.path.size() < 2 ? null : accounts.get(request.path.get(0));
        JSONArray reservations = account == null ? new JSONArray() : account.getJSONArray("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            if (reservations.getJSONObject(i).getString("transactionId").equals(request.path.get(1))) {
                reservations.remove(i);
                return outcome(true, new JSONArray(), "");
            }
        }
        return outcome(false, null, "查無此預約");
    }

    /** {"items": {"isSuccess": "1", "result": rows}}, or "0" with the cause. */
    private static Reply outcome(boolean success, JSONArray rows, String cause) throws Exception {
        JSONObject items = new JSONObject().put("isSuccess", success ? "1" : "0");
        items.put("result", success ? rows : new JSONObject().put("cause", cause));
        return Reply.json("true", items);
    }

    private JSONObject[] list(String accountId, String name) throws Exception {
        JSONObject account = accounts.get(accountId);
        JSONArray array = account == null ? new JSONArray() : account.getJSONArray(name);
        JSONObject[] list = new JSONObject[array.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = array.getJSONObject(i);
        }
        return list;
    }

    /** How many loans or reservations, of every account, hold the copy. */
    private int count(String name, String itemid) throws Exception {
        int count = 0;
        for (String id : accounts.keySet()) {
            for (JSONObject entry : list(id, name)) {
                count += itemid.equals(entry.getString("itemid")) ? 1 : 0;
            }
        }
        return count;
    }

    private JSONObject book(String mId) throws Exception {
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getString("mId").equals(mId)) {
                return books.getJSONObject(i);
            }
        }
        return null;
    }

    /** The book of a loan's, reservation's or past loan's copy. */
    private JSONObject book(JSONObject entry) throws Exception {
        return book(entry.getString("itemid").split("-")[0]);
    }

    private JSONObject copy(String itemid) throws Exception {
        JSONObject book = book(itemid.split("-")[0]);
        JSONArray copies = book == null ? new JSONArray() : book.getJSONArray("copies");
        for (int i = 0; i < copies.length(); i++) {
            if (copies.getJSONObject(i).getString("itemid").equals(itemid)) {
                return copies.getJSONObject(i);
            }
        }
        return null;
    }

    /** The date that many days from today. */
    private static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }
}
