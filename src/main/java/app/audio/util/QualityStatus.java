/*
 * Gathers integer quality status codes from 200 to 209 as public constants on an abstract holder,
 * with no constant for 202 or 207.
 */
package app.audio.util;

/**
 * 质检标记
 */
public abstract class QualityStatus {

	public static final int STATUS_200 = 200;

	public static final int STATUS_201 = 201;

	public static final int STATUS_203 = 203;

	public static final int STATUS_204 = 204;

	public static final int STATUS_205 = 205;

	public static final int STATUS_206 = 206;

	public static final int STATUS_208 = 208;

	public static final int STATUS_209 = 209;

}
