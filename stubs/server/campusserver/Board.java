package campusserver;

import campusserver.Model.Address;
import campusserver.Model.Comment;
import campusserver.Model.Follow;
import campusserver.Model.Notice;
import campusserver.Model.Topic;
import campusserver.Model.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static campusserver.Model.DASH;
import static campusserver.Model.DAY;
import static campusserver.Model.SLASH;
import static campusserver.Model.cursor;
import static campusserver.Model.format;
import static campusserver.Model.now;
import static campusserver.Model.page;
import static campusserver.Model.parseTime;
import static campusserver.Model.toDouble;
import static campusserver.Model.toInt;

/**
 * The server's whole state, in memory, and one method per *.ashx endpoint. Every call runs while holding the board's
 * lock (see CampusServer). A handler returns the body: a String (a bare code, an id, "" or other text) or JSON.
 */
final class Board {
	static final String OK = "2101", FAIL = "2001", UPLOADED = "4001", ALREADY = "5002", GONE = "5003";
	static final int PAGE = 10, MAX_IMAGES = 9;

	interface Endpoint {
		Object call(Board board, Request request) throws Exception;
	}

	static final Map<String, Endpoint> ROUTES = new HashMap<>();

	static {
		route("UpdateSoft.ashx", Board::updateSoft);
		route("RunText.ashx", Board::runText);
		route("TopicImageText.ashx", Board::topicImageText);
		route("CitySchoolList.ashx", Board::citySchoolList);
		route("TopicTypeList2.ashx", Board::topicTypeList);
		route("UpdateLoginPlace.ashx", Board::updateLoginPlace);
		route("UpdateLocation.ashx", Board::updateLocation);
		route("PhoneLogin.ashx", Board::phoneLogin);
		route("LoginUserInfo.ashx", Board::loginUserInfo);
		route("QQWeiboVerify.ashx", Board::qqWeiboVerify);
		route("QQWeiboLogin.ashx", Board::qqWeiboLogin);
		route("PhoneRegister.ashx", Board::phoneRegister);
		route("PhoneFindPwd.ashx", Board::phoneFindPwd);
		route("UpdateUserInfo.ashx", (b, r) -> b.updateField(r, false));
		route("UpdateUserInfoOther.ashx", (b, r) -> b.updateField(r, true));
		route("UpdateUserPhoto.ashx", Board::updateUserPhoto);
		route("UpdateFQBgPhoto.ashx", Board::updateBgPhoto);
		route("SimpleUserInfo.ashx", Board::simpleUserInfo);
		route("TopicList.ashx", Board::topicList);
		route("TopicListMy.ashx", Board::topicListMy);
		route("TopicListFavorite.ashx", Board::topicListFavorite);
		route("TopicOne.ashx", Board::topicOne);
		route("TopicDelete.ashx", Board::topicDelete);
		route("TopicReport.ashx", Board::topicReport);
		route("TopicFavorite.ashx", Board::topicFavorite);
		route("TopicFavoriteDelete.ashx", Board::topicFavoriteDelete);
		route("NewTopic.ashx", Board::newTopic);
		route("NewTopicImage.ashx", Board::newTopicImage);
		route("NewZan.ashx", Board::newZan);
		route("PingLunList.ashx", Board::pingLunList);
		route("NewPingLun.ashx", Board::newPingLun);
		route("FocusAdd.ashx", Board::focusAdd);
		route("FocusFansList.ashx", Board::focusFansList);
		route("NearPeopleList.ashx", Board::nearPeopleList);
		route("MessageNum.ashx", Board::messageNum);
		route("MessageGuan.ashx", Board::messageGuan);
		route("MessageZanList.ashx", Board::messageZanList);
		route("UpdateZan.ashx", Board::updateZan);
		route("MessagePingList.ashx", Board::messagePingList);
		route("UpdatePing.ashx", Board::updatePing);
		route("FansListNew.ashx", Board::fansListNew);
		route("UpdateFans.ashx", Board::updateFans);
		route("AddressList.ashx", Board::addressList);
		route("AddressAdd.ashx", Board::addressAdd);
		route("AddressDelete.ashx", Board::addressDelete);
		route("QianDao.ashx", Board::qianDao);
		route("QianDaoList.ashx", Board::qianDaoList);
		route("Feedback.ashx", Board::feedback);
	}

	private static void route(String path, Endpoint e) {
		ROUTES.put(path.toLowerCase(Locale.ROOT), e);
	}

	private final JSONObject ref;
	private final JSONObject cities;
	private final Set<String> schoolIds = new HashSet<>();
	/** Uploaded images by server-relative path (what the client appends to http://host:9999/). */
	final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Topic> topics = new LinkedHashMap<>();
	private final List<Follow> follows = new ArrayList<>();
	private final List<Notice> notices = new ArrayList<>();
	/** userId → topicId → time the favourite was added */
	private final Map<String, Map<String, Long>> favorites = new HashMap<>();
	private final Set<String> reports = new HashSet<>();
	private final List<Address> addresses = new ArrayList<>();
	private final List<JSONObject> feedback = new ArrayList<>();
	private long userSeq, topicSeq = 100000, photoSeq, addressSeq;

	Board(JSONObject ref) throws JSONException {
		this.ref = ref;
		cities = ref.getJSONObject("cities");
		for (Iterator<String> it = cities.keys(); it.hasNext();) {
			JSONArray schools = cities.getJSONObject(it.next()).optJSONArray("schools");
			for (int i = 0; schools != null && i < schools.length(); i++)
				schoolIds.add(schools.getJSONObject(i).getString("ysSchoolID"));
		}
	}

