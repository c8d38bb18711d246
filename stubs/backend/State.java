/*
 * Stand-in replacement for the app's backend server, for running and testing the app: the data
 * (loaded from seed.json, then changed by the calls, kept in memory) and the answer to every call
 * the app makes, computed from the request and this data. BackendServer does the HTTP side.
 */
package backend;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.*;

final class State {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String PICS = "RESOURCES/MQA/subject_pic/", MATERIAL = "RESOURCES/MQA/material/";
    static final int MY_COURSES = 1, FAVOURITES = 2;   // the member's own folders (users/<id>.json)
    static final int READ = 6;                          // module score of a read module of a reading course
    static final int BOOKMARK_KEYWORD = 239, UNBOOKMARK_KEYWORD = 240; // log actions (objects/Logs.java)
    static final String[] LANGS = {"cn", "en", "tw", "th", "ro", "es", "pt", "de", "fr", "it", "cs", "sk", "hu"};

    // ---- the seed data, filled by Gson from seed.json, and then changed by the calls ----
    static class Seed {
        String organisation, storeVersion; boolean forceUpdate; Map<String, Integer> requirements; Map<String, String> pages;
        List<Member> members; List<Folder> folders; List<Course> courses; List<Tag> tags; List<Product> products;
        List<Comment> comments; List<Workshop> workshops; List<Push> pushes;
    }
    static class Member {
        int id;
        String employeeId = "", email = "", password = "", presetPassword = "", name = "", level = "1", fbId = "", gplusId = "", lastLogin = "";
        String deviceToken = ""; // the push registration id sent at the last login
        List<Integer> liked = new ArrayList<>(), favourites = new ArrayList<>(), enrolled = new ArrayList<>(), tags = new ArrayList<>(),
                privateCourses = new ArrayList<>(), viewed = new ArrayList<>();
        Map<Integer, Integer> scores = new HashMap<>(), wsScores = new HashMap<>(); // module id / workshop id -> score
        transient byte[] picture;
    }
    static class Folder {
        int id, parentId, ranking, canDelete; String title, type, catRGB = ""; Map<String, String> titles = new HashMap<>(); List<Integer> courses = new ArrayList<>(), folders = new ArrayList<>();
    }
    static class Course {
        int cid, catId, reading, credit; String name, description, image, imageWide = "", created, published, updated;
        List<Module> modules = new ArrayList<>();
    }
    static class Module {
        int mid, showExp, forceRetry; String name, description, videoType = "", videoUrl = "", youkuHtml = "", audio = "";
        List<String> images = new ArrayList<>(); List<Integer> tags = new ArrayList<>(), products = new ArrayList<>();
        List<Question> questions = new ArrayList<>();
    }
    static class Question { int qid, answer; String title, explanation = ""; List<Option> options; }
    static class Option { int oid; String title; }
    static class Tag { int tid; String tag, description; }
    static class Product { int pid; String name, description, image, updated; }
    static class Comment { int id, mid, memberId; String comment, created; }
    static class Workshop {
        int wid, type, timeWarn, timeLimit, allowRetake; String title, code, intro; List<Integer> members; List<Question> questions;
    }
    static class Push { int id, memberId; String title, msg, created; }
    static class Registration { String email, password, ticket, code; Member member; }

