// Stand-in for Mob's SMSSDK: "sends" a 4-digit verification code by writing it to the log (tag "SMSSDK"),
// and checks a code against the last one sent to that phone.
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SMSSDK {

	private static final Map<String, String> CODES = new HashMap<String, String>();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void getVerificationCode(String country, String phone) {
		// The country argument is ignored here, unlike the real SDK.
		String code = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
		synchronized (CODES) {
			CODES.put(phone, code);
		}
		Log.i("SMSSDK", "verification code for " + phone + ": " + code);
	}

	public static boolean submitVerificationCode(String country, String phone, String code) {
		synchronized (CODES) {
			String sent = CODES.get(phone);
			return sent != null && sent.equals(code);
		}
	}
}