	// ---------------------------------------------------------------- reference data

	Object updateSoft(Request r) throws JSONException {
		JSONObject v = ref.getJSONObject("version");
		return new JSONArray().put(v.getInt("versionCode")).put(v.getString("url")).put(v.getString("versionName"));
	}

	Object runText(Request r) throws JSONException {
		return cityData(r.get("city"), "runText");
	}

	Object topicImageText(Request r) throws JSONException {
		return cityData(r.get("city"), "imageTexts");
	}

	Object topicTypeList(Request r) throws JSONException {
		return cityData(r.get("city"), "topicTypes");
	}

	Object citySchoolList(Request r) throws JSONException {
		String name = cityKey(r.get("city"));
		JSONArray out = new JSONArray();
		JSONObject city = name == null ? null : cities.getJSONObject(name);
		JSONArray schools = city == null ? null : city.optJSONArray("schools");
		for (int i = 0; schools != null && i < schools.length(); i++) {
			JSONObject s = schools.getJSONObject(i);
			out.put(obj("ysSchoolID", s.getString("ysSchoolID"), "ysSchool", s.getString("ysSchool"),
					"ysProvince", city.optString("province"), "ysCity", name));
		}
		return out;
	}

	/** The city's entry name in the data file: exact, or with / without the trailing 市; null if unknown. */
	private String cityKey(String city) {
		String c = city.trim(), bare = normCity(c);
		for (String k : new String[] {c, bare, bare + "市"})
			if (!k.isEmpty() && !k.equals("default") && cities.has(k))
				return k;
		return null;
	}

	private JSONArray cityData(String city, String key) throws JSONException {
		String k = cityKey(city);
		if (k != null && cities.getJSONObject(k).has(key))
			return cities.getJSONObject(k).getJSONArray(key);
		return cities.getJSONObject("default").getJSONArray(key);
	}

	private static String normCity(String c) {
		c = c.trim();
		return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
	}

	String htmlPage(String name) {
		JSONObject pages = ref.optJSONObject("pages");
		if (pages != null)
			for (Iterator<String> it = pages.keys(); it.hasNext();) {
				String k = it.next();
				if (k.equalsIgnoreCase(name))
					return pages.optString(k);
			}
		return null;
	}

	// ---------------------------------------------------------------- accounts

	private User user(String id) {
		return id == null ? null : users.get(id.trim());
	}

	private User byLogin(int type, String loginId) {
		for (User u : users.values())
			if (u.type == type && u.loginId.equals(loginId))
				return u;
		return null;
	}

	private User newUser(int type, String loginId, String nickname, String sex, byte[] photo) {
		User u = new User(String.valueOf(10000000000L + ++userSeq), type, loginId);
		u.info.put("ysUserNickname", nickname);
		u.info.put("ysUserSex", sex.isEmpty() ? "未知" : sex);
		setPhoto(u, photo);
		users.put(u.id, u);
		return u;
	}

	/** Gives the user a new photo name (so cached copies are not reused) and keeps the cover under the new name. */
	private void setPhoto(User u, byte[] photo) {
		String old = u.photo;
		u.photo = "UserPhoto/" + u.id + "_" + ++photoSeq + ".jpg";
		if (photo != null)
			files.put(u.photo, photo);
		if (!old.isEmpty() && files.containsKey(cover(old)))
			files.put(cover(u.photo), files.get(cover(old)));
	}

	static String cover(String photo) {
		return photo.substring(0, photo.length() - 4) + "bg.jpg";
	}

	Object phoneRegister(Request r) {
		String phone = r.get("phone").trim(), pwd = r.get("pwd");
		if (phone.isEmpty() || pwd.isEmpty() || byLogin(0, phone) != null)
			return FAIL;
		String nick = r.get("nickname").trim();
		User u = newUser(0, phone, nick.isEmpty() ? phone : nick, r.get("sex").trim(), r.files.get("file"));
		u.pwd = pwd;
		u.info.put("ysUserPhone", phone);
		return u.id;
	}

	Object phoneLogin(Request r) {
		User u = byLogin(0, r.get("phone").trim());
		if (u == null)
			return "3002";
		return u.pwd.equals(r.get("pwd")) ? u.id : "3003";
	}

	Object qqWeiboVerify(Request r) {
		Integer type = toInt(r.get("loginType"));
		if (type == null || (type != 1 && type != 2) || r.get("loginId").trim().isEmpty())
			return "2000";
		return byLogin(type, r.get("loginId").trim()) != null ? "3004" : "3005";
	}

	Object qqWeiboLogin(Request r) {
		Integer type = toInt(r.get("loginType"));
		String loginId = r.get("loginId").trim();
		if (type == null || (type != 1 && type != 2) || loginId.isEmpty())
			return "2000";
		User u = byLogin(type, loginId);
		if (u == null) {
			String nick = r.get("nickname").trim();
			u = newUser(type, loginId, nick.isEmpty() ? "用户" + loginId.substring(Math.max(0, loginId.length() - 4)) : nick,
					r.get("sex").trim(), r.files.get("file"));
		}
		return u.id;
	}

