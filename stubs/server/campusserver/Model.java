package campusserver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The server's records and the time and number helpers shared by the handlers. Times are epoch seconds. */
final class Model {
	static final DateTimeFormatter DASH = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/M/d HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final Pattern DIGITS = Pattern.compile("\\d+");

	private Model() {
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String format(long seconds, DateTimeFormatter f) {
		return LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault()).format(f);
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss", "yyyy/M/d H:mm:ss" or a date alone (the groups of digits in that order).
	 * Returns null when the text is blank or holds no such date.
	 */
	static Long parseTime(String s) {
		if (s == null)
			return null;
		Matcher m = DIGITS.matcher(s);
		int[] v = new int[6];
		int n = 0;
		while (n < 6 && m.find())
			v[n++] = Integer.parseInt(m.group().length() > 9 ? "0" : m.group());
		if (n < 3 || v[0] < 1000)
			return null;
		try {
			return LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5]).atZone(ZoneId.systemDefault()).toEpochSecond();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A paging cursor: the time given, or "no limit" when it is blank or unreadable. */
	static long cursor(String s) {
		Long t = parseTime(s);
		return t == null ? Long.MAX_VALUE : t;
	}

	static double toDouble(String s, double def) {
		try {
			return s == null || s.trim().isEmpty() ? def : Double.parseDouble(s.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	static Integer toInt(String s) {
		try {
			return Integer.valueOf(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * One page of a list sorted newest first: the items at or before the cursor (strictly before when !inclusive),
	 * at most size of them, plus any further items of the same second as the last one so that a page never splits a
	 * second (cursors have second precision).
	 */
	static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> time, long cursor, boolean inclusive, int size) {
		List<T> out = new ArrayList<>();
		for (T item : newestFirst) {
			long t = time.applyAsLong(item);
			if (t > cursor || (!inclusive && t == cursor))
				continue;
			if (out.size() >= size && t != time.applyAsLong(out.get(out.size() - 1)))
				break;
			out.add(item);
		}
		return out;
	}

	static final class User {
		final String id;
		final int type; // 0 phone, 1 QQ, 2 Weibo
		final String loginId;
		String pwd = "";
		String photo = "";
		final long registered = now();
		/** The base fields UpdateUserInfo may change. */
		final Map<String, Object> info = new LinkedHashMap<>();
		/** The "other" fields (UpdateUserInfoOther); height and weight are integers. */
		final Map<String, Object> other = new LinkedHashMap<>();
		double regLon, regLat, lon, lat;
		boolean located;
		String city = "", place = "", loginPlace = "", loginCity = "";
		double loginLon, loginLat;
		int publishCount;
		boolean limited;
		final TreeSet<String> checkIns = new TreeSet<>();

		User(String id, int type, String loginId) {
			this.id = id;
			this.type = type;
			this.loginId = loginId;
			for (String k : new String[] {"ysUserPhone", "ysUserNickname", "ysUserSignature", "ysUserSex", "ysUserBirthDay", "ysRegisterPlace"})
				info.put(k, "");
			for (String k : new String[] {"ysRealName", "ysIDNumber", "ysUserQQ", "ysUserEmail", "ysUserJob", "ysUserSchool",
					"ysUserEducation", "ysUserLoveState", "ysUserHeight", "ysUserWeight", "ysBirthProvince", "ysBirthCity",
					"ysBirthTown", "ysLiveProvince", "ysLiveCity", "ysLiveTown"})
				other.put(k, k.equals("ysUserHeight") || k.equals("ysUserWeight") ? (Object) 0 : "");
		}

		String s(String key) {
			return String.valueOf(info.get(key));
		}
	}

	static final class Topic {
		final String id, userId, type, subType, city, content, place, phoneType, image;
		final long time = now();
		final double lon, lat;
		int imageCount, imgWidth, imgHeight, readCount, reportCount, zhuanCount;
		boolean limited, deleted;
		/** liker id → time of the like */
		final Map<String, Long> likes = new LinkedHashMap<>();
		final List<Comment> comments = new ArrayList<>();

		Topic(String id, String userId, String type, String subType, String city, String content, String place,
				String phoneType, double lon, double lat, String image) {
			this.id = id;
			this.userId = userId;
			this.type = type;
			this.subType = subType;
			this.city = city;
			this.content = content;
			this.place = place;
			this.phoneType = phoneType;
			this.lon = lon;
			this.lat = lat;
			this.image = image;
		}
	}

	static final class Comment {
		final String userId, atUserId, content;
		final long time = now();

		Comment(String userId, String atUserId, String content) {
			this.userId = userId;
			this.atUserId = atUserId;
			this.content = content;
		}
	}

	/** follower → followee; fanSeen is set when the followee clears the "new fan" notification. */
	static final class Follow {
		final String follower, followee;
		final long time = now();
		boolean fanSeen;

		Follow(String follower, String followee) {
			this.follower = follower;
			this.followee = followee;
		}
	}

	/** A not yet cleared like ('Z') or comment/reply ('P') notification for user to. */
	static final class Notice {
		final char kind;
		final String to, from, topicId, text;
		final boolean at;
		final long time;

		Notice(char kind, String to, String from, String topicId, long time, String text, boolean at) {
			this.kind = kind;
			this.to = to;
			this.from = from;
			this.topicId = topicId;
			this.time = time;
			this.text = text;
			this.at = at;
		}
	}

	static final class Address {
		final String id, userId, title, content;
		final double lon, lat;
		final long time = now();

		Address(String id, String userId, String title, String content, double lon, double lat) {
			this.id = id;
			this.userId = userId;
			this.title = title;
			this.content = content;
			this.lon = lon;
			this.lat = lat;
		}
	}
}
