/*
 * Reads and writes whole UTF-8 text files by name under Config.DATA_PATH. read returns "" for a
 * missing file and also on any read error, so callers cannot tell the two apart. save creates the
 * directory if needed, writes null as "", and replaces any existing file.
 */
package cn.dorvodex.image;

import java.io.File;
import java.nio.file.Files;

import cn.dorvodex.config.Config;

/** Config.DATA_PATH 下的小文件 */
public class FileService {

	public String read(String name) {
		try {
			File file = new File(Config.DATA_PATH, name);
			if (!file.exists()) {
				return "";
			}
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public void save(String name, String text) {
		try {
			File dir = new File(Config.DATA_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Files.write(new File(dir, name).toPath(), (text == null ? "" : text).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