	Object loginUserInfo(Request r) throws JSONException {
		Integer type = toInt(r.get("loginType"));
		User u = type == null ? null : byLogin(type, r.get("loginId").trim());
		if (u == null)
			return FAIL;
		if (type == 0 && r.fields.containsKey("pwd") && !u.pwd.equals(r.get("pwd")))
			return "3003";
		int[] n = topicCounts(u);
		JSONObject base = obj("ysUserID", u.id, "ysLoginID", u.loginId, "ysUserType", u.type, "ysUserPwd", u.pwd,
				"ysUserPhone", u.s("ysUserPhone"), "ysUserPhoto", u.photo, "ysUserNickname", u.s("ysUserNickname"),
				"ysUserSignature", u.s("ysUserSignature"), "ysTopicCount", n[0], "ysTopicCount1", n[1], "ysTopicCount2", n[2],
				"ysTopicCount3", n[3], "ysTopicCount4", n[4], "ysFriendCount", friendCount(u), "ysFansCount", fansCount(u),
				"ysFocusCount", focusCount(u), "ysUserSex", u.s("ysUserSex"), "ysUserBirthDay", u.s("ysUserBirthDay"),
				"ysRegisterTime", format(u.registered, DASH), "ysRegisterPlace", u.s("ysRegisterPlace"),
				"ysRegisterLongitude", u.regLon, "ysRegisterLatitude", u.regLat, "ysPublishCount", u.publishCount,
				"ysIsLimitedDiscuss", u.limited, "ysReportCount", reportCount(u));
		return new JSONArray().put(base).put(new JSONObject(u.other));
	}

	Object phoneFindPwd(Request r) {
		User u = byLogin(0, r.get("phone").trim());
		if (u == null || r.get("pwd").isEmpty())
			return FAIL;
		u.pwd = r.get("pwd");
		return OK;
	}

	/** UpdateUserInfo (base fields below) and UpdateUserInfoOther (the 16 "other" fields). */
	Object updateField(Request r, boolean otherInfo) {
		User u = user(r.get("userId"));
		String field = r.get("field").trim(), value = r.get("fieldValue");
		if (u == null)
			return FAIL;
		Map<String, Object> map = otherInfo ? u.other : u.info;
		if (!map.containsKey(field) || field.equals("ysRegisterPlace"))
			return FAIL;
		Object old = map.get(field);
		if (old instanceof Integer || r.get("fieldValueType").trim().equals("1")) {
			Integer n = toInt(value);
			if (n == null)
				return FAIL;
			map.put(field, old instanceof Integer ? (Object) n : String.valueOf(n));
			return OK;
		}
		if ((field.equals("ysUserNickname") && value.trim().isEmpty())
				|| (field.equals("ysUserBirthDay") && !value.isEmpty() && !value.matches("\\d{4}/\\d{1,2}/\\d{1,2}")))
			return FAIL;
		map.put(field, value);
		return OK;
	}

	Object updateUserPhoto(Request r) {
		User u = user(r.get("userId"));
		byte[] file = r.files.get("file");
		if (u == null || file == null)
			return FAIL;
		setPhoto(u, file);
		return UPLOADED;
	}

	Object updateBgPhoto(Request r) {
		User u = user(r.get("userId"));
		byte[] file = r.files.get("file");
		if (u == null || file == null)
			return FAIL;
		files.put(cover(u.photo), file);
		return UPLOADED;
	}

	Object simpleUserInfo(Request r) throws JSONException {
		User u = user(r.get("userId"));
		if (u == null)
			return FAIL;
		return obj("ysUserID", u.id, "ysUserNickname", u.s("ysUserNickname"), "ysUserSignature", u.s("ysUserSignature"),
				"ysUserSex", u.s("ysUserSex"), "ysFansCount", fansCount(u), "ysFocusCount", focusCount(u),
				"ysTopicCount", topicCounts(u)[0], "ysFocusType", relation(r.get("userIdFans").trim(), u.id), "ysUserPhoto", u.photo);
	}

	Object updateLocation(Request r) {
		User u = user(r.get("userId"));
		double lon = toDouble(r.get("longitude"), 0), lat = toDouble(r.get("latitude"), 0);
		if (u == null || Double.isNaN(lon) || Double.isNaN(lat))
			return FAIL;
		u.lon = lon;
		u.lat = lat;
		u.located = true;
		u.city = r.get("city").trim();
		u.place = r.get("location");
		registerPlace(u, r.get("location"), lon, lat);
		return OK;
	}

	Object updateLoginPlace(Request r) {
		User u = user(r.get("userId"));
		double lon = toDouble(r.get("longitude"), 0), lat = toDouble(r.get("latitude"), 0);
		if (u == null || Double.isNaN(lon) || Double.isNaN(lat))
			return FAIL;
		u.loginPlace = r.get("location");
		u.loginCity = r.get("city").trim();
		u.loginLon = lon;
		u.loginLat = lat;
		registerPlace(u, r.get("location"), lon, lat);
		return OK;
	}

	/** The first place a user is seen at becomes the register place. */
	private static void registerPlace(User u, String place, double lon, double lat) {
		if (u.s("ysRegisterPlace").isEmpty() && u.regLon == 0 && u.regLat == 0) {
			u.info.put("ysRegisterPlace", place);
			u.regLon = lon;
			u.regLat = lat;
		}
	}

	// ---------------------------------------------------------------- counts and relations

	/** [all, A, B, C, D]: the user's topics, and those per board letter (first letter of the type). */
	private int[] topicCounts(User u) {
		int[] n = new int[5];
		for (Topic t : topics.values())
			if (!t.deleted && t.userId.equals(u.id)) {
				n[0]++;
				int k = "ABCD".indexOf(Character.toUpperCase(t.type.charAt(0)));
				if (k >= 0)
					n[k + 1]++;
			}
		return n;
	}

