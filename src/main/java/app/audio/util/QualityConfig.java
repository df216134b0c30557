/*
 * Loads quality_config.properties from the classpath once, when the class initializes, and hands
 * every caller that same Properties object. A read error is printed.
 */
package app.audio.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * 音频质检使用的配置文件
 */
public class QualityConfig implements Serializable {

	private static final long serialVersionUID = 3503698727591772874L;
	// 配置数据
	private static Properties properties;
	
	// 初始化配置文件， 将配置文件数据加载到内存
	static {
		properties = new Properties();

		InputStream is = new BufferedInputStream(QualityChecker.class
				.getClassLoader().getResourceAsStream("quality_config.properties"));
		try {
			properties.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This returns the shared instance itself, so any change made by a caller is seen by all later
	 * readers.
	 */
	public static synchronized Properties getProperties() {
		return properties;
	}
}
