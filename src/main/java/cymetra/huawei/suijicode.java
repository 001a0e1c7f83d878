/*
 * Builds 6-character codes. Each character is drawn on its own, uniformly from the 62 digits and
 * letters, by the one SecureRandom of the shared instance.
 */
package cymetra.huawei;

import java.security.SecureRandom;

/** 随机码：每次生成新的6位字母和数字 */
public class suijicode {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final suijicode instance = new suijicode();
	private final SecureRandom random = new SecureRandom();

	public static suijicode getInstance() {
		return instance;
	}

	public String getCode() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			code.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return code.toString();
	}
}