	private int reportCount(User u) {
		int n = 0;
		for (Topic t : topics.values())
			if (t.userId.equals(u.id))
				n += t.reportCount;
		return n;
	}

	private Follow follow(String follower, String followee) {
		for (Follow f : follows)
			if (f.follower.equals(follower) && f.followee.equals(followee))
				return f;
		return null;
	}

	private int focusCount(User u) {
		int n = 0;
		for (Follow f : follows)
			if (f.follower.equals(u.id))
				n++;
		return n;
	}

	private int fansCount(User u) {
		int n = 0;
		for (Follow f : follows)
			if (f.followee.equals(u.id))
				n++;
		return n;
	}

	private int friendCount(User u) {
		int n = 0;
		for (Follow f : follows)
			if (f.follower.equals(u.id) && follow(f.followee, u.id) != null)
				n++;
		return n;
	}

	/** The relation code seen from viewer: 0 none, 1 viewer follows other, 2 other follows viewer, 3 both. */
	private int relation(String viewer, String other) {
		if (viewer.isEmpty() || viewer.equals(other))
			return 0;
		return (follow(viewer, other) != null ? 1 : 0) + (follow(other, viewer) != null ? 2 : 0);
	}

	private JSONObject counts(User u) throws JSONException {
		int[] n = topicCounts(u);
		return obj("ysTopicCount", n[0], "ysTopicCount1", n[1], "ysTopicCount2", n[2], "ysTopicCount3", n[3],
				"ysTopicCount4", n[4], "ysFocusCount", focusCount(u), "ysFansCount", fansCount(u), "ysFriendCount", friendCount(u));
	}

	// ---------------------------------------------------------------- topics

	private Topic live(String id) {
		Topic t = topics.get(id.trim());
		return t == null || t.deleted ? null : t;
	}

	/** A campus topic carries a school id as its sub type (or was stored with the campus type -1). */
	private boolean campus(Topic t) {
		return t.type.equals("-1") || schoolIds.contains(t.subType);
	}

	/** "0"/empty: any; "-1": campus; a single letter: that board (the letter and the categories starting with it). */
	private boolean typeMatches(Topic t, String type) {
		if (type.isEmpty() || type.equals("0"))
			return true;
		if (type.equals("-1"))
			return campus(t);
		return type.length() == 1 && Character.isLetter(type.charAt(0)) ? t.type.startsWith(type) : t.type.equals(type);
	}

	private boolean subMatches(Topic t, String sub, String viewer) {
		switch (sub) {
		case "":
		case "0":
			return true;
		case "-1":
			return campus(t);
		case "-2":
			return !viewer.isEmpty() && follow(viewer, t.userId) != null;
		default:
			return t.subType.equals(sub);
		}
	}

	private static boolean cityMatches(Topic t, String city) {
		return city.trim().isEmpty() || normCity(t.city).equals(normCity(city));
	}

	/** Live topics matching the filter, newest first (creation order breaks ties within a second). */
	private List<Topic> newestTopics(Predicate<Topic> filter) {
		List<Topic> out = new ArrayList<>();
		for (Topic t : topics.values())
			if (!t.deleted && filter.test(t))
				out.add(t);
		return newestFirst(out, t -> t.time);
	}

	private static <T> List<T> newestFirst(List<T> items, ToLongFunction<T> time) {
		List<T> out = new ArrayList<>(items);
		Collections.reverse(out);
		out.sort(Comparator.comparingLong(time).reversed());
		return out;
	}

	private JSONObject topicJson(Topic t, String viewer) throws JSONException {
		User a = users.get(t.userId);
		return obj("ysTopicID", t.id, "ysUserID", t.userId, "ysUserNickname", a.s("ysUserNickname"), "ysUserSex", a.s("ysUserSex"),
				"ysUserPhoto", a.photo, "ysTopicType", t.type, "ysTopicSubType", t.subType, "ysTopicContent", t.content,
				"ysTopicTime", format(t.time, DASH), "ysTopicPlace", t.place, "ysTopicLongitude", t.lon, "ysTopicLatitude", t.lat,
				"ysPhoneType", t.phoneType, "ysZanCount", t.likes.size(), "ysPingCount", t.comments.size(),
				"ysZhuanCount", t.zhuanCount, "ysReadCount", t.readCount, "ysReportCount", t.reportCount, "ysIsLimited", t.limited,
				"ysImageCount", t.imageCount, "ysIsZan", t.likes.containsKey(viewer.trim()), "imgWidth", t.imgWidth,
				"imgHeight", t.imgHeight, "ysTopicImage", t.image);
	}

	private JSONArray topicArray(List<Topic> list, String viewer, int count) throws JSONException {
		JSONArray out = new JSONArray();
		for (Topic t : list) {
			JSONObject o = topicJson(t, viewer);
			if (count >= 0)
				o.put("ysCount1", count);
			out.put(o);
		}
		return out;
	}

	Object topicList(Request r) throws JSONException {
		String viewer = r.get("userId").trim(), city = r.get("city"), sub = r.get("topicSubType").trim();
		String type = r.get("topicType").trim();
		// topicType -2 (CityHuiFragment3's 我关注的) asks for the followed users' topics, as topicSubType -2 does
		List<Topic> hits = newestTopics(t -> (type.equals("-2") ? subMatches(t, type, viewer) : typeMatches(t, type))
				&& subMatches(t, sub, viewer) && cityMatches(t, city));
		return topicArray(page(hits, t -> t.time, cursor(r.get("beginTime")), true, PAGE), viewer, -1);
	}

