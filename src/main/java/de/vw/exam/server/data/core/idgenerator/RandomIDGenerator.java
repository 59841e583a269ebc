package de.vw.exam.server.data.core.idgenerator;

import java.security.SecureRandom;
import java.util.HexFormat;

public class RandomIDGenerator {

	private static final RandomIDGenerator INSTANCE = new RandomIDGenerator();

	/**
	 * One SecureRandom serves all callers of the singleton.
	 */
	private final SecureRandom random = new SecureRandom();

	private RandomIDGenerator() {
		// singleton
	}

	public static RandomIDGenerator get() {
		return INSTANCE;
	}

	/** @return a new random session id: 16 random bytes as hex */
	public String randomSessionID() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		// 16 bytes give 32 lowercase hex characters.
		return HexFormat.of().formatHex(bytes);
	}
}