    /** One request: its parameters (query string and form body), an uploaded file, the server's base URL. */
    static class Req {
        final Map<String, String> p = new HashMap<>(); byte[] upload; String base;
        String s(String k) { String v = p.get(k); return v == null ? "" : v; }
        int n(String k) { try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return -1; } }
    }

    /** A call whose bi/bt match no logged-in member. */
    static class Refused extends RuntimeException { private static final long serialVersionUID = 1; Refused() { super("Please log in again"); } }

    private final String seedFile; // null: the class path resource backend/seed.json
    private Seed d;
    private final Map<String, Integer> tokens = new HashMap<>();              // bt -> member id
    private final Map<String, Registration> registrations = new HashMap<>(); // lower-case e-mail -> registration
    private final Map<Integer, String> resetCodes = new HashMap<>();         // member id -> forgotten-password e-mail code
    private final Map<String, Set<Integer>> exams = new HashMap<>();         // "member:mid" -> qids answered right so far
    private final Set<String> wsVerified = new HashSet<>(), wsStarted = new HashSet<>(); // "member:wid"
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final Map<String, String> lastJson = new HashMap<>();            // data set -> its JSON when last stamped
    private final Map<String, Long> stamps = new HashMap<>();
    private long lastStamp;
    private final Random random = new Random();

    State(String seedFile) { this.seedFile = seedFile; load(); }

    /** (Re)loads the seed and forgets everything else. */
    synchronized void load() {
        try (InputStream in = seedFile != null ? new FileInputStream(seedFile) : State.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("backend/seed.json is not on the class path; give the seed file's path");
            d = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        tokens.clear(); registrations.clear(); resetCodes.clear(); exams.clear(); wsVerified.clear(); wsStarted.clear();
        logs.clear(); lastJson.clear(); stamps.clear();
    }

    // ---- for tests ----
    synchronized String verifyCode(String email) {
        Registration g = registrations.get(email.trim().toLowerCase(Locale.ROOT));
        return g == null ? null : g.code;
    }
    synchronized String resetCode(String lid) { Member m = byLid(lid); return m == null ? null : resetCodes.get(m.id); }
    synchronized void setStoreVersion(String v) { d.storeVersion = v; }
    synchronized void setForceUpdate(boolean force) { d.forceUpdate = force; }
    synchronized String deviceToken(int memberId) { Member m = member(memberId); return m == null ? null : m.deviceToken; }
    synchronized String issueToken(int memberId) { Member m = member(memberId); return m == null ? null : token(m); }
    synchronized List<Map<String, Object>> logs() { return new ArrayList<>(logs); }
    synchronized List<Integer> viewed(int memberId) { Member m = member(memberId); return m == null ? null : new ArrayList<>(m.viewed); }
    synchronized void setVideoUrl(int mid, String url) { module(mid).videoUrl = url; }

    // ---- the calls ----
    /** The JSON answer to the call (made here, under the lock, as answers hold live lists); null for an unknown call. */
    synchronized String call(String name, Req r) {
        Object open = openCall(name, r), answer = open != null ? open : memberCall(name, r, need(r));
        return answer == null ? null : GSON.toJson(answer);
    }

    /** The calls that need no logged-in member; null for any other. */
    private Object openCall(String name, Req r) {
        switch (name) {
            case "login": {
                Member m = byLid(r.s("employeeId"));
                if (m == null || m.password.isEmpty() || !m.password.equals(r.s("password"))) return fail("Wrong employee id or password");
                m.lastLogin = now();
                m.deviceToken = r.s("devicetoken");
                return o("result", "success", "user", account(m, r.base), "workshopAvailable", !workshops(m).isEmpty());
            }
            case "forgotpwd": {
                Member m = byLid(r.s("lid"));
                if (m != null && !m.presetPassword.isEmpty()) return o("result", "validstaff");
                if (m == null || m.email.isEmpty()) return o("result", "no_account", "reason", "No account with this id or e-mail address");
                resetCodes.put(m.id, digits(6)); // the e-mail that would carry it: see resetCode()
                return o("result", "validemail");
            }
            case "resetPwdCorp": {
                Member m = byLid(r.s("lid"));
                if (m == null || m.presetPassword.isEmpty() || !m.presetPassword.equals(r.s("name"))) return fail("Wrong preset password");
                m.password = m.presetPassword;
                return ok();
            }
            case "verify_forgotpwd": {
                Member m = byLid(r.s("E"));
                if (m == null || !r.s("K").trim().equals(resetCodes.get(m.id))) return fail("The confirm code is not correct");
                resetCodes.remove(m.id);
                return o("result", "success", "user", account(m, r.base));
            }
            case "mobileregLoad": return register(r);
            case "mobileregVerify": {
                Registration g = registrations.get(r.s("email").trim().toLowerCase(Locale.ROOT));
                if (g == null || !g.code.equals(r.s("verifyCode").trim())) return fail("The verify code is not correct");
                if (g.member == null) {
                    g.member = newMember(g.email, g.email.substring(0, g.email.indexOf('@')));
                    g.member.password = g.password;
                }
                return o("result", "success", "bi", "" + g.member.id, "bt", token(g.member), "member",
                        o("memberId", "" + g.member.id, "name", g.member.name, "email", g.member.email, "imgUrl", picUrl(g.member, r.base)));
            }
            case "mobileregCheck": {
                Registration g = find(registrations.values(), x -> x.ticket.equals(r.s("ticket")));
                return g == null || g.member == null ? o("verified", "false") : o("verified", "true", "bi", "" + g.member.id, "bt", token(g.member));
            }
            case "getFbBiBt": return social(r, true);
            case "getGplusBiBt": return social(r, false);
            case "needForceUpdate": return o("forceUpdate", d.forceUpdate);
            case "API/courses.json": return courses(r.base);
            default: return null;
        }
    }

    /** The calls of a logged-in member; null for an unknown call. */
    private Object memberCall(String name, Req r, Member me) {
        int mid = r.n("mid"), cid = r.n("cid");
        Module x = module(mid);
        Course c = course(cid);
        String exam = me.id + ":" + mid;
        switch (name) {
            // accounts and data sync
            case "authorize": return o("result", "success", "workshopAvailable", !workshops(me).isEmpty(), "version", versions(me, r.base));
            case "logout": tokens.remove(r.s("bt")); return ok();
            case "updateProfile":
                if (!r.s("profilename").trim().isEmpty()) me.name = r.s("profilename").trim();
                if (!r.s("email").trim().isEmpty()) me.email = r.s("email").trim();
                if (!r.s("pwd").isEmpty()) me.password = r.s("pwd");
                return ok();
            case "picUpdate":
                if (r.upload == null || r.upload.length == 0) return fail("No picture received");
                me.picture = r.upload;
                return o("result", "success", "imgUrl", picUrl(me, r.base));
            case "uploadLog": return uploadLog(me, r);
            case "getPushMsg": return o("result", "success", "list", d.pushes.stream().filter(p -> p.memberId == 0 || p.memberId == me.id)
                    .map(p -> o("id", p.id, "title", p.title, "msg", p.msg, "createDate", ms(p.created))).collect(Collectors.toList()));
            case "API/versions.json": return versions(me, r.base);
            case "API/folders.json": return folders();
            case "API/tags.json": return tags();
            case "API/likes.json": return likes();
            case "API/rankings.json": return rankings(r.base);
            // modules
            case "view_module_log":
                if (x == null) return fail("Unknown module");
                log(me, "view_module", "" + mid, System.currentTimeMillis());
                return ok();
            case "audio": return x != null && !x.audio.isEmpty() ? o("result", "success", "filename", x.audio) : fail("This module has no audio");
            case "question": return x != null && !x.questions.isEmpty()
                    ? o("result", "success", "Question List", questions(x.questions), "showExp", x.showExp, "forceRetry", x.forceRetry)
                    : fail("This module has no exam");
            case "start_exam": {
                if (x == null || x.questions.isEmpty()) return fail("This module has no exam");
                exams.put(exam, new HashSet<Integer>());
                add(me.enrolled, courseOf(mid).cid, true);
                return ok();
            }
            case "start": {
                Question q = question(r.n("qid"));
                return q == null ? fail("Unknown question") : o("result", "success", "qid", q.qid, "time", r.s("time"));
            }
            case "newanswer": {
                Question q = question(r.n("qid"));
                if (q == null) return o("counter", 0, "answer", "", "msg", "Unknown question");
                boolean right = r.n("oid") == q.answer;
                Set<Integer> got = exams.get(exam);
                if (right && got != null) got.add(q.qid);
                Option correct = find(q.options, k -> k.oid == q.answer);
                return o("counter", got == null ? (right ? 1 : 0) : got.size(), "answer", right ? "correct" : "" + q.answer,
                        "msg", right ? "Correct!" : (r.n("oid") == -1 ? "Time is up. " : "Not quite. ") + "The right answer is: " + correct.title);
            }
            case "end_exam": {
                Set<Integer> got = exams.remove(exam);
                if (got == null || x == null) return fail("No exam running for this module");
                int score = got.size() * 5 / x.questions.size();
                return o("result", "success", "score", score, "best", me.scores.merge(mid, score, Math::max));
            }
            case "retake": exams.remove(exam); return ok();
            case "getVideoFromIP": {
                if (x == null) return o("type", "", "url", null);
                if (x.videoType.isEmpty()) return o("type", "images", "url", x.images.isEmpty() ? null : "");
                Map<String, Object> v = o("type", x.videoType, "url", x.videoUrl == null ? null : x.videoUrl.startsWith("http") ? x.videoUrl : r.base + MATERIAL + x.videoUrl);
                if ("youku".equals(x.videoType)) v.put("android_html", x.youkuHtml);
                return v;
            }
            case "video_finish":
                if (x == null) return fail("Unknown module");
                add(me.viewed, mid, true);
                return ok();
            case "readModule":
                if (x == null) return fail("Unknown module");
                add(me.viewed, mid, true);
                if (courseOf(mid).reading != 0) me.scores.put(mid, READ);
                return ok();
            // courses
            case "course_like": return c == null ? fail("Unknown course") : add(me.liked, cid, true);
            case "course_unlike": return c == null ? fail("Unknown course") : add(me.liked, cid, false);
            case "folder_addCourse":
            case "folder_delCourse":
                if (c == null || r.n("folderId") != FAVOURITES) return o("result", "", "reason", "Courses can only be put in your favourites folder");
                return add(me.favourites, cid, name.equals("folder_addCourse"));
            case "update_private": return c == null ? fail("Unknown course") : add(me.privateCourses, cid, "Y".equals(r.s("privateType")));
            case "readCourseList": return o("result", "success", "courses", d.courses.stream()
                    .filter(k -> k.reading != 0 && k.modules.stream().anyMatch(m -> me.viewed.contains(m.mid)))
                    .map(k -> o("cid", k.cid, "catId", k.catId, "name", k.name, "description", k.description, "imgUrl", r.base + PICS + k.image,
                            "isReading", true, "isPrivateType", me.privateCourses.contains(k.cid) ? "Y" : "N",
                            "isPrivate", me.privateCourses.contains(k.cid), "moduleListSize", k.modules.size(),
                            "score", k.modules.stream().filter(m -> me.scores.getOrDefault(m.mid, 0) == READ).count()))
                    .collect(Collectors.toList()));
            // workshops
            case "WSinfo": {
                Map<String, Object> w = new LinkedHashMap<>();
                for (Workshop k : workshops(me)) w.put("" + k.wid, k.title);
                return o("result", "success", "WSinfo", w);
            }
            case "ws_verCode": {
                Workshop w = find(workshops(me), k -> k.wid == r.n("wid"));
                if (w == null) return fail("This workshop is not open to you");
                if (!w.code.equals(r.s("v").trim())) return fail("The verify code is not correct");
                wsVerified.add(me.id + ":" + w.wid);
                Integer last = me.wsScores.get(w.wid);
                return o("result", "success", "WorkshopTitle", w.title, "ExamStatus", last == null ? 0 : 1, "QuestionList", questions(w.questions),
                        "TYPE", w.type, "AllowRetake", w.allowRetake, "TimeWarn", w.timeWarn, "TimeConstraint", w.timeLimit, "CurWid", w.wid,
                        "LastScore", last == null ? "" : "" + last);
            }
            case "ws_start_exam": {
                String key = me.id + ":" + r.n("wid");
                if (!wsVerified.contains(key)) return fail("Please enter the workshop's verify code first");
                wsStarted.add(key);
                return ok();
            }
            case "ws_postAllAns": {
                Workshop w = find(workshops(me), k -> k.wid == r.n("wid"));
                if (w == null || !wsStarted.remove(me.id + ":" + w.wid))
                    return o("result", "error", "reason", "This exam was not started. Please start it again.");
                Map<Integer, Integer> given = new HashMap<>(); // qMap: {"qid":oid,...} (also qid=oid or qid:oid lists); -1 = unanswered
                Matcher a = Pattern.compile("\"?(\\d+)\"?\\s*[:=]\\s*\"?(-?\\d+)").matcher(r.s("qMap"));
                while (a.find()) given.put(Integer.valueOf(a.group(1)), Integer.valueOf(a.group(2)));
                int score = (int) w.questions.stream().filter(q -> given.getOrDefault(q.qid, -1) == q.answer).count();
                me.wsScores.put(w.wid, score);
                return o("result", "success", "score", score, "total", w.questions.size());
            }
            // comments
            case "loadComment": return x == null ? fail("Unknown module") : o("result", "success", "current_timestamp", System.currentTimeMillis(),
                    "comment", d.comments.stream().filter(k -> k.mid == mid).map(k -> {
                        Member a = member(k.memberId);
                        return o("commentId", k.id, "memberId", k.memberId, "name", a == null ? "" : a.name, "comment", k.comment,
                                "imgUrl", k.memberId + ".jpg", "createDate", ms(k.created));
                    }).collect(Collectors.toList()));
            case "addComment": {
                if (x == null || r.s("comment").trim().isEmpty()) return fail("Please write a comment");
                Comment k = new Comment();
                k.id = d.comments.stream().mapToInt(q -> q.id).max().orElse(0) + 1;
                k.mid = mid; k.memberId = me.id; k.comment = r.s("comment").trim(); k.created = now();
                d.comments.add(k);
                return o("result", "success", "commentId", k.id);
            }
            default: {
                Matcher u = Pattern.compile("API/users/(\\d+)\\.json").matcher(name);
                Member m = u.matches() ? member(Integer.parseInt(u.group(1))) : null;
                return m == null ? null : profile(m, r.base);
            }
        }
    }

    private Object register(Req r) {
        String email = r.s("public_email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("Please enter a valid e-mail address");
        if (r.s("public_password").isEmpty()) return fail("Please enter a password");
        if (byLid(email) != null) return fail("This e-mail address is already registered");
        Registration g = new Registration();
        g.email = email; g.password = r.s("public_password"); g.code = digits(6); // the e-mail that would carry it: see verifyCode()
        g.ticket = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "_" + hex(8);
        registrations.put(email.toLowerCase(Locale.ROOT), g);
        return o("result", "success", "ticket", g.ticket);
    }

    /** Facebook or Google+ sign-in: finds the member by the account id, else by e-mail, else creates one. */
    private Object social(Req r, boolean fb) {
        String id = r.s(fb ? "facebookId" : "gplusId"), email = r.s(fb ? "fbEmail" : "gplusEmail").trim(), name = r.s(fb ? "fbName" : "gplusName");
        if (id.isEmpty()) return fail("No account id");
        Member m = find(d.members, k -> id.equals(fb ? k.fbId : k.gplusId));
        String status = fb ? "fbId_exist" : "googleId_exist";
        if (m == null && !email.isEmpty() && (m = find(d.members, k -> email.equalsIgnoreCase(k.email))) != null) status = "exist_email";
        else if (m == null) {
            m = newMember(email, name);
            status = email.isEmpty() ? "blank_email" : "new_user_created";
        }
        if (fb) m.fbId = id; else m.gplusId = id;
        return o("result", "success", "status", status, "bi", "" + m.id, "bt", token(m));
    }

    private Object uploadLog(Member me, Req r) {
        try {
            int n = 0;
            for (JsonElement e : JsonParser.parseString(r.s("logs")).getAsJsonArray()) {
                JsonObject l = e.getAsJsonObject();
                int action = l.get("actionId").getAsInt();
                String id = l.has("id") && !l.get("id").isJsonNull() ? l.get("id").getAsString() : "";
                log(me, action, id, l.has("actionTime") ? l.get("actionTime").getAsLong() : System.currentTimeMillis());
                if ((action == BOOKMARK_KEYWORD || action == UNBOOKMARK_KEYWORD) && id.matches("\\d+") && tag(Integer.parseInt(id)) != null)
                    add(me.tags, Integer.parseInt(id), action == BOOKMARK_KEYWORD);
                n++;
            }
            return o("result", "success", "count", n);
        } catch (RuntimeException e) {
            return fail("Unreadable logs");
        }
    }

    // ---- pages ----
    /** The HTML page of that name, or null when there is none. */
    synchronized String page(String name, Req r) {
        if (name.equals("workshop_intro")) {
            Member me = need(r);
            Workshop w = find(workshops(me), k -> k.wid == r.n("wid"));
            if (w == null) return html("Horizons", "<p>This workshop is not open to you.</p>");
            Integer last = me.wsScores.get(w.wid);
            return html(w.title, "<h3>" + esc(w.title) + "</h3><p>" + esc(w.intro) + "</p><p>Questions: " + w.questions.size()
                    + (w.timeLimit > 0 ? ", time limit: " + w.timeLimit / 60 + " minutes" : ", no time limit") + "</p>"
                    + (last == null ? "" : "<p>Your last score: " + last + "/" + w.questions.size() + "</p>"));
        }
        return d.pages.containsKey(name) ? html("Horizons", d.pages.get(name)) : null;
    }

    /** The app-store stand-in: the update check reads div[itemprop=softwareVersion]. */
    synchronized String storePage() {
        return html("Horizons", "<h1>Horizons</h1><div itemprop=\"softwareVersion\">" + esc(d.storeVersion) + "</div>");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---- resource files (RESOURCES/MQA/<dir>/<name>) ----
    synchronized boolean known(String dir, String name) {
        switch (dir) {
            case "user": return name.matches("\\d+\\.jpg") && member(Integer.parseInt(name.substring(0, name.indexOf('.')))) != null;
            case "subject_pic": return d.courses.stream().anyMatch(c -> name.equals(c.image) || name.equals(c.imageWide));
            case "module_pic": return modules().anyMatch(m -> m.images.contains(name));
            case "material": return modules().anyMatch(m -> name.equals(m.audio) || name.equals(m.videoUrl));
            case "product": return d.products.stream().anyMatch(p -> name.equals(p.image));
            default: return false;
        }
    }

    /** An uploaded profile picture, or null. */
    synchronized byte[] upload(String dir, String name) {
        Member m = known(dir, name) && dir.equals("user") ? member(Integer.parseInt(name.substring(0, name.indexOf('.')))) : null;
        return m == null ? null : m.picture;
    }

    // ---- the data sets ----
    private Map<String, Object> versions(Member me, String base) {
        Map<String, Object> v = o("course", stamp("course", courses(base)), "folder", stamp("folder", folders()),
                "like", stamp("like", likes()), "tag", stamp("tag", tags()));
        v.put("user", stamp("user" + me.id, profile(me, base)));
        v.put("android", 0);
        return v;
    }

    /** The data set's version stamp (ms), renewed whenever its JSON differs from when it was last stamped. */
    private long stamp(String key, Object data) {
        String json = GSON.toJson(data);
        if (!json.equals(lastJson.put(key, json))) stamps.put(key, lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1));
        return stamps.get(key);
    }

    private Map<String, Object> courses(String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Course c : d.courses) {
            Folder cat = folder(c.catId);
            List<Object> classes = new ArrayList<>();
            for (Module m : c.modules) {
                List<Object> images = new ArrayList<>();
                for (String f : m.images)
                    images.add(o("imageId", m.mid * 100 + images.size() + 1, "name", f, "mid", m.mid, "path", "module_pic/", "filename", f,
                            "createBy", 1, "updateBy", 1, "createDate", ms(c.created), "updateDate", ms(c.updated), "deleted", 0, "type_", "image"));
                classes.add(o("mid", m.mid, "name", m.name, "description", m.description,
                        "path", "youtube".equals(m.videoType) ? m.videoUrl : "",
                        "photoURL", m.images.stream().map(f -> base + "RESOURCES/MQA/module_pic/" + f).collect(Collectors.toList()),
                        "images", images, "products", products(m, base),
                        "keywords", m.tags.stream().map(this::tag).filter(Objects::nonNull).map(State::tagJson).collect(Collectors.toList())));
            }
            out.put("" + c.cid, o("cid", c.cid, "catId", c.catId, "name", c.name, "description", c.description, "ctype", ctype(c),
                    "imgUrl", base + PICS + c.image, "imgWideUrl", c.imageWide.isEmpty() ? "" : base + PICS + c.imageWide,
                    "filename", c.image, "filenameWide", c.imageWide, "privateType", "N",
                    "updateDate", ms(c.updated), "createDate", ms(c.created), "publishDate", ms(c.published),
                    "catRGB", cat == null ? "7F8C8D" : cat.catRGB, "catName", cat == null ? "" : cat.title, "orgName", d.organisation,
                    "reading", c.reading, "classes", classes));
        }
        return out;
    }

    private Map<String, Object> folders() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Folder f : d.folders) out.put("" + f.id, folderJson(f, true));
        return out;
    }

    private static Map<String, Object> folderJson(Folder f, boolean org) {
        Map<String, Object> j = o("folderId", f.id, "canDelete", f.canDelete, "title", f.title);
        for (String lang : LANGS) j.put("title_" + lang, f.titles.getOrDefault(lang, f.title));
        j.putAll(o("ranking", f.ranking, "size", "B".equals(f.type) ? f.folders.size() : f.courses.size(), "type_", f.type,
                "childCourses", f.courses, "childFolders", f.folders));
        if (org) j.putAll(o("parentId", f.parentId, "catRGB", f.catRGB));
        return j;
    }

    private Map<String, Object> tags() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Tag t : d.tags) out.put("" + t.tid, tagJson(t));
        return out;
    }

    private Map<String, Object> likes() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Course c : d.courses) out.put("" + c.cid, d.members.stream().filter(m -> m.liked.contains(c.cid)).count());
        return out;
    }

    /** Keyed "00001".. by rank: [memberId, name, mark, finished courses, picture URL]. */
    private Map<String, Object> rankings(String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Member m : ranked())
            out.put(String.format("%05d", out.size() + 1), Arrays.asList(m.id, m.name, round2(gpa(m)), finished(m), picUrl(m, base)));
        return out;
    }

    /** users/<id>.json */
    private Map<String, Object> profile(Member m, String base) {
        Map<String, Object> credits = new LinkedHashMap<>(), privacy = new LinkedHashMap<>(), courseScores = new LinkedHashMap<>(),
                moduleScores = new LinkedHashMap<>(), tags = new LinkedHashMap<>();
        for (Course c : d.courses) {
            credits.put("" + c.cid, passed(m, c) ? c.credit : 0);
            privacy.put("" + c.cid, m.privateCourses.contains(c.cid) ? "Y" : "N");
            Double score = courseScore(m, c);
            if (score != null) courseScores.put("" + c.cid, round2(score));
            Map<String, Object> ms = new LinkedHashMap<>();
            for (Module x : c.modules) if (m.scores.containsKey(x.mid)) ms.put("" + x.mid, (double) m.scores.get(x.mid));
            if (!ms.isEmpty()) moduleScores.put("" + c.cid, ms);
        }
        for (int tid : m.tags) if (tag(tid) != null) tags.put("" + tid, tagJson(tag(tid)));
        List<Integer> examScores = m.scores.entrySet().stream().filter(e -> module(e.getKey()) != null && !module(e.getKey()).questions.isEmpty())
                .map(Map.Entry::getValue).collect(Collectors.toList());
        long passedExams = examScores.stream().filter(s -> s >= 3).count(), read = m.scores.values().stream().filter(s -> s == READ).count();
        double gpa = gpa(m);
        int ccount = credits(m, 5), ecount = credits(m, 6);
        int comReq = d.requirements.getOrDefault("compulsory", 0), eleReq = d.requirements.getOrDefault("elective", 0);
        return o("memberId", "" + m.id, "employeeId", lid(m), "email", m.email, "fbId", m.fbId, "name", m.name, "lastLogin", m.lastLogin,
                "imgUrl", picUrl(m, base), "bookmarkedCourses", m.favourites, "enrolledCourses", m.enrolled, "likedCourses", m.liked,
                "courseCredits", credits, "coursePrivateSetting", privacy, "courseScores", courseScores, "moduleScores", moduleScores,
                "bookmarkedTags", tags, "folders", o("" + MY_COURSES, userFolder(MY_COURSES, "My courses", m.enrolled),
                        "" + FAVOURITES, userFolder(FAVOURITES, "My favourites", m.favourites)), "favFolderId", FAVOURITES,
                "spiderList", o("Perfectionist", share(examScores.stream().filter(s -> s == 5).count(), examScores.size()), "Achiever", round2(gpa),
                        "Explorer", share(m.viewed.size(), modules().count()), "Efficient", share(passedExams, examScores.size()),
                        "Consistency", share(finished(m), d.courses.size()),
                        "Helper", (double) Math.min(5, d.comments.stream().filter(k -> k.memberId == m.id).count())),
                "gpa", String.format(Locale.US, "%.2f", gpa), "ccount", ccount, "ecount", ecount, "comReq", comReq, "eleReq", eleReq,
                "progressBlock", 1 + passedExams + read, "progressStar", (int) gpa, "ranking", ranked().indexOf(m) + 1,
                "reqMsg", ccount >= comReq && ecount >= eleReq ? "You have met the credit requirements."
                        : String.format("You still need %d compulsory and %d elective credits.",
                                Math.max(0, comReq - ccount), Math.max(0, eleReq - ecount)));
    }

    private static Map<String, Object> userFolder(int id, String title, List<Integer> courses) {
        Folder f = new Folder();
        f.id = id; f.title = title; f.type = id == FAVOURITES ? "C" : "A"; f.ranking = id; f.courses = courses;
        return folderJson(f, false);
    }

    // ---- scores ----
    /** The average of the course's exam scores the member has; null when none. */
    private Double courseScore(Member m, Course c) {
        OptionalDouble a = c.modules.stream().filter(x -> !x.questions.isEmpty() && m.scores.containsKey(x.mid))
                .mapToInt(x -> m.scores.get(x.mid)).average();
        return a.isPresent() ? a.getAsDouble() : null;
    }

    /** Every exam of the course at 3 or more; a reading course: every module read. */
    private boolean passed(Member m, Course c) {
        if (c.reading != 0) return c.modules.stream().allMatch(x -> m.scores.getOrDefault(x.mid, 0) == READ);
        List<Module> tests = c.modules.stream().filter(x -> !x.questions.isEmpty()).collect(Collectors.toList());
        return !tests.isEmpty() && tests.stream().allMatch(x -> m.scores.getOrDefault(x.mid, 0) >= 3);
    }

    private double gpa(Member m) {
        return d.courses.stream().map(c -> courseScore(m, c)).filter(Objects::nonNull).mapToDouble(s -> s).average().orElse(0);
    }
    private long finished(Member m) { return d.courses.stream().filter(c -> passed(m, c)).count(); }
    private int credits(Member m, int folderId) {
        Folder f = folder(folderId);
        return f == null ? 0 : f.courses.stream().map(this::course).filter(c -> c != null && passed(m, c)).mapToInt(c -> c.credit).sum();
    }
    private List<Member> ranked() {
        List<Member> l = new ArrayList<>(d.members);
        l.sort(Comparator.comparingDouble((Member m) -> -gpa(m)).thenComparingLong(m -> -finished(m)).thenComparingInt(m -> m.id));
        return l;
    }
    private static double share(long part, long whole) { return whole == 0 ? 0 : round2(5.0 * part / whole); }
    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    // ---- helpers ----
    private Member need(Req r) {
        Integer id = tokens.get(r.s("bt"));
        Member m = id != null && r.s("bi").trim().equals("" + id) ? member(id) : null;
        if (m == null) throw new Refused();
        return m;
    }

    private Map<String, Object> account(Member m, String base) {
        return o("lastLogin", m.lastLogin, "token", token(m), "employeeId", lid(m), "memberId", "" + m.id, "level", m.level,
                "name", m.name, "email", m.email, "imgUrl", picUrl(m, base));
    }

    /** The id the member signs in with: the employee id, else the e-mail address. */
    private static String lid(Member m) { return m.employeeId.isEmpty() ? m.email : m.employeeId; }

    private Member newMember(String email, String name) {
        Member m = new Member();
        m.id = d.members.stream().mapToInt(k -> k.id).max().orElse(0) + 1;
        m.email = email; m.name = name;
        d.members.add(m);
        return m;
    }

    private String token(Member m) { String t = hex(24); tokens.put(t, m.id); return t; }
    private String hex(int n) { return chars(n, 16); }
    private String digits(int n) { return chars(n, 10); }
    private String chars(int n, int radix) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Character.forDigit(random.nextInt(radix), radix));
        return b.toString();
    }

    private void log(Member me, Object action, String id, long time) {
        logs.add(o("memberId", me.id, "actionId", action, "id", id, "actionTime", time));
    }

    /** Puts the id in the list or takes it out, then answers success. */
    private static Object add(List<Integer> list, int id, boolean in) {
        list.remove((Integer) id);
        if (in) list.add(id);
        return ok();
    }

    private List<Workshop> workshops(Member m) {
        return d.workshops.stream().filter(w -> w.members == null || w.members.contains(m.id)).collect(Collectors.toList());
    }

    private static List<Object> questions(List<Question> qs) {
        return qs.stream().map(q -> o("qid", q.qid, "title", q.title, "explanation", q.explanation,
                "optList", q.options.stream().map(p -> o("oid", p.oid, "title", p.title)).collect(Collectors.toList()))).collect(Collectors.toList());
    }

    private List<Object> products(Module m, String base) {
        return m.products.stream().map(this::product).filter(Objects::nonNull).map(p -> (Object) o("pid", p.pid, "name", p.name,
                "description", p.description, "imgUrl", base + "RESOURCES/MQA/product/" + p.image, "updateDate", ms(p.updated)))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> tagJson(Tag t) { return o("tid", t.tid, "tag", t.tag, "description", t.description); }

    private String ctype(Course c) {
        Folder com = folder(5), ele = folder(6);
        return com != null && com.courses.contains(c.cid) ? "C" : ele != null && ele.courses.contains(c.cid) ? "E" : "";
    }

    private static String picUrl(Member m, String base) { return base + "RESOURCES/MQA/user/" + m.id + ".jpg"; }

    private Member member(int id) { return find(d.members, m -> m.id == id); }
    /** The member with this employee id or e-mail address. */
    private Member byLid(String lid) {
        String l = lid.trim();
        return l.isEmpty() ? null : find(d.members, m -> l.equals(m.employeeId) || l.equalsIgnoreCase(m.email));
    }
    private Course course(int cid) { return find(d.courses, c -> c.cid == cid); }
    private Folder folder(int id) { return find(d.folders, f -> f.id == id); }
    private Tag tag(int tid) { return find(d.tags, t -> t.tid == tid); }
    private Product product(int pid) { return find(d.products, p -> p.pid == pid); }
    private Stream<Module> modules() { return d.courses.stream().flatMap(c -> c.modules.stream()); }
    private Module module(int mid) { return modules().filter(m -> m.mid == mid).findFirst().orElse(null); }
    private Course courseOf(int mid) { return find(d.courses, c -> c.modules.stream().anyMatch(m -> m.mid == mid)); }
    private Question question(int qid) { return modules().flatMap(m -> m.questions.stream()).filter(q -> q.qid == qid).findFirst().orElse(null); }
    private static <T> T find(Collection<T> items, Predicate<T> test) { for (T t : items) if (test.test(t)) return t; return null; }

    /** Seed dates "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" in ms (the pattern is cut to the text's length). */
    static long ms(String date) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss".substring(0, date.length())).parse(date).getTime(); }
        catch (Exception e) { return 0; }
    }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static Map<String, Object> o(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
    static Map<String, Object> ok() { return o("result", "success"); }
    static Map<String, Object> fail(String reason) { return o("result", "fail", "reason", reason); }
}