	/** One user's topics; when there are none (more) the answer is that user's topic count alone. */
	Object topicListMy(Request r) throws JSONException {
		String owner = r.get("topicUserID").trim(), type = r.get("topicType").trim();
		int total = newestTopics(t -> t.userId.equals(owner)).size();
		List<Topic> hits = page(newestTopics(t -> t.userId.equals(owner) && typeMatches(t, type)), t -> t.time,
				cursor(r.get("beginTime")), true, PAGE);
		return hits.isEmpty() ? String.valueOf(total) : topicArray(hits, r.get("userId"), total);
	}

	Object topicListFavorite(Request r) throws JSONException {
		String me = r.get("userId").trim(), type = r.get("topicType").trim();
		Map<String, Long> favs = favorites.getOrDefault(me, Collections.emptyMap());
		List<Topic> hits = page(newestTopics(t -> favs.containsKey(t.id) && typeMatches(t, type)), t -> t.time,
				cursor(r.get("beginTime")), true, PAGE);
		return hits.isEmpty() ? "无数据" : topicArray(hits, me, -1);
	}

	Object topicOne(Request r) throws JSONException {
		Topic t = live(r.get("topicID"));
		if (t == null)
			return "";
		t.readCount++;
		return topicJson(t, r.get("userId"));
	}

	/*
	 * NewTopic.ashx (form POST) reads exactly these fields:
	 *   userId            author's user id                                               required
	 *   ysTopicType       board letter A/B/C/D or a topicID of TopicTypeList2 (alias topicType); required, not 0/-1/-2
	 *   ysTopicSubType    a ysSchoolID (campus topic), the sub kind 1-3 of B/D, or 0/empty for none (alias topicSubType)
	 *   ysTopicContent    text, emoticon codes kept verbatim (may be empty when photos follow)
	 *   city              city name as the client knows it (e.g. 郑州市); lists filter on it
	 *   ysTopicLongitude  decimal, empty = 0
	 *   ysTopicLatitude   decimal, empty = 0
	 *   ysTopicPlace      place text
	 *   ysPhoneType       device name
	 *   (osType is ignored)
	 * Answer: the new topic's id (digits, never a 4-digit code) as the bare body; 2001 unknown user, missing/sentinel
	 * type or bad number; 5001 user banned. Photos then go to NewTopicImage.ashx with method = that id.
	 */
	Object newTopic(Request r) {
		User u = user(r.get("userId"));
		String type = r.any("ysTopicType", "topicType").trim(), sub = r.any("ysTopicSubType", "topicSubType").trim();
		double lon = toDouble(r.get("ysTopicLongitude"), 0), lat = toDouble(r.get("ysTopicLatitude"), 0);
		if (u == null || type.isEmpty() || type.equals("0") || type.equals("-1") || type.equals("-2")
				|| Double.isNaN(lon) || Double.isNaN(lat))
			return FAIL;
		if (u.limited)
			return "5001";
		String id = String.valueOf(++topicSeq);
		char letter = Character.toUpperCase(type.charAt(0));
		String dir = "TopicImage/" + (letter < 128 && Character.isLetterOrDigit(letter) ? letter : 'X') + "/" + id + "/";
		topics.put(id, new Topic(id, u.id, type, sub.isEmpty() ? "0" : sub, r.get("city").trim(), r.get("ysTopicContent"),
				r.get("ysTopicPlace"), r.get("ysPhoneType"), lon, lat, dir));
		u.publishCount++;
		return id;
	}

	/*
	 * NewTopicImage.ashx (multipart, as YSFileUpload sends it): method = the topic id, fileTypes = jpg (not checked),
	 * file parts file0, file1, ... Each photo n (continuing after those already stored, at most 9) is kept as
	 * <ysTopicImage>b{n}.jpg and, as its thumbnail, <ysTopicImage>tb{n}.jpg (the same bytes). The first photo's size
	 * (read with javax.imageio when it decodes) becomes imgWidth/imgHeight. Answer 4001; 5003 unknown/deleted topic;
	 * 2001 when no file was stored.
	 */
	Object newTopicImage(Request r) {
		Topic t = live(r.get("method"));
		if (t == null)
			return GONE;
		List<Map.Entry<String, byte[]>> parts = new ArrayList<>(r.files.entrySet());
		parts.sort(Comparator.comparingInt(e -> e.getKey().matches("file\\d{1,6}") ? Integer.parseInt(e.getKey().substring(4)) : Integer.MAX_VALUE));
		int stored = 0;
		for (Map.Entry<String, byte[]> part : parts) {
			if (t.imageCount >= MAX_IMAGES)
				break;
			int n = t.imageCount++;
			files.put(t.image + "b" + n + ".jpg", part.getValue());
			files.put(t.image + "tb" + n + ".jpg", part.getValue());
			if (n == 0) {
				try {
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(part.getValue()));
					if (img != null) {
						t.imgWidth = img.getWidth();
						t.imgHeight = img.getHeight();
					}
				} catch (Exception | LinkageError e) {
					// not decodable: keep the defaults
				}
			}
			stored++;
		}
		return stored > 0 ? UPLOADED : FAIL;
	}

	Object topicDelete(Request r) {
		Topic t = live(r.get("topicID"));
		if (t == null || !t.userId.equals(r.get("userId").trim()))
			return FAIL;
		t.deleted = true;
		notices.removeIf(n -> n.topicId.equals(t.id));
		return OK;
	}

	Object topicReport(Request r) {
		Topic t = live(r.get("topicID"));
		User u = user(r.get("userId"));
		if (t == null)
			return GONE;
		if (u == null)
			return FAIL;
		if (!reports.add(u.id + " " + t.id))
			return ALREADY;
		t.reportCount++;
		return OK;
	}

	Object topicFavorite(Request r) {
		Topic t = live(r.get("topicID"));
		User u = user(r.get("userId"));
		if (t == null)
			return GONE;
		if (u == null)
			return FAIL;
		Map<String, Long> favs = favorites.computeIfAbsent(u.id, k -> new LinkedHashMap<>());
		if (favs.containsKey(t.id))
			return ALREADY;
		favs.put(t.id, now());
		return OK;
	}

	Object topicFavoriteDelete(Request r) {
		String id = r.get("topicID").trim();
		Map<String, Long> favs = favorites.getOrDefault(r.get("userId").trim(), new HashMap<>());
		boolean had = favs.remove(id) != null;
		if (live(id) == null)
			return GONE;
		return had ? "2103" : "2003";
	}

	Object newZan(Request r) {
		Topic t = live(r.get("topicID"));
		User u = user(r.get("userId"));
		if (t == null)
			return GONE;
		if (u == null)
			return FAIL;
		String type = r.get("zanType").trim();
		if (type.equals("1") && !t.likes.containsKey(u.id)) {
			long time = now();
			t.likes.put(u.id, time);
			if (!u.id.equals(t.userId))
				notices.add(new Notice('Z', t.userId, u.id, t.id, time, "", false));
			return OK;
		}
		if (type.equals("0") && t.likes.remove(u.id) != null) {
			notices.removeIf(n -> n.kind == 'Z' && n.from.equals(u.id) && n.topicId.equals(t.id));
			return OK;
		}
		return FAIL;
	}

	Object pingLunList(Request r) throws JSONException {
		Topic t = live(r.get("topicID"));
		JSONArray out = new JSONArray();
		if (t == null)
			return out;
		for (Comment c : page(newestFirst(t.comments, c -> c.time), c -> c.time, cursor(r.get("beginTime")), true, PAGE)) {
			User w = users.get(c.userId), at = users.get(c.atUserId);
			out.put(obj("ysPingUserID", c.userId, "ysPingUserNickname", w.s("ysUserNickname"), "ysPingUserPhoto", w.photo,
					"ysDiscussTime", format(c.time, DASH), "ysDiscussContent", c.content, "ysIsHide", false,
					"ysAtUserID", at == null ? "0" : c.atUserId, "ysAtUserNickname", at == null ? "" : at.s("ysUserNickname")));
		}
		return out;
	}

	/**
	 * Adds a comment (topicUserIDAt "0") or a reply. A banned commenter gets 5001 on the boards A/B/D (whose detail
	 * screens expect 5001) and 7001 otherwise (TopicDetail and CityHuiDetail expect 7001).
	 */
	Object newPingLun(Request r) {
		Topic t = live(r.get("topicID"));
		User u = user(r.get("userId"));
		if (t == null)
			return GONE;
		if (u == null)
			return FAIL;
		if (u.limited)
			return t.type.equals("A") || t.type.equals("B") || t.type.equals("D") ? "5001" : "7001";
		String text = r.get("pingText"), at = r.get("topicUserIDAt").trim();
		if (at.isEmpty())
			at = "0";
		if (text.trim().isEmpty() || (!at.equals("0") && user(at) == null))
			return FAIL;
		Comment c = new Comment(u.id, at, text);
		t.comments.add(c);
		if (!at.equals("0") && !at.equals(u.id))
			notices.add(new Notice('P', at, u.id, t.id, c.time, text, true));
		if (!t.userId.equals(u.id) && !t.userId.equals(at))
			notices.add(new Notice('P', t.userId, u.id, t.id, c.time, text, false));
		return OK;
	}

	// ---------------------------------------------------------------- people

	Object focusAdd(Request r) throws JSONException {
		User me = user(r.get("userIdFans")), other = user(r.get("userId"));
		Integer type = toInt(r.get("focusType"));
		if (me == null || other == null || me == other || type == null || type < 0 || type > 3)
			return FAIL;
		Follow f = follow(me.id, other.id);
		if ((type == 1 || type == 3) && f == null)
			follows.add(new Follow(me.id, other.id));
		else if ((type == 0 || type == 2) && f != null)
			follows.remove(f);
		return counts(me);
	}

	/** ffType 0: whom userId follows; 1: who follows userId. ysFocusType is seen from the viewer userIdFans. */
	Object focusFansList(Request r) throws JSONException {
		String owner = r.get("userId").trim(), viewer = r.get("userIdFans").trim(), type = r.get("ffType").trim();
		List<Follow> rows = new ArrayList<>();
		for (Follow f : follows)
			if (type.equals("0") ? f.follower.equals(owner) : type.equals("1") && f.followee.equals(owner))
				rows.add(f);
		JSONArray out = new JSONArray();
		for (Follow f : page(newestFirst(rows, f -> f.time), f -> f.time, cursor(r.get("beginTime")), true, PAGE)) {
			User u = users.get(type.equals("0") ? f.followee : f.follower);
			out.put(obj("ysCount", rows.size(), "ysUserID", u.id, "ysUserNickname", u.s("ysUserNickname"),
					"ysUserSignature", u.s("ysUserSignature"), "ysUserSex", u.s("ysUserSex"), "ysFocusType", relation(viewer, u.id),
					"ysFocusTime", format(f.time, SLASH), "ysUserPhoto", u.photo));
		}
		return out;
	}

	/**
	 * Users with a stored position (UpdateLocation) in the same city, nearest first, farther than near_distance (km,
	 * rounded to 5 decimals; 0 on the first page), optionally only 男 (sex 1) or 女 (sex 2). The asker is left out.
	 */
	Object nearPeopleList(Request r) throws JSONException {
		User me = user(r.get("userId"));
		double lon = toDouble(r.get("longitude"), 0), lat = toDouble(r.get("latitude"), 0);
		if (Double.isNaN(lon) || Double.isNaN(lat) || (lon == 0 && lat == 0)) {
			lon = me != null && me.located ? me.lon : 0;
			lat = me != null && me.located ? me.lat : 0;
		}
		JSONArray out = new JSONArray();
		if (lon == 0 && lat == 0)
			return out;
		double from = toDouble(r.get("near_distance"), 0);
		String sex = r.get("sex").trim(), city = r.get("city");
		List<Object[]> near = new ArrayList<>();
		for (User u : users.values()) {
			if (!u.located || u == me || (sex.equals("1") && !u.s("ysUserSex").equals("男"))
					|| (sex.equals("2") && !u.s("ysUserSex").equals("女"))
					|| (!city.trim().isEmpty() && !normCity(u.city).equals(normCity(city))))
				continue;
			double d = BigDecimal.valueOf(distanceKm(lat, lon, u.lat, u.lon)).setScale(5, RoundingMode.HALF_UP).doubleValue();
			if (Double.isNaN(from) || from <= 0 ? d >= 0 : d > from)
				near.add(new Object[] {u, d});
		}
		near.sort(Comparator.comparingDouble(o -> (Double) o[1]));
		for (int i = 0; i < near.size(); i++) {
			if (i >= PAGE && !near.get(i)[1].equals(near.get(i - 1)[1]))
				break;
			User u = (User) near.get(i)[0];
			out.put(obj("ysUserPhoto", u.photo, "ysUserID", u.id, "ysUserNickname", u.s("ysUserNickname"),
					"ysUserSignature", u.s("ysUserSignature"), "ysUserSex", u.s("ysUserSex"), "ysRegisterLongitude", u.lon,
					"ysRegisterLatitude", u.lat, "ysDistance", near.get(i)[1]));
		}
		return out;
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 6371.0088 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// ---------------------------------------------------------------- messages

	private List<Notice> noticesFor(String userId, char kind) {
		List<Notice> out = new ArrayList<>();
		for (Notice n : notices)
			if (n.kind == kind && n.to.equals(userId))
				out.add(n);
		return newestFirst(out, n -> n.time);
	}

	private List<Follow> newFans(String userId) {
		List<Follow> out = new ArrayList<>();
		for (Follow f : follows)
			if (f.followee.equals(userId) && !f.fanSeen)
				out.add(f);
		return newestFirst(out, f -> f.time);
	}

	private List<JSONObject> official() throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray arr = ref.getJSONArray("officialMessages");
		for (int i = 0; i < arr.length(); i++)
			out.add(arr.getJSONObject(i));
		return newestFirst(out, o -> cursor(o.optString("ysTime")));
	}

	Object messageNum(Request r) throws JSONException {
		String me = r.get("userId").trim();
		Long since = parseTime(r.get("beginTime"));
		int guan = 0;
		for (JSONObject o : official())
			if (since == null || cursor(o.optString("ysTime")) > since)
				guan++;
		return obj("ysFansNum", newFans(me).size(), "ysPingNum", noticesFor(me, 'P').size(), "ysZanNum",
				noticesFor(me, 'Z').size(), "ysGuanNum", guan);
	}

	/**
	 * A page of a message list, which answers an empty body when there is nothing (more): the items strictly before
	 * beginTime, as a page never splits a second so the client already has every item of the cursor's second; but a
	 * cursor at or after the newest item (a first load from the clock) also takes the items of its own second, unless it
	 * is an item's own time as handed out (yyyy/M/d, a load-more after a page all of the newest second).
	 */
	private static <T> List<T> messagePage(List<T> newestFirst, ToLongFunction<T> time, String beginTime) {
		long c = cursor(beginTime), newest = newestFirst.isEmpty() ? 0 : time.applyAsLong(newestFirst.get(0));
		return page(newestFirst, time, c, newestFirst.isEmpty() || c > newest || (c == newest && !beginTime.contains("/")), PAGE);
	}

	Object messageGuan(Request r) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : messagePage(official(), o -> cursor(o.optString("ysTime")), r.get("beginTime")))
			out.put(obj("ysTime", o.getString("ysTime"), "ysMessage", o.getString("ysMessage")));
		return out.length() == 0 ? "" : out;
	}

	private JSONObject noticeJson(Notice n, String userKey, String timeKey) throws JSONException {
		User from = users.get(n.from);
		Topic t = topics.get(n.topicId);
		return obj(userKey, n.from, "ysUserNickname", from.s("ysUserNickname"), "ysUserPhoto", from.photo,
				timeKey, format(n.time, SLASH), "ysTopicID", t.id, "ysTopicUserID", t.userId, "ysTopicType", t.type,
				"ysTopicContent", t.content, "ysImageCount", t.imageCount, "ysTopicImage", t.image);
	}

	Object messageZanList(Request r) throws JSONException {
		JSONArray out = new JSONArray();
		for (Notice n : messagePage(noticesFor(r.get("userId").trim(), 'Z'), n -> n.time, r.get("beginTime")))
			out.put(noticeJson(n, "ysZanUserID", "ysZanTime"));
		return out.length() == 0 ? "" : out;
	}

	Object messagePingList(Request r) throws JSONException {
		JSONArray out = new JSONArray();
		for (Notice n : messagePage(noticesFor(r.get("userId").trim(), 'P'), n -> n.time, r.get("beginTime")))
			out.put(noticeJson(n, "ysPingUserID", "ysPingTime").put("ysDiscussContent", n.text).put("ysIsAt", n.at));
		return out.length() == 0 ? "" : out;
	}

	Object fansListNew(Request r) throws JSONException {
		String me = r.get("userId").trim();
		JSONArray out = new JSONArray();
		for (Follow f : messagePage(newFans(me), f -> f.time, r.get("beginTime"))) {
			User u = users.get(f.follower);
			out.put(obj("ysUserID", u.id, "ysUserNickname", u.s("ysUserNickname"), "ysFocusTime", format(f.time, SLASH),
					"ysFocusType", relation(me, u.id), "ysUserPhoto", u.photo));
		}
		return out.length() == 0 ? "" : out;
	}

	/** Clears one like notification (liker userId, topicID, zanTime) of topicUserID, or all of them when those are empty. */
	Object updateZan(Request r) {
		return clear('Z', r.get("topicUserID").trim(), r.get("userId").trim(), r.get("topicID").trim(), r.get("zanTime"));
	}

	/** Clears one comment notification (pingUserID, topicID, pingTime; for every receiver of it) or all of topicUserID's. */
	Object updatePing(Request r) {
		return clear('P', r.get("topicUserID").trim(), r.get("pingUserID").trim(), r.get("topicID").trim(), r.get("pingTime"));
	}

	private String clear(char kind, String owner, String from, String topicId, String time) {
		if (user(owner) == null)
			return FAIL;
		if (from.isEmpty() && topicId.isEmpty() && time.trim().isEmpty()) {
			notices.removeIf(n -> n.kind == kind && n.to.equals(owner));
			return OK;
		}
		Long t = parseTime(time);
		boolean one = kind == 'Z';
		return notices.removeIf(n -> n.kind == kind && n.from.equals(from) && n.topicId.equals(topicId) && t != null
				&& n.time == t && (!one || n.to.equals(owner))) ? OK : FAIL;
	}

	Object updateFans(Request r) {
		String me = r.get("userId").trim(), fan = r.get("userIdFans").trim();
		if (user(me) == null)
			return FAIL;
		boolean any = false;
		for (Follow f : follows)
			if (f.followee.equals(me) && !f.fanSeen && (fan.isEmpty() || f.follower.equals(fan))) {
				f.fanSeen = true;
				any = true;
			}
		return any || fan.isEmpty() ? OK : FAIL;
	}

	// ---------------------------------------------------------------- addresses, check-in, feedback

	Object addressList(Request r) throws JSONException {
		String me = r.get("userId").trim();
		List<Address> mine = new ArrayList<>();
		for (Address a : addresses)
			if (a.userId.equals(me))
				mine.add(a);
		JSONArray out = new JSONArray();
		for (Address a : page(newestFirst(mine, a -> a.time), a -> a.time, cursor(r.get("beginTime")), true, PAGE))
			out.put(obj("addressID", a.id, "addressTitle", a.title, "addressContent", a.content, "latitude", a.lat,
					"longitude", a.lon, "addressDT", format(a.time, DASH)));
		return out;
	}

	/**
	 * AddressAdd.ashx (form POST) reads: userId, addressTitle, addressContent, longitude, latitude (decimals, empty = 0).
	 * 2101 stored; 2001 unknown user, title and content both empty, or a bad number.
	 */
	Object addressAdd(Request r) {
		User u = user(r.get("userId"));
		String title = r.get("addressTitle"), content = r.get("addressContent");
		double lon = toDouble(r.get("longitude"), 0), lat = toDouble(r.get("latitude"), 0);
		if (u == null || (title.trim().isEmpty() && content.trim().isEmpty()) || Double.isNaN(lon) || Double.isNaN(lat))
			return FAIL;
		addresses.add(new Address(String.valueOf(++addressSeq), u.id, title, content, lon, lat));
		return OK;
	}

	Object addressDelete(Request r) {
		String me = r.get("userId").trim(), id = r.get("add_id").trim();
		return addresses.removeIf(a -> a.id.equals(id) && a.userId.equals(me)) ? OK : FAIL;
	}

	/** One check-in a day: 2101, or 2001 when already checked in today (or unknown user). */
	Object qianDao(Request r) {
		User u = user(r.get("userId"));
		return u != null && u.checkIns.add(format(now(), DAY)) ? OK : FAIL;
	}

	/** The check-in days as "yyyy-MM-dd", oldest first. */
	Object qianDaoList(Request r) {
		User u = user(r.get("userId"));
		return u == null ? new JSONArray() : new JSONArray(u.checkIns);
	}

	/** Feedback.ashx (form POST) reads: userId (may be empty), title, content (required), contact. 2101 / 2001. */
	Object feedback(Request r) throws JSONException {
		String id = r.get("userId").trim();
		if (r.get("content").trim().isEmpty() || (!id.isEmpty() && user(id) == null))
			return FAIL;
		feedback.add(obj("userId", id, "title", r.get("title"), "content", r.get("content"), "contact", r.get("contact"),
				"time", format(now(), DASH)));
		return OK;
	}

	// ---------------------------------------------------------------- helpers

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** For tests: bans (or un-bans) a user from commenting and posting. */
	boolean setLimited(String userId, boolean limited) {
		User u = user(userId);
		if (u != null)
			u.limited = limited;
		return u != null;
	}
}
